/*
 * Shows a grid of tappable activity buttons for one patient encounter, built from the feature
 * list, contexts and optional header label that newInstance packs into the fragment arguments.
 * onCreateView styles the header, sizes the grid and registers a local broadcast receiver, and
 * onViewCreated then fills the grid through refreshActivities. Each broadcast of the
 * patient-alert-invalidated action rebuilds the grid while a view exists, and onDestroyView
 * removes the receiver. Only features that pass the encounter security check and report themselves
 * available get a button, and if none qualify the whole fragment view is hidden. A tap runs
 * launchFeature, which opens a deep link for custom activities or hands a new fragment to the
 * nearest IComponentHost.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowActivityType;

import java.util.ArrayList;

public class ClassicActivityFragment extends Fragment {

    /**
     * Argument keys. Each private getter below reads one key and returns null when the arguments
     * or that key are missing, so callers must null-check what they get.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowClassicActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Assigned in onCreateView. refreshActivities clears and refills it, and createActivityButton
     * inflates buttons against it so they get its layout params.
     */
    private SmartGridLayout activityGrid;

    /**
     * All inputs go into the arguments bundle, so they survive fragment recreation. A null or
     * empty header label makes onCreateView hide the header.
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext, @NonNull EncounterContext encounterContext, @NonNull ArrayList<Feature> activities, @Nullable CharSequence activityHeaderLabel) {
        Fragment fragment = new ClassicActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelableArrayList(KEY_ACTIVITIES, activities);
        args.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, activityHeaderLabel);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private ArrayList<Feature> getActivities() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }
        return null;
    }

    private CharSequence getActivityHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }
        return null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_classic_activity_fragment, container, false);
        CharSequence activityHeader = getActivityHeaderLabel();
        TextView activityHeaderView = (TextView) view.findViewById(R.id.wp_mychart_now_activities_header);
        // The header is shown only for a non-empty label. Otherwise it is set to GONE, so it takes
        // no space above the grid.
        if (activityHeader != null && !StringUtils.isNullOrEmpty(activityHeader)) {
            // The colour comes from the organization theme only when the whole chain is present.
            // Otherwise the layout's default text colour stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                    activityHeaderView.setTextColor(getPatientContext().getOrganization().getTheme().getHeaderTextColor());
            }
            // The label is upper-cased only when a context with resources exists and the
            // right-to-left flag is false. Without a context the label is shown as given.
            if (getContext() != null && getContext().getResources() != null && !getContext().getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) {
                activityHeaderView.setText(activityHeader.toString().toUpperCase()); // Put the header in all caps unless we have a RTL locale.
            } else {
                activityHeaderView.setText(activityHeader);
            }
            activityHeaderView.setVisibility(View.VISIBLE);
        } else {
            activityHeaderView.setVisibility(View.GONE);
        }
        activityGrid = (SmartGridLayout) view.findViewById(R.id.wp_mychart_now_activity_grid);
        // getDimension returns pixels as a float, and the grid takes an int. Rounding gives, for
        // example, 97 for 96.6.
        activityGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));
        Context alertContext = getContext();
        if (alertContext != null) {
            // The receiver is registered here and removed in onDestroyView, so it only lives as
            // long as the view. A refresh arriving late finds getView null and does nothing.
            LocalBroadcastManager.getInstance(alertContext).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // This must pair with the registration in onCreateView. Otherwise the manager keeps a
        // reference to this fragment's receiver after the view is gone.
        Context alertContext = getContext();
        if (alertContext != null) {
            LocalBroadcastManager.getInstance(alertContext).unregisterReceiver(alertReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs after onCreateView has assigned activityGrid. If the grid were null,
        // refreshActivities would add no buttons and hide the view.
        refreshActivities(view);
    }

    /**
     * Rebuilds the grid from scratch on each call. removeAllViews runs first, so repeated alert
     * broadcasts do not pile up duplicate buttons.
     */
    private void refreshActivities(View fragmentView) {
        final ArrayList<Feature> activities = getActivities();
        PatientContext patientContext = getPatientContext();
        final EncounterContext encounterContext = getEncounterContext();
        // Without both contexts the method returns early. The grid contents and the view's
        // visibility keep whatever state they had.
        if (patientContext == null || encounterContext == null) {
            return;
        }
        boolean featuresAvailable = false;
        if (activities != null && activityGrid != null) {
            activityGrid.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (final Feature feature : activities) {
                // A feature needs both the encounter security check and isAvailable. For example,
                // with three features of which one fails security, two buttons appear in list
                // order.
                if (feature.getActivity().hasSecurityForEncounter(encounterContext) && feature.isAvailable()) {
                    featuresAvailable = true;
                    View activityButton = createActivityButton(inflater, feature);
                    activityButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchFeature(feature);
                        }
                    });
                    activityGrid.addView(activityButton);
                }
            }
        }
        // featuresAvailable stays false when activities or the grid is null, or when every feature
        // was filtered out. In each case the whole fragment view is hidden.
        if (!featuresAvailable) {
            fragmentView.setVisibility(View.GONE);
        } else {
            fragmentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates with activityGrid as parent but not attached, so the caller adds it. It sets the
     * icon, label, badge and accessibility text from the feature and the encounter context.
     */
    private View createActivityButton(LayoutInflater inflater, final Feature feature) {
        View activityButton = inflater.inflate(R.layout.wp_mychart_now_classic_activity_button, activityGrid, false);

        final ImageView imageView = (ImageView) activityButton.findViewById(R.id.MainMenuButton_Image);
        TextView badgeTextView = (TextView) activityButton.findViewById(R.id.MainMenuButton_Badge);
        TextView buttonText = (TextView) activityButton.findViewById(R.id.MainMenuButton_Text);
        Context context = getContext();
        String featureName = feature.getDisplayName(context, null);
        if (context != null) {
            // With no image URL, the bundled classic drawable is set at once. Otherwise the image
            // loads asynchronously, and that drawable is only the fallback when loading fails.
            if (StringUtils.isNullOrEmpty(feature.getImageURL())) {
                imageView.setImageDrawable(feature.getClassicDrawable(getContext()));
            } else {
                ImageLoader.loadImage(context, feature, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable icon, IImageDataSource source) {
                        imageView.setImageDrawable(icon);
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource source) {
                        // The load can finish after the fragment is detached. The context is
                        // checked again before the fallback drawable is resolved.
                        if (getContext() != null) {
                            imageView.setImageDrawable(feature.getClassicDrawable(getContext()));
                        }
                    }
                });
            }
        }
        buttonText.setText(featureName);
        // The badge is shown only for a positive count, so a count of 3 shows "3". A count of zero
        // or less clears the text and hides the badge.
        int badgeCount = feature.getBadgeCount(getEncounterContext());
        if (badgeCount > 0) {
            badgeTextView.setText(String.valueOf(badgeCount));
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setText("");
            badgeTextView.setVisibility(View.GONE);
        }
        // With a badge, the spoken description fills a format string with the name and the count,
        // such as the name and "3". Otherwise the name alone is used.
        if (getContext() != null && badgeCount > 0) {
            activityButton.setContentDescription(getContext().getString(R.string.wp_now_activity_button_acc_label, featureName, String.valueOf(badgeCount)));
        } else {
            activityButton.setContentDescription(featureName);
        }
        return activityButton;
    }

    /**
     * Called from the broadcast receiver. getView is null once the view is destroyed, and then the
     * refresh is skipped.
     */
    private void refresh() {
        View view = getView();
        if (view != null) {
            refreshActivities(view);
        }
    }

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Returns early without both contexts and a Context, so taps made while detached do nothing.
     */
    private void launchFeature(Feature feature) {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context ctx = getContext();
        if (patientContext == null || encounterContext == null || ctx == null) {
            return;
        }
        // Custom activities open a deep link built from the feature's launch URI, the patient and
        // the current organization id, which is null without an organization context. A missing
        // patient shows a server-error toast instead.
        if (feature.getActivity() == NowActivityType.Custom) {
            String organizationId = null;
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                organizationId = ContextProvider.getInstance().getOrganizationContext().getOrganization().getOrganizationId();
            }
            if (patientContext.getPatient() != null) {
                feature.getActivity().launchDeepLinkActivity(getContext(), patientContext.getPatient(), feature.getLaunchUri(), organizationId);
            } else {
                showServerError();
            }
        } else {
            // Other activity types supply a fragment, which is pushed as a new workflow to the
            // parent fragment if it is a host, and to the context otherwise. A null fragment, or
            // no host at all, means nothing happens.
            Fragment nextFragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, ctx, feature.getDisplayName(ctx, patientContext));
            if (nextFragment != null) {
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost)getParentFragment()).navigateTo(nextFragment, NavigationType.NEW_WORKFLOW);
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost)getContext()).navigateTo(nextFragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    private void showServerError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }
}
