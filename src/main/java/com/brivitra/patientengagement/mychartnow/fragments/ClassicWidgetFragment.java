/*
 * Hosts one feature's launch fragment under a titled header and acts as the IComponentHost for it.
 * onCreateView shows the feature's display name as the header, and onResume creates the launch
 * fragment once and places it in the holder through the child fragment manager. Navigation and web
 * service error calls are forwarded to the nearest host, the parent fragment first and then the
 * hosting context, while title and progress requests are ignored.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;

/**
 * A fragment which acts as a "Window" into a feature. This fragment will instantiate the feature's launch fragment.
 */
public class ClassicWidgetFragment extends Fragment implements IComponentHost {
    /**
     * Set only after the child transaction is committed, so later onResume calls don't replace the
     * child again.
     */
    private boolean launched;

    /**
     * Bundle keys shared by newInstance and the three accessors.
     */
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_FEATURE";

    /**
     * @param patientContext The current patient context.
     * @param encounter      The current encounter.
     * @param feature        The feature to instantiate in the new fragment.
     * @return A new instance of this fragment.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounter, Feature feature) {
        Fragment fragment = new ClassicWidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(ClassicWidgetFragment.KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(ClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT, encounter);
        args.putParcelable(ClassicWidgetFragment.KEY_FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext() {
        return getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) ? (PatientContext) getArguments().getParcelable(KEY_PATIENT_CONTEXT) : null;
    }

    private EncounterContext getEncounterContext() {
        return getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT) ? (EncounterContext) getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT) : null;
    }

    private Feature getFeature() {
        return getArguments() != null && getArguments().containsKey(KEY_FEATURE) ? (Feature) getArguments().getParcelable(KEY_FEATURE) : null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);

        Feature feature = getFeature();
        // A null feature gives a null title, which hides the header.
        String featureTitle = feature == null ? null : feature.getDisplayName(view.getContext(), getPatientContext());

        TextView headerView = ((TextView) view.findViewById(R.id.wp_mychart_now_widget_header));
        // The theme's header text color is applied only when the patient context, organization and
        // theme all exist; otherwise the layout color stays.
        if (!StringUtils.isNullOrEmpty(featureTitle)) {
            if (getPatientContext() != null) {
                if (getPatientContext().getOrganization() != null) {
                    if (getPatientContext().getOrganization().getTheme() != null) {
                        headerView.setTextColor(getPatientContext().getOrganization().getTheme().getHeaderTextColor());
                    }
                }
            }
            headerView.setText(featureTitle);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the launch to a single time for this instance even though onResume runs on every
        // return to the screen.
        if (launched) {
            return;
        }
        Feature feature = getFeature();
        if (feature == null) {
            return;
        }
        PatientContext patientContext = getPatientContext();
        EncounterContext context = getEncounterContext();
        Context c = getContext();
        // Any missing input skips the launch and leaves launched false, so the next onResume tries
        // again.
        if (patientContext == null || context == null || c == null) {
            return;
        }
        // The title passed to the feature is its display name, the same text as the header.
        Fragment fragment = feature.getActivity().getLaunchFragment(patientContext, context, c, feature.getDisplayName(c, patientContext));
        if (fragment != null) {
            // The child fragment manager makes the launched fragment a child of this one, placed
            // in the widget holder.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.wp_mychart_now_widget_holder, fragment);
            transaction.commit();
            launched = true;
        }
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException error) {
        // Returns false when no host is found, meaning the error was not handled.
        return getComponentHost() != null && getComponentHost().handleWebServiceError(error);
    }

    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException error) {
        return getComponentHost() != null && getComponentHost().isWebServiceErrorHandled(error);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType type) {
        // With no host, navigation requests are dropped.
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, type);
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType type, Pair<View, String>[] sharedViews) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, type, sharedViews);
        }
    }

    /**
     * Ignored, so the header keeps the feature title set in onCreateView.
     */
    @Override
    public void setComponentTitle(String title) {
        //Do nothing
    }

    @Override
    public void setProgressVisible(boolean visible) {
        //Do nothing
    }

    @Override
    public void showMessageResource(int messageResourceId) {
        Fragment frag = getChildFragmentManager().findFragmentById(messageResourceId);
        if (frag != null && frag.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    /**
     * Looked up on every call rather than cached, so it follows the current parent and context;
     * returns null when neither is a host.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }
}
