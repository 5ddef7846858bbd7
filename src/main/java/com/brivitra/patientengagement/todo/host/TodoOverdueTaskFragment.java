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

public class TodoOverdueTaskFragment extends Fragment {
    private ToDoHostFragment host;
    private ToDoListAdapter overdueAdapter;
    private ToDoListAdapter pendingAdapter;
    private TextView emptyView;
    private View errorView;
    private View loadingView;
    private View overdueView;
    private View overdueContainer;
    private GrowableRecyclerView overdueRecycler;
    private boolean dataLoaded = false;

    public static TodoOverdueTaskFragment newInstance(PatientContext context) {
        TodoOverdueTaskFragment fragment = new TodoOverdueTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoOverdueTaskFragment_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is looked up by tag in this fragment's own manager, not as the parent, so it
        // must already be added there under that tag; otherwise attaching throws.
        Fragment fragment = this.getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");

        if ((fragment == null) || !(fragment instanceof ToDoHostFragment)) {
            throw new IllegalArgumentException(this.toString() + " is missing " + ToDoHostFragment.class.getName());
        }

        host = (ToDoHostFragment) fragment;
        // pendingAdapter holds whatever setAdapter stored before the fragment was added; if
        // nothing was stored, the recycler gets no adapter and updateViews shows the empty view.
        overdueAdapter = pendingAdapter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the bound adapter is cleared; pendingAdapter is kept, so a later re-attach binds
        // the same adapter again.
        overdueAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set view layout
        View rootView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);

        errorView = rootView.findViewById(R.id.wp_error_view);

        rootView.setBackgroundColor(TimeOfDayStyle.getBackgroundColor(TimeOfDayStyle.getTimeOfDay()));

        // The options menu is enabled so that onPrepareOptionsMenu runs and can clear items left
        // over from the to-do screen underneath.
        this.setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        emptyView = (TextView) view.findViewById(R.id.wp_todo_emptyView);

        overdueContainer = view.findViewById(R.id.wp_overdue_container);
        // Raising the container keeps the list above its sibling views in the shared task layout.
        overdueContainer.bringToFront();

        // Set up list view

        overdueRecycler = (GrowableRecyclerView) view.findViewById(R.id.wp_todo_overdue_recycler_view);
        overdueRecycler.setLayoutManager(new LinearLayoutManager(this.getContext()));
        overdueRecycler.setAdapter(overdueAdapter);

        overdueRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Visible tasks are reported once a scroll comes to rest, not on each intermediate
                // scroll event.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return; // scrolling hasn't finished yet
                }

                reportVisibleTasks();
            }
        });

        // The LOG_TASK tag is a one-shot flag: the next global layout reports the visible tasks if
        // the container is showing, then sets EMPTY so later layouts skip the report;
        // onConfigurationChanged sets it again.
        overdueContainer.setTag(TodoTaskFragment.ViewState.LOG_TASK); // apply default mode
        overdueContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (overdueContainer.getTag() == TodoTaskFragment.ViewState.LOG_TASK) {
                    if (overdueContainer.getVisibility() == View.VISIBLE) {
                        reportVisibleTasks();
                    }
                    overdueContainer.setTag(TodoTaskFragment.ViewState.EMPTY);
                }
            }

        });

        // showContentIfLoaded does nothing here because the flag was just cleared; markLoaded then
        // sets it and updates the views, so the list shows as soon as the view exists.
        dataLoaded = false;
        showContentIfLoaded();
        markLoaded();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    public void setAdapter(ToDoListAdapter newAdapter) {
        pendingAdapter = newAdapter;
    }

    private void showContentIfLoaded() {
        if (dataLoaded) {
            updateViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity title switches to the overdue header while this screen is in front; onStop
        // puts the to-do title back.
        this.getActivity().setTitle(this.getContext().getString(R.string.wp_todo_overdue_task_list_header));
    }

    @Override
    public void onStop() {
        super.onStop();
        host.setAccessibilityVisible(true);
        this.getActivity().setTitle(TodoHelper.getToDoTitle(this.getContext()));
    }

    private void notifyVisibleTasks(RecyclerView recyclerView) {
        List<TaskInstance> taskInstances = TodoHelper.getVisibleTaskInstances(recyclerView);
        // The host is updated only when at least one task is visible; a null or empty result
        // leaves its task list unchanged.
        if (taskInstances != null && taskInstances.size() > 0) {
            host.setTasks(taskInstances);
        }
    }

    private void reportVisibleTasks() {
        notifyVisibleTasks(overdueRecycler);
    }

    public void markLoaded() {
        dataLoaded = true;
        updateViews();
    }

    /**
     * Every view is hidden first, then either the empty view or the list container is shown, so
     * stale states never overlap.
     */
    private void updateViews() {
        if (getActivity() != null) {
            getActivity().setTitle(this.getContext().getString(R.string.wp_todo_overdue_task_list_header));
        }
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        overdueContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // A missing adapter counts the same as one that is still loading.
        if (overdueAdapter == null || overdueAdapter.isLoading()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            overdueAdapter.notifyDataSetChanged();
            // After this block overdueView always refers to the container.
            if (overdueView != overdueContainer) {
                overdueView = overdueContainer;
            }
            overdueView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the one-shot tag again so the layout after rotation reports the newly visible
        // tasks.
        overdueContainer.setTag(TodoTaskFragment.ViewState.LOG_TASK);
    }

    public void markLoading() {
        dataLoaded = false;
        // The loading view stays visible until markLoaded calls updateViews; showContentIfLoaded
        // below does nothing because the flag was just cleared.
        loadingView.setVisibility(View.VISIBLE);
        overdueContainer.setVisibility(View.GONE);
        showContentIfLoaded();
    }
}
