/*
 * Shows the future task list in a recycler view and reports the task instances on screen to the
 * host fragment. The adapter is handed in through setAdapter before attach, copied in onAttach and
 * bound in onViewCreated. onTasksReady then switches from the empty view to the list once the
 * adapter has finished loading. Visible instances are reported when scrolling settles, and once
 * after a layout pass while the container's tag holds LOG_TASK, which a configuration change sets
 * again. The activity title shows the future header while resumed and the general to-do title
 * after stop.
 */
package com.brivitra.patientengagement.todo.host;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.List;

public class FutureTasksFragment extends Fragment {

    private GrowableRecyclerView recyclerView;
    private ToDoListAdapter adapter;
    private ToDoHostFragment host;

    /**
     * Set by onTasksReady and cleared by onViewCreated and showLoading; showIfPending refreshes
     * the views only while it is set.
     */
    private boolean loadPending = false;
    /**
     * The view refreshVisibility shows once data is ready; on first use it defaults to the future
     * container.
     */
    private View shownView;
    private View errorView;
    private View loadingView;
    private TextView emptyView;
    private View futureContainer;

    /**
     * Holds the adapter from setAdapter until onAttach copies it into adapter, so setAdapter must
     * be called before the fragment attaches for the list to have data.
     */
    private ToDoListAdapter pendingAdapter;

    public static FutureTasksFragment newInstance(PatientContext context) {
        FutureTasksFragment fragment = new FutureTasksFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoFutureTaskFragment_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is looked up by tag in the same fragment manager, so it must already be added
        // under that tag; otherwise attaching fails with an IllegalArgumentException.
        Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (fragment != null && fragment instanceof ToDoHostFragment) {
            host = (ToDoHostFragment) fragment;
        } else {
            throw new IllegalArgumentException(toString() + " is missing " + ToDoHostFragment.class.getName());
        }


        this.adapter = pendingAdapter;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the adapter dropped, refreshVisibility shows the empty view until a later attach
        // restores it from pendingAdapter.
        this.adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View c = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = c.findViewById(R.id.wp_error_view);

        c.setBackgroundColor(TimeOfDayStyle.getBackgroundColor(TimeOfDayStyle.getTimeOfDay()));

        setHasOptionsMenu(true);
        return c;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        loadingView = v.findViewById(R.id.wp_todo_loadingView);
        emptyView = v.findViewById(R.id.wp_todo_emptyView);
        futureContainer = v.findViewById(R.id.wp_future_container);
        futureContainer.bringToFront();

        recyclerView = v.findViewById(R.id.wp_todo_future_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reports only once scrolling comes to rest, not on every frame of a drag or
                // fling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                loadVisibleTasks();
            }
        });

        futureContainer.setTag(TodoTaskFragment.ViewState.LOG_TASK);
        // Once the container has been laid out, report the visible task instances.
        futureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The tag acts as a one-shot flag: the first layout pass after it is set to
                // LOG_TASK reports the visible tasks if the container is shown, then sets EMPTY so
                // later passes do nothing until the flag is set again.
                if (futureContainer.getTag() == TodoTaskFragment.ViewState.LOG_TASK) {
                    if (futureContainer.getVisibility() == View.VISIBLE) {
                        loadVisibleTasks();
                    }
                    futureContainer.setTag(TodoTaskFragment.ViewState.EMPTY);
                }
            }
        });
        // Cleared before showIfPending, so that call does nothing here and onTasksReady does the
        // refresh.
        loadPending = false;
        showIfPending();

        onTasksReady();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    public void setAdapter(ToDoListAdapter adapter) {
        pendingAdapter = adapter;
    }

    private void showIfPending() {
        if (this.loadPending) {
            refreshVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
    }

    @Override
    public void onStop() {
        super.onStop();
        host.setAccessibilityVisible(true);
        getActivity().setTitle(TodoHelper.getToDoTitle(getContext()));
    }

    private void loadVisibleInstances(RecyclerView recyclerView) {
        List<TaskInstance> visible = TodoHelper.getVisibleTaskInstances(recyclerView);
        // The host is told only when at least one instance is on screen.
        if (visible != null && visible.size() > 0) {
            host.setTasks(visible);
        }
    }

    private void loadVisibleTasks() {
        loadVisibleInstances(recyclerView);
    }

    public void onTasksReady() {
        loadPending = true;
        refreshVisibility();
    }


    private void refreshVisibility() {
        if (this.getActivity() != null) {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
        }
        // All four views are hidden first so that only the one chosen below ends up visible.
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Example: after onDetach clears the adapter, a call here leaves only the empty view
        // showing; with a loaded adapter the data is refreshed and shownView appears.
        if (adapter == null || adapter.isLoading()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
            if (shownView == null) {
                shownView = futureContainer;
            }
            shownView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the one-shot layout flag again so the next layout after the change reports the
        // visible tasks.
        futureContainer.setTag(TodoTaskFragment.ViewState.LOG_TASK);
    }

    //----------------------------------------------------------------------------------------------
    // States
    //----------------------------------------------------------------------------------------------



    public void showLoading() {
        // Shows the spinner and hides the list; since loadPending is cleared first, showIfPending
        // makes no refresh here.
        this.loadPending = false;
        loadingView.setVisibility(View.VISIBLE);
        futureContainer.setVisibility(View.GONE);
        showIfPending();
    }

}
