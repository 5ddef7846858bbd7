/*
 * Builds a grid of springboard tiles for one patient and keeps their alert badges current.
 * newInstance packs the patient and an optional filter of activity names into the arguments, and
 * onCreate reads them back. onCreateView, only when logged in, sets the title and has
 * SpringboardFeatures fill the tile list from the host's items plus default and extra features.
 * Alert totals live in one map that updateAlertCounts rebuilds when the view is made and when
 * AlertCache reports between onResume and onPause; the host must implement ActivitiesProvider.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows the patient's recent activities
 */

public class PatientActivitiesFragment extends MyChartFragment implements AlertCache.AlertListener {

    // Implemented by the hosting activity to supply its activity items.
    public interface ActivitiesProvider {
        /**
         * Queried in onCreateView, so the host must already hold its items when the view is built.
         */
        List<? extends SpringboardPatientItem> getActivityItems();
    }

    private ActivitiesProvider listener;

    /**
     * Stays null when newInstance received no filter; it is passed unchanged to
     * SpringboardFeatures.
     */
    private List<String> filteredActivityDescriptors;
    private PatientAccess patientAccess;
    /**
     * Does nothing on failure, so the existing counts and badges are kept.
     */
    @Override
    public void onAlertsFailed(PatientAccess patientAccess) {

    }

    /**
     * Totals of visible alert counts keyed by alert type string. The same map object is given to
     * SpringboardFeatures when tiles are built, so updateAlertCounts clears and refills it instead
     * of replacing it.
     */
    private Map<String, Integer> alertCounts = new HashMap<>();

