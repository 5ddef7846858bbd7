/*
 * Shows a list of tappable NOW feature buttons for one encounter, with an optional header.
 * newInstance packs the contexts, features and label into the arguments Bundle, and the getters
 * read them back as null when absent. onCreateView sets up the header and container and registers
 * a local alert receiver; onViewCreated and every alert broadcast rebuild the buttons;
 * onDestroyView unregisters the receiver. Each button is shown only if its feature passes the
 * encounter security check and is available. A tap opens either a deep link (Custom activities) or
 * a fragment through the hosting IComponentHost.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowActivityType;

import java.util.ArrayList;

/**
 * Fragment class to display activity buttons.
 */
public class ActivityFragmentFactory extends Fragment {

    /**
     * Bundle keys for the arguments; newInstance writes them and the getters below read them, so
     * each pair must stay identical.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Assigned in onCreateView; populateActivities adds no buttons while it is null.
     */
    private LinearLayout activityContainer;
    /**
     * Rebuilds the buttons on each alert-invalidated broadcast. It is registered only between
     * onCreateView and onDestroyView, and refreshActivities also skips when there is no view.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshActivities();
        }
    };

    /**
     * Create a new instance of the fragment using the provided parameters.
     *
     * @param patientContext        The patient context.
     * @param encounterContext      The encounter context.
     * @param activities            The activities being displayed.
     * @param activityHeaderLabel   The header label for the activities being displayed.
     * @return a new instance of this fragment.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> activities, CharSequence activityHeaderLabel) {
        // Arguments go in a Bundle so the framework can restore them when it recreates the
        // fragment.
        Fragment fragment = new ActivityFragmentFactory();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelableArrayList(KEY_ACTIVITIES, activities);
        args.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, activityHeaderLabel);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Each getter returns null when there are no arguments or the key is missing.
     */
    private PatientContext getPatientContext() {
        return getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) ? (PatientContext) getArguments().getParcelable(KEY_PATIENT_CONTEXT) : null;
    }

    private EncounterContext getEncounterContext() {
        return getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) ? (EncounterContext) getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT) : null;
    }

    private ArrayList<Feature> getFeatures() {
        return getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES) ? getArguments().getParcelableArrayList(KEY_ACTIVITIES) : null;
    }

    private CharSequence getHeaderLabel() {
        return getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL) ? getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v =  inflater.inflate(R.layout.wp_mychart_now_activity_fragment, container, false);

        //Hide or show the header label
        CharSequence headerText = getHeaderLabel();
        TextView header = v.findViewById(R.id.wp_mychart_now_activities_header);
        // A null or empty label hides the header entirely.
        if (headerText == null || StringUtils.isNullOrEmpty(headerText)) {
            header.setVisibility(View.GONE);
        } else {
            // The organization's header colour is applied only when organization and theme are
            // both present; otherwise the layout's colour stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                header.setTextColor(getPatientContext().getOrganization().getTheme().getHeaderTextColor());
            }
            
            // The label is passed as-is when there is no context or resources or the layout is
            // right-to-left; otherwise toString() drops any styling spans from it.
            header.setText(getContext() == null || getContext().getResources() == null || getContext().getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left) ?
                headerText : headerText.toString());
            
            header.setVisibility(View.VISIBLE);
        }

        //Now get the container for activity buttons
        activityContainer = v.findViewById(R.id.wp_mychart_now_activity_list);

        Context context = getContext();
        if (context != null) {
            // Registered for the "WPAPIAlerts.Patient_Alert_Invalidated" action; it must be paired
            // with the unregister in onDestroyView.
            LocalBroadcastManager.getInstance(context).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Runs after onCreateView, so activityContainer is already set.
        populateActivities(v);
    }

    private void populateActivities(View v) {
        ArrayList<Feature> activities = getFeatures();
        PatientContext pCtx = getPatientContext();
        EncounterContext eCtx = getEncounterContext();

        // Without both contexts it returns before touching visibility, so the view keeps its
        // layout default.
        if (pCtx == null || eCtx == null) {
            return;
        }

        boolean addedActivity = false;
        if (activities != null && activityContainer != null) {
            // Clearing first keeps repeated refreshes from stacking duplicate buttons.
            activityContainer.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // The divider is hidden by list index: only the feature at the last index of the full
            // list hides it. If that feature is filtered out, every shown button keeps its
            // divider.
            for (int i = 0; i < activities.size(); i++) {
                final Feature feature = activities.get(i);
                // Two filters in order: the encounter security check, then availability.
                if (feature.getActivity().hasSecurityForEncounter(eCtx)) {
                    //Check if the activity is available before adding it.
                    if (feature.isAvailable()) {
                            View activityButton = createActivityButton(layoutInflater, feature, i == activities.size() - 1);
                            activityButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchFeature(feature);
                                }
                            });

                            activityContainer.addView(activityButton);

                            addedActivity = true;
                    }
                }
            }
        }

        //If no activities made it through the filters, hide the container view.
        if (!addedActivity) {
            // Hiding the root view also hides the header when no button was added.
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    private View createActivityButton(LayoutInflater layoutInflater, final Feature feature, boolean hideDivider) {
        View activityButton = layoutInflater.inflate(R.layout.wp_mychart_now_activity_button, activityContainer, false);

        TextView title = activityButton.findViewById(R.id.wp_now_activity_button_title);
        final ImageView image = activityButton.findViewById(R.id.wp_now_activity_button_image);
        TextView badgeView = activityButton.findViewById(R.id.wp_now_activity_button_badge);
        View divider = activityButton.findViewById(R.id.wp_now_activity_button_spacer);

        Context context = getContext();

        // Here the display name is built with a null patient context, whereas launchFeature passes
        // the real one.
        String displayName = feature.getDisplayName(context, null);
        title.setText(displayName);

        if (context != null) {
            // An empty image URL uses the feature's bundled drawable; otherwise the image loads
            // remotely, falling back to the drawable on failure.
            if (StringUtils.isNullOrEmpty(feature.getImageURL())) {
                loadFeatureImage(feature, image, context);
            } else {
                ImageLoader.loadImage(context, feature, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable imageFile, IImageDataSource imageData) {
                        image.setImageDrawable(imageFile);
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource imageData) {
                        //Load default image when the image fails to load.
                        if (getContext() != null) {
                            loadFeatureImage(feature, image, getContext());
                        }
                    }
                });
            }
        }

        // The count is per encounter: 3 shows "3", while 0 or less clears the text and hides the
        // badge.
        int badgeCount = feature.getBadgeCount(getEncounterContext());
        if (badgeCount > 0) {
            badgeView.setText(String.valueOf(badgeCount));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setText("");
            badgeView.setVisibility(View.GONE);
        }

        if (getContext() != null && badgeCount > 0) {
            // With a context and a positive count, the spoken label combines name and count
            // through the format string; otherwise it is only the name.
            activityButton.setContentDescription(getContext().getString(R.string.wp_now_activity_button_acc_label, displayName, String.valueOf(badgeCount)));
        } else {
            activityButton.setContentDescription(displayName);
        }

        divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);

        return activityButton;
    }

    private void refreshActivities() {
        // getView is null once the view is destroyed, so a broadcast arriving then does nothing.
        View view = getView();
        if (view != null) {
            populateActivities(view);
        }
    }

    private void launchFeature(Feature feature) {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();

        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        // Custom activities open a deep link built from the feature's launch URI; every other type
        // opens a fragment.
        if (feature.getActivity() == NowActivityType.Custom) {
            String orgId = null;
            // The organization id is optional and stays null when there is no organization
            // context.
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                orgId = ContextProvider.getInstance().getOrganizationContext().getOrganization().getOrganizationId();
            }

            if (patientContext.getPatient() != null) {
                feature.getActivity().launchDeepLinkActivity(context, patientContext.getPatient(), feature.getLaunchUri(), orgId);
            } else {
                // A Custom launch with no patient shows the generic server-error toast instead.
                showServerError();
            }
        } else {
            Fragment toLaunch = feature.getActivity().getLaunchFragment(patientContext, encounterContext, context, feature.getDisplayName(context, patientContext));
            if (toLaunch != null) {
                // The parent fragment is preferred as host, then the context. If neither is a
                // host, or no fragment was returned, the tap does nothing.
                if (this.getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost) this.getParentFragment()).navigateTo(toLaunch, NavigationType.NEW_WORKFLOW);
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost) this.getContext()).navigateTo(toLaunch, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    private void showServerError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFeatureImage(Feature feature, ImageView image, Context context) {
        image.setImageDrawable(feature.getDrawable(context));
        // Tint is applied only when organization and theme exist; otherwise the drawable keeps its
        // own colours.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
            image.setColorFilter(getPatientContext().getOrganization().getTheme().getTintColor());
        }
    }
}
