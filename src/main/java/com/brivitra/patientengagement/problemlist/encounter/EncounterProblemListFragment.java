/*
 * Shows the problems recorded for one encounter in a list. The encounter context travels in the
 * fragment arguments, is read in onCreate, and drives the theme, the adapter and the request. When
 * the view is created, a loading indicator is shown and the request is sent. On success the
 * indicator is hidden and either the list or an empty message appears. On failure the indicator is
 * hidden and the hosting context may handle the error before the code falls back to a toast. The
 * list starts hidden and becomes visible only once problems are bound.
 */
package com.brivitra.patientengagement.problemlist.encounter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.problemlist.ProblemListWebServiceProvider;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.adapter.ProblemListAdapter;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblem;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EncounterProblemListFragment extends Fragment {

    private static final String ENCOUNTER_CONTEXT_ARG = "com.brivitra.patientengagement.problemlist.encounterspecific.EncounterSpecificProblemListFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Read from the arguments in onCreate; it is null if the fragment was built without arguments
     * carrying it.
     */
    private EncounterContext encounterContext;

    private RecyclerView recyclerView;
    private ProblemListAdapter adapter;
    private View emptyView;
    private View loadingView;

    public static EncounterProblemListFragment newInstance(EncounterContext encounterContext){
        EncounterProblemListFragment fragment = new EncounterProblemListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENCOUNTER_CONTEXT_ARG, encounterContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which uses the context for the theme, the adapter and the
        // request.
        encounterContext = getEncounterContextArgument();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_problemlist_encounterspecificproblem_fragment, container, false);

        IPETheme theme = null;
        // Without an organization the theme stays null, so the default backgrounds are kept and
        // the adapter receives a null theme.
        if(encounterContext != null && encounterContext.getOrganization() != null) {
            theme = encounterContext.getOrganization().getTheme();
            view.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = view.findViewById(R.id.wp_problemlist_recyclerview);
        // Stays hidden until a non-empty result is bound, so the loading view or the empty message
        // shows instead.
        recyclerView.setVisibility(View.GONE);

        // setupRecyclerView uses recyclerView, so it must follow the findViewById above.
        setupRecyclerView(theme);

        emptyView = view.findViewById(R.id.wp_problemlist_emptylist_textview);
        loadingView = view.findViewById(R.id.wp_problemlist_encounterspecific_loading);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        loadingView.setVisibility(View.VISIBLE);
        // When the context or its encounter is null, loadProblems sends nothing and neither
        // listener fires, so the loading view stays visible.
        loadProblems(
                encounterContext,
                new OnWebServiceCompleteListener<EncounterSpecificProblemArray>() {
                    @Override
                    public void onWebServiceComplete(EncounterSpecificProblemArray encounterSpecificProblemArray) {
                        handleProblemArray(encounterSpecificProblemArray);
                    }

                    public void handleProblemArray(EncounterSpecificProblemArray encounterSpecificList) {
                        loadingView.setVisibility(View.GONE);
                        final List<EncounterSpecificProblem> normalizedEncounterSpecificProblemList = Arrays.asList(encounterSpecificList.getProblemList());
                        showProblems(normalizedEncounterSpecificProblemList);
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        loadingView.setVisibility(View.GONE);
                        IComponentHost host;
                        // Only the hosting context is consulted here, not the parent fragment that
                        // getComponentHost checks first.
                        if(getContext() instanceof IComponentHost){
                            host = (IComponentHost) getContext();
                        } else {
                            host = null;
                        }
                        // The toast appears only when there is no host, or when the host returns
                        // false from handleWebServiceError.
                        if(host == null || !host.handleWebServiceError(e)) {
                            showServerError();
                        }
                    }
                });
    }

    private void showServerError() {
        // Shows no toast once the fragment is detached and getContext returns null.
        if(getContext() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    private EncounterContext getEncounterContextArgument() {
        // Returns null when there are no arguments or no stored encounter context.
        if (getArguments() != null && getArguments().containsKey(ENCOUNTER_CONTEXT_ARG)) {
            return getArguments().getParcelable(ENCOUNTER_CONTEXT_ARG);
        }
        return null;
    }

    private void setupRecyclerView(IPETheme theme) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts with an empty list and receives the fragment itself plus the host
        // found through getComponentHost; the problems arrive later through bindProblemsToAdapter.
        adapter = new ProblemListAdapter(getContext(), encounterContext, new ArrayList<EncounterSpecificProblem>(), theme, getComponentHost(), this);

        recyclerView.setAdapter(adapter);

        if(theme != null) {
            recyclerView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    public void loadProblems(EncounterContext context, OnWebServiceCompleteListener<EncounterSpecificProblemArray> success, OnWebServiceErrorListener error) {
        // Sends nothing without an encounter, because the encounter's contact serial number and
        // unique contact identifier are the request parameters.
        if (context != null && context.getEncounter() != null) {
            ProblemListWebServiceProvider.getProvider().createEncounterProblemRequest(context)
                    .addParameter("NowEncounterCSN", context.getEncounter().getContactSerialNumber())
                    .addParameter("NowEncounterUCI", context.getEncounter().getUniqueContactIdentifier())
                    .setOnCompleteListener(success)
                    .setOnErrorListener(error)
                    .execute();
        }
    }

    private void showProblems(List<EncounterSpecificProblem> problems) {
        if(getContext() == null) {
            return; // Fragment is no longer attached
        }

        // A null or empty list shows the no-problems message and leaves the list hidden.
        if ((problems == null) || (problems.isEmpty())) {
            // emptyView already has this id, and a view's findViewById matches its own id, so
            // emptyMessage is emptyView itself.
            TextView emptyMessage = emptyView.findViewById(R.id.wp_problemlist_emptylist_textview);
            emptyMessage.setText(getString(R.string.wp_problem_list_no_problems_show_message));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            bindProblemsToAdapter(problems);
        }
    }

    private void bindProblemsToAdapter(List<EncounterSpecificProblem> resultList) {
        if (adapter != null) {
            // Replaces the adapter's problems and redraws the whole list; the list is revealed
            // afterwards even when the adapter is null.
            adapter.setProblems(getContext(), resultList);
            adapter.notifyDataSetChanged();
        }
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * A parent fragment implementing IComponentHost takes priority over the hosting context;
     * returns null when neither implements it.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();

        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();

        } else {
            return null;
        }
    }
}