    /**
     * Null until onCreateView inflates the layout; while null, updateAlertCounts only rebuilds the
     * map.
     */
    private SmartGridLayout activityGrid = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a context without ActivitiesProvider fails at once rather than when
        // onCreateView first asks for items.
        if (context instanceof ActivitiesProvider) {
            listener = (ActivitiesProvider) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + ActivitiesProvider.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The list is copied into a String array because that is what the Bundle stores; with a null
     * list the key is left out and onCreate keeps the filter null.
     */
    public static PatientActivitiesFragment newInstance(PatientAccess patientAccess, List<String> filteredActivityDescriptors) {
        PatientActivitiesFragment fragment = new PatientActivitiesFragment();

        Bundle args = new Bundle();
        args.putParcelable(".springboard.WPPatientActivityFragment#ARG_PATIENT", patientAccess);
        if (filteredActivityDescriptors != null) {
            String[] descriptorsArray = new String[filteredActivityDescriptors.size()];
            descriptorsArray = filteredActivityDescriptors.toArray(descriptorsArray);
            args.putStringArray(".springboard.WPPatientActivityFragment#ARG_FILTERED_ACTIVITY_DESCRIPTORS", descriptorsArray);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is tied to the resumed state and undone in onPause; refreshForListener is then
        // called for this listener.
        AlertCache.getInstance().registerListenerForAccount(this, patientAccess);
        AlertCache.getInstance().refreshForListener(getContext(), this);
        // The springboard refresh is requested only from a PostLoginMyChartActivity host; other
        // hosts skip it.
        if (getActivity() instanceof PostLoginMyChartActivity) {
            ((PostLoginMyChartActivity) getActivity()).refreshSpringboard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AlertCache.getInstance().unregisterListener(this);
    }

    @Override
    public void onAlertsUpdated(PatientAccess patientAccess, List<BaseAlert> alerts) {
        updateAlertCounts(alerts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            patientAccess = bundle.getParcelable(".springboard.WPPatientActivityFragment#ARG_PATIENT");

            String[] descriptorsArray = bundle.getStringArray(".springboard.WPPatientActivityFragment#ARG_FILTERED_ACTIVITY_DESCRIPTORS");
            if (descriptorsArray != null) {
                filteredActivityDescriptors = Arrays.asList(descriptorsArray);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // When CurrencyFormatter.isLoggedIn() is false, no view is created, and activityGrid stays
        // null so badge updates are skipped.
        if (!CurrencyFormatter.isLoggedIn()) {
            return null;
        }

        View view = inflater.inflate(R.layout.wp_spr_patient_activities_item_fragment, container, false);
        activityGrid = (SmartGridLayout) view.findViewById(R.id.wp_fragment_pt_activities_item_grid);

        TextView titleView = (TextView) view.findViewById(R.id.wp_fragment_pt_activities_item_title);
        ViewUtil.applyBrandStyle(titleView);

        // The title uses the session's current account, not the patientAccess argument; with no
        // family name, no component API or an empty title, the layout's own title text is kept.
        PatientAccess account = Session.getCurrentPatientAccess();
        String familyName;
        if (account != null) {
            familyName = account.getFamilyName();
        } else {
            familyName = null;
        }

        CharSequence title = null ;

        IMyChartNowComponentAPI componentAPI = null;
        if (!TextHelper.isNullOrEmpty(familyName)) {
            componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (componentAPI != null) {
                title = componentAPI.getDisplayTitle(getContext(), familyName);
            }
        }

        if (!TextHelper.isNullOrEmpty(title)) {
            titleView.setText(title);
        }

        // getDimension returns pixels as a float; rounding gives the whole pixel width each grid
        // item uses.
        activityGrid.setItemWidth(Math.round(getContext().getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));

        List<ISpringboardItem> features = new ArrayList<>();

        SpringboardFeatures springboardFeatures = new SpringboardFeatures();
        springboardFeatures.setPatient(patientAccess);
        // The call order sets tile order: host items, then default features, then extra ones. On a
        // first view the counts map may still be empty; the badge pass below fills badges in.
        springboardFeatures.loadFeatures(getContext(), features, alertCounts, listener.getActivityItems(), filteredActivityDescriptors);
        springboardFeatures.addDefaultFeatures(getContext(), features, alertCounts, filteredActivityDescriptors);
        springboardFeatures.addExtraFeatures(getContext(), features, alertCounts);

        if (features.size() > 0) {
            MainMenuAdapter menuAdapter = new MainMenuAdapter(getActivity(), features);
            for (int i = 0; i < features.size(); i++) {
                final View itemView = menuAdapter.getView(i, null, activityGrid);
                activityGrid.addView(itemView);
            }
        } else { // Display a message and hide the activityGrid because there are no activities
            activityGrid.setVisibility(View.GONE);
            view.findViewById(R.id.wp_fragment_pt_activities_item_empty).setVisibility(View.VISIBLE);
        }

        // Applies the cache's current alerts now that the grid has children, so badges appear
        // before any AlertCache callback.
        updateAlertCounts(AlertCache.getInstance().getAlerts(patientAccess));

        return view;
    }

    /**
     * Sums counts per alert type, skipping alerts that should be hidden; two visible alerts of one
     * type with counts 2 and 3 give 5. Only tiles whose item is a FeatureItem get their badges
     * redrawn; other tiles are left as they are.
     */
    public void updateAlertCounts(List<BaseAlert> alerts) {
        alertCounts.clear();

        for (BaseAlert alert : alerts) {
            if (alert.shouldHide()) {
                continue;
            }

            if (alertCounts.containsKey(alert.getType().getTypeString())) {
                alertCounts.put(alert.getType().getTypeString(), alertCounts.get(alert.getType().getTypeString()) + alert.getCount());
            } else {
                alertCounts.put(alert.getType().getTypeString(), alert.getCount());
            }
        }

        // Update badges if the grid already exists
        if (activityGrid != null && activityGrid.getChildCount() > 0) {
            for (int i = 0; i < activityGrid.getChildCount(); i++) {
                View childView = activityGrid.getChildAt(i);
                Object item = MainMenuAdapter.getItemForView(childView);
                if (item instanceof FeatureItem) {
                    MainMenuAdapter.updateBadgeForView(childView, alertCounts);
                }
            }
        }
    }
}
