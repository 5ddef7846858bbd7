/*
 * Shows the to-do changes list inside a parent fragment that must implement ChangesHost. The host
 * supplies the cached response and is told when a change's details are opened. The adapter is
 * created in onCreate from the PatientContext in the arguments. It is then filled from the host's
 * response in onCreateView and onResume, or from a response passed to onLoaded; a null response
 * leaves the loading view visible. Clicking a row adds a detail host fragment over the parent with
 * a back-stack entry and hides the parent from accessibility.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.ToDoHostFragment;
import com.brivitra.patientengagement.todo.host.ToDoTasksFragment;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.List;

/**
 * ChangesFragment is the fragment that is responsible for showing all the recent changes related
 * to existing tasks, grouped by day
 */
public class ChangesFragment extends Fragment implements
        ChangesAdapter.ChangeClickListener,
        ToDoTasksFragment.TasksResultListener {

    public interface ChangesHost {
        ToDoChangesResponse getChanges();

        void onDetailsRequested(String changeDate, String changeId);
    }

    private static final String TO_DO_PATIENT_CONTEXT = "ToDo_PatientContext";

    private RecyclerView recyclerView;
    private ChangesAdapter adapter;
    private ChangesHost listener;
    private View loadingView;
    private View noChangesView;
    private View errorView;
    /**
     * Set only when showChanges receives a non-null response; read through getHasRecentChanges.
     */
    private boolean hasRecentChanges;

    /**
     * Gets a new ChangesFragment for the given params
     *
     * @param patientContext the patient context the changes belong to
     */
    public static ChangesFragment newInstance(PatientContext patientContext) {
        ChangesFragment fragment = new ChangesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TO_DO_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the key is absent, as for an instance not built
     * through newInstance.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null) {
            if (getArguments().containsKey(TO_DO_PATIENT_CONTEXT)) {
                return getArguments().getParcelable(TO_DO_PATIENT_CONTEXT);
            }
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the parent fragment, not the activity, so this fragment has to be added
        // through a parent's child fragment manager.
        Fragment hostFragment = getParentFragment();
        if (!(hostFragment instanceof ChangesFragment.ChangesHost)) {
            throw new IllegalArgumentException(hostFragment.toString() + " must implement " + ChangesFragment.ChangesHost.class.getName());
        } else {
            this.listener = (ChangesFragment.ChangesHost) hostFragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getContext is available for loading the header string
        // here.
        adapter = new ChangesAdapter(getContext(), getPatientContext());
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_changes_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.wp_todo_changes_recycler_view);
        loadingView = view.findViewById(R.id.Loading_Container);
        errorView = view.findViewById(R.id.wp_error_view);
        noChangesView = view.findViewById(R.id.wp_no_todo_changes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The views are looked up before this call because showChanges toggles the loading and
        // empty views; a null response keeps the loading view up until onLoaded delivers one.
        showChanges(listener.getChanges());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the host's current response each time the fragment resumes, so rows match
        // what the host holds after returning from another screen.
        if (listener.getChanges() != null) {
            adapter.setChanges(getContext(), listener.getChanges());
        }
    }

    @Override
    public void onLoaded(ToDoChangesResponse response) {
        ToDoHostFragment toDoComponentHostFragment = (ToDoHostFragment) getParentFragment();
        if (toDoComponentHostFragment != null && toDoComponentHostFragment.getContext() != null) {
            TodoHelper.initMyChartComponent(toDoComponentHostFragment.getContext());
        }
        showChanges(response);
    }

    private void showChanges(ToDoChangesResponse response) {
        if (response != null) {
            adapter.setChanges(getContext(), response);
            // The view fields are null until onCreateView has run, so each toggle is guarded; the
            // empty view shows for a null list as well as for an empty one.
            if (noChangesView != null) {
                noChangesView.setVisibility((response.getToDoChanges() == null || response.getToDoChanges().size() == 0) ? View.VISIBLE : View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            hasRecentChanges = hasRecentChangesIn(response.getToDoChanges());
        } else if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailed(WebServiceFailedException e) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        // The activity gets the first chance to handle the error; the toast is shown only when it
        // declines or is not an IComponentHost.
        if (getContext() instanceof IComponentHost) {
            if (!((IComponentHost) getContext()).handleWebServiceError(e)) {
                TodoHelper.showServerErrorToast(getActivity());
            }
        } else {
            TodoHelper.showServerErrorToast(getActivity());
        }
    }

    @Override
    public void onChangeClicked(ToDoChange change) {
        ToDoHostFragment frag = (ToDoHostFragment) getParentFragment();
        frag.setAccessibilityVisible(false);
        // The viewed flag is captured as its own argument before the host is notified, so the
        // detail screen gets the value it had at click time.
        final Fragment detailHostFragment = ToDoChangeDetailHostFragment.newInstance(getPatientContext(), change, change.isViewedByUser());
        // The detail is added to the parent's frame through the parent's fragment manager and put
        // on the back stack, so back removes it and shows the list again.
        frag.getFragmentManager().beginTransaction()
                .add(R.id.wp_component_frame, detailHostFragment).addToBackStack(null).commit();
        listener.onDetailsRequested(change.getChangeDate(), change.getChangeId());
    }

    /**
     * Counts from the host's response, not the adapter's list, and returns 0 when there is none;
     * for example, three changes with one viewed give 2.
     */
    public int countUnread() {
        ToDoChangesResponse changes = listener.getChanges();
        int count = 0;
        if (changes != null && changes.getToDoChanges() != null) {
            for (ToDoChange change : changes.getToDoChanges()) {
                if (!change.isViewedByUser()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true at the first recent change; a null or empty list gives false, and null entries
     * fail the instanceof check and are skipped.
     */
    public boolean hasRecentChangesIn(List<ToDoChange> changeList) {
        if (changeList == null || changeList.size() == 0) {
            return false;
        }

        for (int i = 0; i < changeList.size(); i++) {
            if (changeList.get(i) instanceof ToDoChange &&
                    DateUtil.isRecent(changeList.get(i).getChangeInstant())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the last shown changes list contains recent changes
     *
     * @return true if the changes list has recent changes and false otherwise
     */
    public boolean getHasRecentChanges() {
        return hasRecentChanges;
    }
}
