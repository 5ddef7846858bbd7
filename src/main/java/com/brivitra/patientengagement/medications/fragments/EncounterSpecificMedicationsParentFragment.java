/*
 * Hosts the encounter medications screen: a context switcher goes in one child container and the
 * matching medications list in another. Once its view exists, it gets the switcher from the
 * component API provider, shows the switcher's fragment and loads content for the switcher's
 * current context. Later switches arrive through onContextSwitched. As a component host for its
 * children, it passes errors, navigation and messages up to its own host, which is its parent
 * fragment or else its activity. Back presses go down to the current content child.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.R;

public class EncounterSpecificMedicationsParentFragment extends Fragment implements IComponentFragment, IComponentHost, IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {

    /**
     * Set in onViewCreated; stays null when the switcher component or the switcher itself is
     * unavailable.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;
    /**
     * Read from the arguments in onCreate and handed to the host each time the fragment resumes.
     */
    private String title;
    private EncounterContext encounter;


    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ACTIVITY_TITLE";

    /**
     * Both values go into the arguments bundle, so they survive re-creation and are read back in
     * onCreate.
     */
    public static EncounterSpecificMedicationsParentFragment newInstance(EncounterContext encounterContext, String activityTitle){
        EncounterSpecificMedicationsParentFragment fragment = new EncounterSpecificMedicationsParentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is applied again each time the fragment returns to
        // the foreground.
        updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both the encounter and the title stay null.
        if (getArguments() != null) {
            this.encounter = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.title = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_encounterspecific_parent_fragment, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The MyChart Now component provides the context switcher
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // When the switcher component is absent, no switcher and no content fragment are added, so
        // both containers stay empty.
        if (api == null) {
            return;
        }

        // Set up the switcher
        switcher = api.getContextSwitcher(encounter, "WB_MEDICATIONS");
        // A null switcher stops setup the same way, before any child fragment is placed.
        if (switcher == null) {
            return;
        }

        showSwitcher();
        // Loads content for whatever context the switcher starts in, so the list appears without
        // the user having to switch.
        onContextSwitched(switcher.getSwitcherContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setComponentTitle(String title) {
        // Not handled here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        // Not handled here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProgressVisible(boolean showProgress) {
        // Not handled here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleWebServiceError(WebServiceFailedException wsfe) {
        // Returns false when there is no host, so the caller falls back to its own error display.
        if (findComponentHost() != null) {
            return findComponentHost().handleWebServiceError(wsfe);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException wsfe) {
        // Without a host, no error counts as handled.
        if(findComponentHost() != null) {
            return findComponentHost().isWebServiceErrorHandled(wsfe);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void navigateTo(Fragment destination, NavigationType navigationType) {
        // Navigation requests are dropped when no host is found.
        if(findComponentHost() != null) {
            findComponentHost().navigateTo(destination, navigationType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void navigateWithTransitions(Fragment destination, NavigationType navigationType, Pair<View, String>[] viewsWithTransitions) {
        if(findComponentHost() != null) {
            findComponentHost().navigateWithTransitions(destination, navigationType, viewsWithTransitions);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showMessageResource(int messageResourceId) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);
        if (fragment != null && fragment.getId() == messageResourceId && findComponentHost() != null) {
            findComponentHost().showMessageResource(getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleBackPressed() {
        // The back press is offered only to the current content child. The method returns false
        // when that child is absent or is not a component fragment, so the caller can use its
        // default handling.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);
        if (fragment instanceof IComponentFragment) {
            IComponentFragment componentFragment = (IComponentFragment) fragment;
            return componentFragment.handleBackPressed();
        }
        return false;
    }

    /**
     * Shows the switcher to allow the user to switch between in-encounter and encounter summary medications
     */
    private void showSwitcher() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Replace swaps out any switcher fragment already in that container.
        transaction.replace(R.id.wp_switcher_layout, switcher.getFragment());
        transaction.commit();
    }

    /**
     * Sets the activity title to {@link #title}.
     */
    private void updateTitle() {
        // A host takes priority; the activity title is set only when no host exists.
        if (findComponentHost() != null) {
            findComponentHost().setComponentTitle(title);
        }
        else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext context) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The encounter context shows this module's encounter list; any other context asks the
        // bridging component for its medications fragment.
        if (context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            transaction.replace(R.id.wp_content_layout, EncounterSpecificMedicationsFragment.newInstance(encounter));
        }
        else {
            // Otherwise show the medications fragment from the bridging component.
            IMedicationsBridgingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            // If the bridging component is missing, the method returns before committing, so the
            // current content stays in place.
            if (api == null) {
                return;
            }
            transaction.replace(R.id.wp_content_layout, api.getMedicationsBridgingFragment(getActivity()));
        }

        transaction.commit();
    }

    /**
     * Tries to find, and return a reference to an IComponentHost fragment from this fragment's parent fragment,
     * or if this fragment's parent fragment is not a component host fragment we return the component host activity
     * @return A reference to this fragment's component host fragment, or null if no component host was found.
     */
    private IComponentHost findComponentHost() {
        // The parent fragment is checked first, so a nesting host takes priority over the
        // activity.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        }
        else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }
}
