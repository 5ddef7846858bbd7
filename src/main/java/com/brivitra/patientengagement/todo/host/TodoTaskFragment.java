package com.brivitra.patientengagement.todo.host;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class TodoTaskFragment extends Fragment implements TodoFilterPopup.TodoFilterPopupListener, ToDoListAdapter.TaskMoveListener, ToDoListAdapter.DataChangedListener {
    /**
     * Held weakly so this fragment does not keep the activity alive; get() may return null, which
     * showError checks.
     */
    private WeakReference<IComponentHost> componentHost;

    private ToDoListAdapter adapter;
    private ToDoListAdapter futureAdapter;
    private ToDoListAdapter overdueAdapter;

    private ToDoHostFragment host;
    private TextView emptyView;
    private View errorView;
    private View loadingView;
    private Button reloadButton;
    private View recyclerContainer;
    private View futureContainer;
    private View overdueContainer;
    private GrowableRecyclerView recyclerView;
    private TodoFilterPopup filterPopup;
    private MenuItem filterMenuItem;
    /**
     * Set only by onTasksLoaded with a non-null header while the view exists, and cleared on view
     * creation and by hideAll; it controls refreshIfLoaded and the filter item's visibility.
     */
    private boolean hasLoaded = false;
    /**
     * True between onViewCreated and onDestroyView; onTasksLoaded and setAnimationsVisible ignore
     * calls outside that window.
     */
    private boolean viewCreated = false;

    private GifView headerAnimation;
    private GifView headerFeatureAnimation;
    private GifView footerFeatureAnimation;
    private ImageView footerImage;

    private FutureTasksFragment futureFragment;
    private TodoOverdueTaskFragment overdueFragment;

    public static TodoTaskFragment newInstance(PatientContext context) {
        TodoTaskFragment fragment = new TodoTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoFragment_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the key is absent, so callers such as
     * showFilterPopup check for null before use.
     */
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        if (getArguments() != null && getArguments().containsKey("ToDoFragment_PatientContext")) {
            patientContext = getArguments().getParcelable("ToDoFragment_PatientContext");
        }
        return patientContext;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity must implement IComponentHost; any other context stops attachment with a
        // RuntimeException.
        if (context instanceof IComponentHost) {
            componentHost = new WeakReference<>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
        // All three adapters share the component host, this fragment and the patient context, and
        // each reports data changes and move requests back here; only their boolean flags differ.
        adapter = new ToDoListAdapter(componentHost.get(), this, getPatientContext(), false, false, false, false, true);
        adapter.setDataChangedListener(this);
        adapter.setTaskMoveListener(this);

        futureAdapter = new ToDoListAdapter(componentHost.get(), this, getPatientContext(), true, true, false, true, false);
        futureAdapter.setDataChangedListener(this);
        futureAdapter.setTaskMoveListener(this);

        overdueAdapter = new ToDoListAdapter(componentHost.get(), this, getPatientContext(), true, false, true, true, false);
        overdueAdapter.setDataChangedListener(this);
        overdueAdapter.setTaskMoveListener(this);

        Fragment fragment = this.getParentFragment();

        if ((fragment == null) || !(fragment instanceof ToDoHostFragment)) {
            throw new IllegalArgumentException(fragment.toString() + " must implement " + ToDoHostFragment.class.getName());
        }

        host = (ToDoHostFragment) fragment;

        System.runFinalization();
        System.gc();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        adapter = null;
        futureAdapter = null;
        overdueAdapter = null;

        // Closes a popup that is still open on detach and clears the host's shown flag, so the
        // next filter tap can open a fresh popup.
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
            if (host != null) {
                host.setFilterPopupShown(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the flag cleared, data that arrives before the view is rebuilt is ignored by
        // onTasksLoaded; the GIF views are released because their view is gone.
        viewCreated = false;
        if (headerAnimation != null) {
            headerAnimation.release();
        }
        if (headerFeatureAnimation != null) {
            headerFeatureAnimation.release();
        }
        if (footerFeatureAnimation != null) {
            footerFeatureAnimation.release();
        }
        System.runFinalization();
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);

        errorView = rootView.findViewById(R.id.wp_error_view);

        reloadButton = (Button) rootView.findViewById(R.id.wp_todo_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadClicked(v);
            }
        });

        rootView.setBackgroundColor(TimeOfDayStyle.getBackgroundColor(TimeOfDayStyle.getTimeOfDay()));

        // The menu is enabled here only when assigned tasks are enabled, but onResume enables it
        // again without that check.
        if (TodoHelper.isAssignedTasksEnabled(getPatientContext())) {
            this.setHasOptionsMenu(true);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerAnimation = (GifView) view.findViewById(R.id.headerBaseAnimation);
        // The GIF resource is preloaded before playing; -1 is passed as the repeat argument.
        // A themed organization has no animations (id 0), so nothing is loaded or played then.
        if (TimeOfDayStyle.getHeaderBaseAnimation(TimeOfDayStyle.getTimeOfDay()) != 0) {
            headerAnimation.preload(new int[]{TimeOfDayStyle.getHeaderBaseAnimation(TimeOfDayStyle.getTimeOfDay())});
            headerAnimation.playGif(TimeOfDayStyle.getHeaderBaseAnimation(TimeOfDayStyle.getTimeOfDay()), -1);
        }
        headerFeatureAnimation = (GifView) view.findViewById(R.id.headerFeatureAnimation);
        if (TimeOfDayStyle.getHeaderFeatureAnimation(TimeOfDayStyle.getTimeOfDay()) != 0) {
            headerFeatureAnimation.preload(new int[]{TimeOfDayStyle.getHeaderFeatureAnimation(TimeOfDayStyle.getTimeOfDay())});
        }

        // The footer animation is only preloaded here; setAnimationsVisible starts it, together
        // with the header feature animation.
        footerFeatureAnimation = (GifView) view.findViewById(R.id.footerFeatureAnimation);
        if (TimeOfDayStyle.getFooterFeatureAnimation(TimeOfDayStyle.getTimeOfDay()) != 0) {
            footerFeatureAnimation.preload(new int[]{TimeOfDayStyle.getFooterFeatureAnimation(TimeOfDayStyle.getTimeOfDay())});
        }
        // Set whether or not an animation was loaded.
        footerFeatureAnimation.alignBottom = true;

        footerImage = (ImageView) view.findViewById(R.id.footerImage);
        // A zero id means no footer image, so the layout's drawable is left in place.
        if (TimeOfDayStyle.getFooterImage(TimeOfDayStyle.getTimeOfDay()) != 0) {
            footerImage.setImageDrawable(this.getContext().getDrawable(TimeOfDayStyle.getFooterImage(TimeOfDayStyle.getTimeOfDay())));
        }
        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        emptyView = (TextView) view.findViewById(R.id.wp_todo_emptyView);
        emptyView.setTextColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));

        recyclerContainer = view.findViewById(R.id.wp_todo_recycler_container);
        recyclerContainer.bringToFront();

        // future and overdue fragments

        futureContainer = view.findViewById(R.id.wp_future_container);
        overdueContainer = view.findViewById(R.id.wp_overdue_container);

        recyclerView = (GrowableRecyclerView) view.findViewById(R.id.wp_todo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return; // scrolling hasn't finished yet
                }
                reportVisibleTasks();
            }
        });
        // Same one-shot logging tag as the overdue screen: the first layout with the list visible
        // reports its tasks, then the tag turns EMPTY.
        recyclerContainer.setTag(TodoTaskFragment.ViewState.LOG_TASK);
        recyclerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerContainer.getTag() == ViewState.LOG_TASK) {
                    if (recyclerContainer.getVisibility() == View.VISIBLE) {
                        reportVisibleTasks();
                    }
                    recyclerContainer.setTag(ViewState.EMPTY);
                }
            }
        });


        // refreshIfLoaded does nothing right after this reset; the host's answer to getToDoData
        // reaches onTasksLoaded, which sets the flag and redraws.
        hasLoaded = false;
        viewCreated = true;
        refreshIfLoaded();
        host.getToDoData();
    }

    private void refreshIfLoaded() {
        if (hasLoaded) {
            refreshViews();
            // An open filter popup is closed and the host is told it no longer shows.
            if (host.isFilterPopupShown()) {
                if (filterPopup != null && filterPopup.isShowing()) {
                    filterPopup.dismiss();
                }
                host.setFilterPopupShown(false);
            }
        }
    }

    private void showReloadButton() {
        reloadButton.setVisibility(View.VISIBLE);
        reloadButton.setEnabled(true);
        reloadButton.setBackgroundColor(TimeOfDayStyle.getAccentColor(TimeOfDayStyle.getTimeOfDay()));
        reloadButton.setTextColor(TimeOfDayStyle.getBackgroundColor(TimeOfDayStyle.getTimeOfDay()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only when the item is missing keeps repeated menu builds from adding a
        // duplicate filter item.
        if (menu.findItem(R.id.wp_menu_todo_filter) == null) {
            inflater.inflate(R.menu.wp_todo_filter, menu);
        }
        filterMenuItem = menu.findItem(R.id.wp_menu_todo_filter);

        // The filter is shown only after data has loaded and while the host reports it can
        // navigate back; invalidateOptionsMenu in refreshViews re-runs this check.
        if (hasLoaded && host.canNavigateBack()) {
            filterMenuItem.setVisible(true);
            filterMenuItem.setEnabled(true);
        } else {
            filterMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_menu_todo_filter) {
            showFilterPopup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setHasOptionsMenu(true);
        this.getActivity().setTitle(TodoHelper.getToDoTitle(this.getContext()));
    }

    private void showFilterPopup() {
        // The popup is not opened while it is marked shown; refreshIfLoaded() closes it.
        if (host.isFilterPopupShown()) {
            return;
        }

        // The flag is set before the popup is built, so taps that arrive during setup are ignored.
        host.setFilterPopupShown(true);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = null;
        if (this.getView() instanceof ViewGroup) {
            rootView = (ViewGroup) this.getView();
        }
        boolean showManageRemindersOption = false;
        boolean showCreateTaskOption = false;
        if(getPatientContext() != null && getPatientContext().getOrganization() != null) {
            // Manage reminders needs its feature, the personalize-time setting and a ready
            // timezone (or no host); create task also needs its feature, the action setting and a
            // writable context, and it appears only when manage reminders does. Without a patient
            // context or organization both stay false.
            showManageRemindersOption = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYC3_PERSONALIZATION) &&
                    TodoHelper.isAssignedTasksPersonalizeTimeEnabled(getPatientContext()) &&
                    isPersonalizationAllowed();
            showCreateTaskOption = getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_CREATED_TASK) && TodoHelper.isAssignedTasksActionEnabled(getPatientContext()) && !getPatientContext().isReadOnly() && showManageRemindersOption;
        }

        filterPopup = TodoFilterPopup.create(layoutInflater, rootView, this, showManageRemindersOption, showCreateTaskOption);
        // The anchor is found in this order: the menu item's view in the activity, then the action
        // bar's custom view, then this fragment's root view.
        View anchorView = getActivity().findViewById(R.id.wp_menu_todo_filter);
        if (anchorView == null) {
            anchorView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        }
        if (anchorView == null) {
            anchorView = this.getView();
        }

        final View anchor = anchorView;
        // Posting delays showing the popup until the anchor's message queue runs it, after the
        // current menu handling has returned.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                filterPopup.showAt(anchor);

            }
        });
    }

    private void setFiltered(boolean show) {
        // Work is skipped when the requested state equals isFinished(), which returns
        // host.isShowCompleted().
        if (isFinished() != show) {
            // The same value goes to all three adapters and to the host, so the future and overdue
            // screens match the main list. Example: the host holds false and show is true, so all
            // four are updated; a repeat call with true is skipped.
            adapter.setShowCompleted(show);
            futureAdapter.setShowCompleted(show);
            overdueAdapter.setShowCompleted(show);
            host.setShowCompleted(show);
            refreshViews();
        }
    }

    private void notifyVisibleTasks(RecyclerView recyclerView) {
        List<TaskInstance> taskInstances = TodoHelper.getVisibleTaskInstances(recyclerView);

        // The host's list changes only when at least one task is on screen.
        if (taskInstances.size() > 0) {
            host.setTasks(taskInstances);
        }
    }

    private void reportVisibleTasks() {
        notifyVisibleTasks(recyclerView);
    }

    private boolean isPersonalizationAllowed() {
        // With no host the option is allowed; otherwise it waits until the host reports its
        // timezone ready.
        if (host == null) {
            return true;
        }
        return host.isTimezoneReady();
    }

    /**
     * Values are stored as view tags and compared by identity in the layout listeners; getValue
     * exposes the number.
     */
    public enum ViewState {
        EMPTY(0), LOG_TASK(1);

        private final int value;

        ViewState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public void onTasksLoaded(HeaderItem headerItem) {
        // A null header or missing view leaves the adapters and the hasLoaded flag untouched.
        if (headerItem == null || !viewCreated) {
            return;
        }
        hasLoaded = true;
        adapter.setModel(headerItem);
        futureAdapter.setModel(headerItem);
        overdueAdapter.setModel(headerItem);

        // An open future screen is popped off the back stack when no future tasks remain;
        // otherwise it is told the new data is ready. The overdue block below does the same for
        // overdue tasks.
        if (futureFragment != null && futureFragment.isAdded()) {
            if (headerItem.getFutureCount() == 0) {
                this.getParentFragment().getFragmentManager().popBackStack();
            } else {
                futureFragment.onTasksReady();
            }
        }

        if (overdueFragment != null && overdueFragment.isAdded()) {
            if (headerItem.getOverdueCount() == 0) {
                this.getParentFragment().getFragmentManager().popBackStack();
            } else {
                overdueFragment.markLoaded();
            }
        }

        // A header holding only history switches the main list to its history filter; otherwise
        // all tasks are shown.
        if (!headerItem.isHistoryOnly()) {
            adapter.setFilterAll();
        } else {
            adapter.setFilterHistory();
        }
        refreshViews();
    }

    public void showError() {
        if (componentHost != null && componentHost.get() != null) {
            // The error handler is given a null exception, so it cannot depend on failure details.
            componentHost.get().handleWebServiceError((WebServiceFailedException) null);
        }

        // Each view is null-checked because an error may arrive before onViewCreated or after the
        // view is destroyed.
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        if (reloadButton != null) {
            showReloadButton();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerContainer != null) {
            recyclerContainer.setVisibility(View.GONE);
        }
    }

    private void refreshViews() {
        // Check if the Todo fragment is still visible on the screen
        if (host.getFragmentManager() != null) {
            List<Fragment> backStack = host.getFragmentManager().getFragments();
            if (backStack.indexOf(host) == backStack.size() - 1) {
                this.getActivity().setTitle(TodoHelper.getToDoTitle(this.getContext()));
            }
        }
        // All states are hidden first, then either the empty view or the list container is shown;
        // the reload button is disabled until showReloadButton enables it again.
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        reloadButton.setVisibility(View.GONE);
        reloadButton.setEnabled(false);
        recyclerContainer.setVisibility(View.GONE);
        overdueContainer.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // Only the main adapter's loading state decides which view shows; the future and overdue
        // adapters are refreshed alongside it.
        if (adapter.isLoading()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
            futureAdapter.notifyDataSetChanged();
            overdueAdapter.notifyDataSetChanged();
            recyclerContainer.setVisibility(View.VISIBLE);
        }

        if (getActivity() != null) {
            // Rebuilding the menu re-runs onCreateOptionsMenu, so the filter item follows
            // hasLoaded.
            getActivity().invalidateOptionsMenu();
        }
        // Refreshes and scrolls the main list and sets the logging tag again, then lets the host
        // update its edit state.
        onDataChanged();
        host.updateEditState();
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        // When the adapter is still loading, the empty view gives way to the loading view;
        // otherwise the list container is hidden beneath it.
        if (adapter.isLoading()) {
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerContainer.setVisibility(View.GONE);
        }
    }

    public void hideAll() {
        // With hasLoaded cleared, the refreshIfLoaded call at the end does nothing; open
        // sub-screens also switch to their loading state.
        hasLoaded = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (recyclerContainer != null) {
            recyclerContainer.setVisibility(View.GONE);
        }
        if (futureFragment != null) {
            futureFragment.showLoading();
        }
        if (overdueFragment != null) {
            overdueFragment.markLoading();
        }
        refreshIfLoaded();
    }

    public void onFilterUpdated(String key, String date) {
        adapter.openTaskByKeyAndDate(key, date);
    }

    public void onRetryResult(Boolean retry) {
        // A true result opens the overdue screen; false does nothing.
        if (retry) {
            moveToOverdue();
        }
    }

    @Override
    public void onFinishedChanged(boolean isFiltered) {
        setFiltered(isFiltered);
    }

    @Override
    public boolean isFinished() {
        // The completed flag lives on the host, so the popup checkbox and setFiltered both read
        // the same value.
        return host.isShowCompleted();
    }

    @Override
    public void onManageReminders() {
        host.openEditor();
    }

    @Override
    public void onCreateTask() {
        host.openNewTask();
    }

    public void onReloadClicked(View v) {
        if (v.getId() == R.id.wp_todo_reload_button) {
            // The button stays disabled until the next refreshViews or showError; the host then
            // resets its data and reloads data and tasks in that order.
            reloadButton.setEnabled(false);
            host.resetData();
            host.refreshData();
            host.refreshTasks();
        }
    }

    @Override
    public void onDismissed() {
        // Clearing the flag lets showFilterPopup open a popup again.
        host.setFilterPopupShown(false);
    }

    public void setFilterVisible(boolean visible) {
        // Before the menu exists there is no item, so the call does nothing.
        if (filterMenuItem != null) {
            filterMenuItem.setVisible(visible);
        }
    }

    @Override
    public void onDataChanged() {
        if (adapter != null) {
            adapter.refreshAndScroll();
        }
        // The tag is set even when the adapter is null, so the next layout still reports visible
        // tasks.
        recyclerContainer.setTag(ViewState.LOG_TASK);
    }

    public boolean isFilterEnabled() {
        if (adapter == null) {
            return false;
        }
        return adapter.isEmpty();
    }

    public int getAdapterCount() {
        if (adapter != null) {
            return adapter.getHeaderCount();
        }
        // With no adapter, as after detach, the count is 0.
        return 0;
    }

    @Override
    public void moveToFuture() {
        // The host is hidden from accessibility while the sub-screen covers it.
        host.setAccessibilityVisible(false);
        // A new fragment is built on each call and handed its adapter before being added, so the
        // adapter is in place when it attaches; it goes into the parent's manager with a back
        // stack entry, so Back returns here.
        futureFragment = FutureTasksFragment.newInstance(getPatientContext());
        futureFragment.setAdapter(futureAdapter);
        getParentFragment().getFragmentManager()
                .beginTransaction()
                .add(R.id.wp_component_frame, futureFragment, "ToDo.tasks.ToDoFutureTaskFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void moveToOverdue() {
        host.setAccessibilityVisible(false);
        // The overdue fragment receives its adapter before the transaction so its onAttach can
        // bind it; its onStop restores the host's accessibility.
        overdueFragment = TodoOverdueTaskFragment.newInstance(getPatientContext());
        overdueFragment.setAdapter(overdueAdapter);
        getParentFragment().getFragmentManager()
                .beginTransaction()
                .add(R.id.wp_component_frame, overdueFragment, "ToDo.tasks.ToDoOverdueTaskFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public int getOverdueCount() {
        return overdueAdapter.getUpcomingCount();
    }

    @Override
    public int getFutureCount() {
        return futureAdapter.getCompletedCount();
    }

    @Override
    public void setAccessibilityVisible(boolean value) {
        host.setAccessibilityVisible(value);
    }

    public void setAnimationsVisible(boolean visible) {
        // Without a view the GIF fields may be missing or released, so the call is ignored.
        if (!viewCreated) {
            return;
        }

        if (visible) {
            // Each feature animation is shown and, when its id is non-zero, played with -1 as the
            // repeat argument; hiding only sets the views to GONE.
            footerFeatureAnimation.setVisibility(View.VISIBLE);
            if (TimeOfDayStyle.getFooterFeatureAnimation(TimeOfDayStyle.getTimeOfDay()) != 0) {
                footerFeatureAnimation.playGif(TimeOfDayStyle.getFooterFeatureAnimation(TimeOfDayStyle.getTimeOfDay()), -1);
            }

            headerFeatureAnimation.setVisibility(View.VISIBLE);
            if (TimeOfDayStyle.getHeaderFeatureAnimation(TimeOfDayStyle.getTimeOfDay()) != 0) {
                headerFeatureAnimation.playGif(TimeOfDayStyle.getHeaderFeatureAnimation(TimeOfDayStyle.getTimeOfDay()), -1);
            }
        } else {
            footerFeatureAnimation.setVisibility(View.GONE);
            headerFeatureAnimation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the logging tag again so the layout after the change reports the visible tasks.
        recyclerContainer.setTag(ViewState.LOG_TASK);
    }
}
