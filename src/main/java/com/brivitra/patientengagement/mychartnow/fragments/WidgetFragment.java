/*
 * Shows one configured feature as a widget: a themed header with the feature's display name, plus
 * a child fragment launched from the feature's activity type. The three arguments come from
 * newInstance, and the child is added once, on the first resume at which a launch fragment can be
 * built. The widget also acts as the IComponentHost for that child. Web service errors, navigation
 * and progress requests are forwarded to the nearest host above it, which is the parent fragment
 * if it is a host and otherwise the hosting context. Title requests are dropped, and message
 * requests remove a child fragment.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
 * Class responsible for creating a widget for a feature
 */

public class WidgetFragment extends Fragment implements IComponentHost
{
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowWidgetFragment.KEY_FEATURE";

    /**
     * Set only after the child transaction has been committed, so a resume that could not build
     * the child tries again on the next resume.
     */
    private boolean launched;

    /**
     * Creates a WidgetFragment
     *
     * @param patientContext   The patient context of the current session
     * @param encounterContext The encounter context of the current session
     * @param feature          The feature this widget is being created for
     * @return The WidgetFragment
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext,
                                       @NonNull EncounterContext encounterContext,
                                       @NonNull Feature feature)
    {
        // All three objects travel in the arguments bundle, which the fragment manager keeps when
        // it recreates the fragment.
        Fragment f = new WidgetFragment();

        Bundle arguments = new Bundle();

        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        arguments.putParcelable(KEY_FEATURE, feature);

        f.setArguments(arguments);

        return f;
    }

    private PatientContext getPatientContext()
    {
        return (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) ? getArguments()
                .<PatientContext>getParcelable(KEY_PATIENT_CONTEXT) : null;
    }

    private EncounterContext getEncounterContext()
    {
        return (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) ? getArguments()
                .<EncounterContext>getParcelable(KEY_ENCOUNTER_CONTEXT) : null;
    }

    private Feature getFeature()
    {
        return (getArguments() != null && getArguments().containsKey(KEY_FEATURE)) ? getArguments()
                .<Feature>getParcelable(KEY_FEATURE) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);

        Feature feature = getFeature();
        // With no feature, the header text is null and the header is hidden.
        String headerText = (feature == null ? null : feature.getDisplayName(rootView.getContext(), getPatientContext()));
        TextView header = (TextView)rootView.findViewById(R.id.wp_mychart_now_widget_header);

        if (!StringUtils.isNullOrEmpty(headerText))
        {
            // The organization theme's header color is applied only when the patient context,
            // organization and theme all exist; otherwise the layout color stays.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext()
                    .getOrganization()
                    .getTheme() != null)
            {
                header.setTextColor(getPatientContext().getOrganization().getTheme().getHeaderTextColor());
            }

            header.setText(headerText);
            // The display name is shown as written, overriding any caps styling from the layout.
            header.setAllCaps(false);
            header.setVisibility(View.VISIBLE);
        }
        else
        {
            header.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The launch is attempted on every resume until one succeeds, and never again after that.
        if (!launched)
        {
            Feature feature = getFeature();

            if (feature == null)
            {
                return;
            }

            PatientContext patientContext = getPatientContext();
            EncounterContext bedsideContext = getEncounterContext();
            Context context = getContext();

            // Every context is required to build the launch fragment; if one is missing, nothing
            // is launched on this resume.
            if (patientContext == null || bedsideContext == null || context == null)
            {
                return;
            }

            // The feature's display name is passed as the label for the launched fragment.
            Fragment fragment = feature.getActivity()
                    .getLaunchFragment(patientContext, bedsideContext, context, feature.getDisplayName(context,
                            patientContext));

            if (fragment != null)
            {
                // The child goes into this widget's holder through the child fragment manager;
                // replace removes anything already in the holder, and commit schedules the change
                // rather than running it immediately.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.wp_mychart_now_widget_holder, fragment);
                ft.commit();

                launched = true;
            }
        }
    }

    /**
     * The header already shows the feature's display name, so title requests from the child are
     * ignored.
     */
    @Override
    public void setComponentTitle(String title)
    {
        // Do nothing.
    }

    @Override
    public boolean handleWebServiceError(
                                         WebServiceFailedException e)
    {
        // Returns false when no host is found, which reports the error as unhandled.
        return (getComponentHost() != null && getComponentHost().handleWebServiceError(e));
    }

    @Override
    public boolean isWebServiceErrorHandled(
                                            WebServiceFailedException e)
    {
        return (getComponentHost() != null && getComponentHost().isWebServiceErrorHandled(e));
    }

    @Override
    public void navigateTo(Fragment toNav, NavigationType navigationType)
    {
        // Navigation is forwarded upward; without a host the request is silently dropped.
        if (getComponentHost() != null)
        {
            getComponentHost().navigateTo(toNav, navigationType);
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType,
                                        Pair<View, String>[] sharedViews)
    {
        if (getComponentHost() != null)
        {
            getComponentHost().navigateWithTransitions(fragment, navigationType, sharedViews);
        }
    }

    @Override
    public void showMessageResource(int messageResourceId)
    {
        // Treats the id as a child container id and removes the child fragment found there if it
        // is added; nothing is displayed.
        Fragment existingFragment = getChildFragmentManager().findFragmentById(messageResourceId);

        if (existingFragment != null && existingFragment.isAdded())
        {
            getChildFragmentManager().beginTransaction()
                    .remove(existingFragment)
                    .commit();
        }
    }

    @Override
    public void setProgressVisible(boolean isVisible)
    {
        if (getComponentHost() != null)
        {
            getComponentHost().setProgressVisible(isVisible);
        }
    }

    /**
     * Looks up the host in order: the parent fragment first, then the hosting context, and null
     * when neither implements IComponentHost.
     */
    private IComponentHost getComponentHost()
    {
        if (getParentFragment() instanceof IComponentHost)
        {
            return (IComponentHost)getParentFragment();
        }
        else if (getContext() instanceof IComponentHost)
        {
            return (IComponentHost)getContext();
        }

        return null;
    }
}
