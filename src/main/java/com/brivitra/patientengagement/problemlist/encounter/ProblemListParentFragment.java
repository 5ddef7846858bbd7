/*
 * Hosts an encounter's problem list together with a context switcher supplied by the MyChartNow
 * component. After the view is created, it asks that component for a switcher and places the
 * switcher's fragment in one container. Through onContextSwitched it then fills the content
 * container with either the encounter problem list or the health summary fragment. The encounter
 * context and the title travel in the arguments and are read in onCreate, and the title is pushed
 * to the host on every resume.
 */
package com.brivitra.patientengagement.problemlist.encounter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.problemlist.R;

public class ProblemListParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {

    private static final String ENCOUNTER_CONTEXT_ARG = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String ACTIVITY_TITLE_ARG = "com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment.KEY_ACTIVITY_TITLE";

    private EncounterContext encounterContext;
    private String title;

    /**
     * Stays null when the MyChartNow component or its switcher is unavailable; then no child
     * fragments are added and the content area stays empty.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;


    public static ProblemListParentFragment newInstance(EncounterContext encounterContext, String title){
        ProblemListParentFragment fragment = new ProblemListParentFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENCOUNTER_CONTEXT_ARG, encounterContext);
        args.putString(ACTIVITY_TITLE_ARG, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so the title is set again each time the fragment returns to the
        // foreground.
        updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and updateTitle then passes a null title.
        if(getArguments() != null) {
            encounterContext = getArguments().getParcelable(ENCOUNTER_CONTEXT_ARG);
            title  = getArguments().getString(ACTIVITY_TITLE_ARG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_problemlist_parent_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        //Get the MyChartNowSwitcher APIs
        IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // Without the MyChartNow component the screen shows neither a switcher nor content.
        if(myChartNowAPI == null) {
            return;
        }

        switcher = myChartNowAPI.getContextSwitcher(encounterContext, "WB_PROBLEMS");
        if(switcher == null) {
            return;
        }

        // The switcher fragment is added first; the content is then filled for the switcher's
        // current context, so the screen does not wait for a switch event.
        attachSwitcher();

        onContextSwitched(switcher.getSwitcherContext());
    }

    private void attachSwitcher() {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.wp_problemlist_parent_fragment_switcher_layout, switcher.getFragment());
        t.commit();
    }

    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        // Only the Encounter context shows the encounter list; every other switcher context shows
        // the health summary.
        if(switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            t.replace(R.id.wp_problemlist_parent_fragment_content_layout, EncounterProblemListFragment.newInstance(encounterContext));
        } else {
            IHealthSummaryBridgingComponentAPI healthSummaryBridgingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HealthSummaryBridging, IHealthSummaryBridgingComponentAPI.class);
            if(healthSummaryBridgingComponentAPI == null) {
                // Returning here leaves the begun transaction uncommitted, so the previous content
                // stays in place.
                return;
            }
            t.replace(R.id.wp_problemlist_parent_fragment_content_layout, healthSummaryBridgingComponentAPI.getHealthSummaryFragment(getContext()));
        }
        // replace swaps out whatever content fragment is in the container, so repeated switches
        // leave only one child in the content container.
        t.commit();
    }

    private void updateTitle() {
        // The host's title API is preferred; the activity title is used only when neither the
        // parent fragment nor the activity implements IComponentHost.
        if (getComponentHost() != null) {
            getComponentHost().setComponentTitle(title);
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Checks the parent fragment before the activity, whereas the list fragment checks getContext.
     */
    private IComponentHost getComponentHost(){
        if(getParentFragment() instanceof IComponentHost){
            return (IComponentHost)getParentFragment();
        } else if(getActivity() instanceof IComponentHost){
            return (IComponentHost)getActivity();
        } else {
            return null;
        }
    }
}
