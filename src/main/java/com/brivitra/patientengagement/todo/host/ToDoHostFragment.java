/*
 * Hosts the to-do feature as a tabbed screen of tasks, changes and optional progress, backed by
 * retained child fragments that load the data. onCreate creates or reattaches those children with
 * commitNow, so that onCreateView can lay out the containers and bottom navigation and at once
 * push the data fragment's current summary. Loaded summaries reach the screen through
 * setPendingData, which defers applyPendingState until onResume whenever the fragment's state has
 * been saved. The host also forwards data and callbacks between the children, reloads after
 * drill-down screens return, and raises a one-time timezone-mismatch dialog or toast.
 */
package com.brivitra.patientengagement.todo.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.changes.ChangesFragment;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ContextCache;
import com.brivitra.patientengagement.todo.models.TodoEnums;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;
import com.brivitra.patientengagement.todo.notificationsettings.ManageReminderHostFragment;
import com.brivitra.patientengagement.todo.notificationsettings.ManageScheduleHostFragment;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;
import com.brivitra.patientengagement.todo.progress.ProgressFragment;
import com.brivitra.patientengagement.todo.shared.BottomNavigationView;
import com.brivitra.patientengagement.todo.shared.IntValueCallback;
import com.brivitra.patientengagement.todo.taskdetails.TaskDetailsFragment;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ToDoHostFragment extends Fragment implements ChangesFragment.ChangesHost, ProgressDataFragment.TaskCountSource, ProgressDataFragment.ProgressDataListener, ProgressFragment.ProgressDataProvider, TaskHostListener, ToDoTasksFragment.TasksResultListener, ToDoTasksFragment.ToDoHostCallbacks, IntValueCallback {
    /**
     * Bundle keys: the tab and deep-link keys live in the arguments built by newInstance, while
     * the timezone and banner keys hold one-shot flags in saved instance state.
     */
    private static String TODO_TAB_KEY = "ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey";
    private static String HAS_CHECKED_TIMEZONE_KEY = "ToDo.tasks.ToDoComponentHostFragment.HasCheckedTimeZoneFlag";
    private static String HAS_DISPLAYED_ADMISSION_BANNER_KEY = "ToDo.tasks.ToDoComponentHostFragment.HasDisplayedAdmisisonBAnner";
    private static String DEEP_LINK_TASK_ID_KEY = "ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskID";
    private static String DEEP_LINK_TASK_INSTANT_KEY = "ToDo.tasks.ToDoComponentHostFragment.deepLinkTaskInstant";
    private static String DEEP_LINK_OVERDUE_KEY = "ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue";

    /**
     * UNKNOWN means no tab has been picked yet; onCreateView then reads the tab from the
     * arguments, so a tab set by accept survives a view rebuild.
     */
    private Tab currentTab = Tab.UNKNOWN;

    /**
     * Each value is the integer id that BottomNavigationView items carry and that accept receives.
     */
    public enum Tab {
        UNKNOWN(0), TODO_ACTIVITY(1), TODO_CHANGES_ACTIVITY(2), TODO_PROGRESS_ACTIVITY(3);

        private final int value;
        public int getValue() {return value;}
        Tab(int value) {
            this.value = value;
        }
        /**
         * Linear lookup by id; an id with no matching constant, such as 7, yields UNKNOWN, which
         * onCreateView and accept treat as no tab.
         */
        public static Tab fromInt(int value) {
            for (Tab type : Tab.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Uses empty deep-link strings and a false overdue flag, so applyPendingState takes the
     * overdue branch and passes false to onRetryResult.
     */
    public static Fragment newInstance(PatientContext patientContext, Tab initialTab) {
        return newInstance(patientContext, initialTab, "", "", false);
    }

    /**
     * Opens on the tasks tab with the overdue flag set to true, so the first applied summary calls
     * onRetryResult(true).
     */
    public static Fragment newInstance(PatientContext patientContext)
    {
        return newInstance(patientContext, Tab.TODO_ACTIVITY, "", "", true);
    }

    /**
     * All five values go into the arguments, so they outlive fragment re-creation; deepLinkOverdue
     * is a Boolean and is unboxed by putBoolean.
     */
    public static Fragment newInstance(PatientContext patientContext, Tab initialTab, String deepLinkTaskID, String deepLinkTaskInstant, Boolean deepLinkOverdue)
    {
        Fragment fragment = new ToDoHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putInt(TODO_TAB_KEY, initialTab.value);
        args.putString(DEEP_LINK_TASK_ID_KEY, deepLinkTaskID);
        args.putString(DEEP_LINK_TASK_INSTANT_KEY, deepLinkTaskInstant);
        args.putBoolean(DEEP_LINK_OVERDUE_KEY, deepLinkOverdue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the context key is absent, which is why many
     * callers check it first.
     */
    private PatientContext getPatientContext()
    {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    private BottomNavigationView bottomNavigation;
    private FrameLayout taskContainer;
    private FrameLayout changesContainer;
    private FrameLayout progressContainer;

    /**
     * Child fragments found or created by tag in setUpChildFragments; changeFragment,
     * progressFragment and progressDataFragment stay null unless assigned tasks are enabled.
     */
    private ToDoTasksFragment dataFragment;
    private TodoTaskFragment taskFragment;
    private ChangesFragment changeFragment;
    private ProgressFragment progressFragment;
    private ProgressDataFragment progressDataFragment;
    /**
     * Weak references, so the host activity and the banner dialog are not kept alive by this
     * fragment.
     */
    private WeakReference<IComponentHost> componentHostRef;
    private WeakReference<AlertDialog> alertDialogRef;

    /**
     * Feature flags read from the organization in onCreate; progressEnabled decides whether the
     * progress container and tab exist at all.
     */
    private boolean timezoneCustomizationEnabled = false;
    /**
     * One-shot flags restored from saved state so that the timezone alert and admission banner
     * appear at most once across re-creation.
     */
    private boolean timezoneAlertShown = false;
    private boolean admissionBannerShown = false;
    private boolean progressEnabled = false;
    /**
     * Set once a deep link has been applied, so later summary updates do not apply it again.
     */
    private boolean deepLinkHandled = false;

    /**
     * Summary and timezone waiting to be shown; pendingStateUpdate is true only while they were
     * stored after state was saved and must be applied in onResume.
     */
    private boolean pendingStateUpdate = false;
    private HeaderItem pendingData = null;
    private TimeZonePreferences pendingTimezone = null;

    /**
     * True only when the patient implements IPEToDoPatient and reports care-companion enrollment;
     * other patient types give false.
     */
    private boolean hasCareCompanion()
    {
        IPEPatient patient = getPatientContext().getPatient();
        if (patient instanceof IPEToDoPatient) {
            return ((IPEToDoPatient) patient).isCareCompanionEnrolled();
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IComponentHost because openEditor and openNewTask navigate
        // through it.
        if(!(context instanceof IComponentHost))
        {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
        componentHostRef = new WeakReference<IComponentHost>((IComponentHost) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_fragment, container, false);

        // Only an unset tab is read from the arguments; a missing tab key leaves it UNKNOWN, and
        // the switch below then falls to the tasks tab.
        if (currentTab == Tab.UNKNOWN) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(TODO_TAB_KEY)) {
                currentTab = Tab.fromInt(args.getInt(TODO_TAB_KEY, Tab.TODO_ACTIVITY.value));
            }
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(HAS_CHECKED_TIMEZONE_KEY))
        {
            timezoneAlertShown = savedInstanceState.getBoolean(HAS_CHECKED_TIMEZONE_KEY, false);
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(HAS_DISPLAYED_ADMISSION_BANNER_KEY))
        {
            admissionBannerShown = savedInstanceState.getBoolean(HAS_DISPLAYED_ADMISSION_BANNER_KEY, false);
        }

        this.bottomNavigation = view.findViewById(R.id.wp_bottom_navigation);

        // Theme colors apply only when context, organization and theme are all present; otherwise
        // the layout defaults remain.
        if(getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null)
        {
            this.bottomNavigation.setTintColor(getPatientContext().getOrganization().getTheme().getTintColor());
            view.findViewById(R.id.wp_main).setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }

        taskContainer = view.findViewById(R.id.wp_todo_fragment);
        changesContainer = view.findViewById(R.id.wp_todo_changes_fragment);
        // progressContainer is looked up only with progress enabled, so every later use is guarded
        // by progressEnabled or a null check.
        if (progressEnabled) {
            progressContainer = view.findViewById(R.id.wp_todo_progress_fragment);
        }

        // Shows exactly one container; the other containers are INVISIBLE rather than GONE.
        switch (currentTab) {
            case TODO_ACTIVITY:
                taskContainer.setVisibility(View.VISIBLE);
                if (progressEnabled) {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
                changesContainer.setVisibility(View.INVISIBLE);
                break;
            case TODO_CHANGES_ACTIVITY:
                if (progressEnabled) {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
                taskContainer.setVisibility(View.INVISIBLE);
                changesContainer.setVisibility(View.VISIBLE);
                break;
            // With progress disabled there is no break here, so the progress tab falls through to
            // the default case and the tasks tab is shown instead.
            case TODO_PROGRESS_ACTIVITY:
                if (progressEnabled) {
                    changesContainer.setVisibility(View.INVISIBLE);
                    taskContainer.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);
                    break;
                }
            default:
                taskContainer.setVisibility(View.VISIBLE);
                if (progressEnabled) {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
                changesContainer.setVisibility(View.INVISIBLE);
                // Normalizes UNKNOWN or an unavailable progress tab to the tasks tab so that the
                // selected navigation item matches the visible container.
                currentTab = Tab.TODO_ACTIVITY;
                break;
        }

        // Tab order is tasks, then progress when enabled, then changes; each item carries its Tab
        // value as its id for accept and setItemCount.
        List<BottomNavigationView.NavigationItem> items = new ArrayList<>();
        items.add(new BottomNavigationView.NavigationItem(Tab.TODO_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_general_task), getString(R.string.wp_todo_tasks_title), 0));

        if (progressEnabled) {
            items.add(new BottomNavigationView.NavigationItem(Tab.TODO_PROGRESS_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_progress_tab_bar), getString(R.string.wp_todo_progress_title), 0));
        }

        items.add(new BottomNavigationView.NavigationItem(Tab.TODO_CHANGES_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_changes_tab_bar), getString(R.string.wp_todo_changes_title), 0));

        bottomNavigation.setItems(items, currentTab.getValue());

        // The receiver refreshes the badge counts whenever the patient-alert broadcast arrives;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        refreshBadges();
        bottomNavigation.setListener(this);

        showBannerIfNeeded(view.findViewById(R.id.wp_todo_container));

        // Relies on dataFragment having been committed in onCreate; pushing its cached summary
        // lets a rebuilt view show existing data before any new load finishes.
        setPendingData(dataFragment.getSummary(), dataFragment.getSummaryDetails());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags are read before setUpChildFragments, which needs progressEnabled to decide
        // whether to add the progress fragments.
        if(getPatientContext() != null && getPatientContext().getOrganization() != null) {
            progressEnabled = getPatientContext().getOrganization().supportsFeature(SupportedFeature.TO_DO_PROGRESS);
            timezoneCustomizationEnabled = getPatientContext().getOrganization().supportsFeature(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
        }
        setUpChildFragments();
    }

    /**
     * Runs in onCreate; commitNow makes the children available at once, so onCreateView can call
     * dataFragment without waiting.
     */
    private void setUpChildFragments()
    {
        FragmentManager parentFragmentManager = getFragmentManager();
        if(parentFragmentManager != null)
        {
            // Removes two tagged fragments from the parent manager and executes that at once, so
            // they are gone before this fragment's children are set up.
            FragmentTransaction parentTransaction = parentFragmentManager.beginTransaction();
            Fragment futureFragment = parentFragmentManager.findFragmentByTag("ToDo.tasks.ToDoFutureTaskFragment");
            if(futureFragment != null) {
                parentTransaction.remove(futureFragment);
            }
            Fragment overdueFragment = parentFragmentManager.findFragmentByTag("ToDo.tasks.ToDoOverdueTaskFragment");
            if(overdueFragment != null) {
                parentTransaction.remove(overdueFragment);
            }
            if(!parentTransaction.isEmpty()) {
                parentTransaction.commit();
                parentFragmentManager.executePendingTransactions();
            }
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Each child is reused when the child manager already holds its tag, as after re-creation;
        // only a child that is not added yet is added, so no duplicate is created.
        dataFragment = (ToDoTasksFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoDataFragment");
        if(dataFragment == null) {
            dataFragment = ToDoTasksFragment.newInstance(getPatientContext());
        }
        if(!dataFragment.isAdded()) {
            // Added without a container, so the data fragment has no view and only loads and keeps
            // the task data.
            transaction.add(dataFragment, "ToDo.tasks.ToDoDataFragment");
        }

        taskFragment = (TodoTaskFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoTaskFragment");
        if(taskFragment == null) {
            taskFragment = TodoTaskFragment.newInstance(getPatientContext());
        }
        if(!taskFragment.isAdded()) {
            transaction.add(R.id.wp_todo_fragment, taskFragment, "ToDo.tasks.ToDoTaskFragment");
        }

        // The changes and progress children exist only when assigned tasks are enabled; otherwise
        // their fields stay null, and onLoaded, onFailed and the progress delegations depend on
        // them.
        if (TodoHelper.isAssignedTasksEnabled(getPatientContext())) {
            changeFragment = (ChangesFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoChangeFragment");
            if(changeFragment == null) {
                changeFragment = ChangesFragment.newInstance(getPatientContext());
            }
            if(!changeFragment.isAdded()) {
                transaction.add(R.id.wp_todo_changes_fragment, changeFragment, "ToDo.tasks.ToDoChangeFragment");
            }

            if(getPatientContext() != null && getPatientContext().getOrganization() != null) {
                progressEnabled = getPatientContext().getOrganization().supportsFeature(SupportedFeature.TO_DO_PROGRESS);
            }
            if (progressEnabled) {
                progressDataFragment = (ProgressDataFragment) fragmentManager.findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                if(progressDataFragment == null) {
                    progressDataFragment = ProgressDataFragment.newInstance(getPatientContext());
                }
                if(!progressDataFragment.isAdded()) {
                    transaction.add(progressDataFragment, "ToDo.progress.ToDoProgressDataFragment");
                }

                progressFragment = (ProgressFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoProgressFragment");
                if(progressFragment == null) {
                    progressFragment = ProgressFragment.newInstance(getPatientContext());
                }
                if(!progressFragment.isAdded()) {
                    transaction.add(R.id.wp_todo_progress_fragment, progressFragment, "ToDo.tasks.ToDoProgressFragment");
                }
            }
        }

        // commitNow is skipped for an empty transaction, as when every child was already added.
        if(!transaction.isEmpty()) {
            transaction.commitNow();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the two one-shot flags are saved; the tab and deep-link data come back from the
        // arguments.
        outState.putBoolean(HAS_CHECKED_TIMEZONE_KEY, timezoneAlertShown);
        outState.putBoolean(HAS_DISPLAYED_ADMISSION_BANNER_KEY, admissionBannerShown);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertReceiver);
    }

    /**
     * Shows at most one banner: an active patient gets the first message and takes precedence over
     * a proxy patient, who gets the admission message.
     */
    private void showBannerIfNeeded(View rootView) {

        if(rootView == null)
        {
            return;
        }

        // Special case for admission setup
        if(getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isActive()) {
            showBanner(getContext().getString(R.string.wp_todo_ed_banner));
        } else if(getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isProxy()){
            showBanner(getContext().getString(R.string.wp_todo_admission_banner));
        }
    }

    /**
     * The flag guard keeps the banner to one showing per fragment lifetime, saved state included;
     * the dialog is kept weakly so onLoadError can dismiss it.
     */
    private void showBanner(String message) {
        if (admissionBannerShown) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        alertDialogRef = new WeakReference<AlertDialog>(builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .show());
        admissionBannerShown = true;
    }

    @Override
    public void onTaskHostResult(TodoEnums.TaskHostType hostType, TodoEnums.ResultCode resultCode, Intent data) {
        getActivity().setTitle(TodoHelper.getToDoTitle(getContext()));
        boolean didChange = true;
        setAccessibilityVisible(true);

        if(taskFragment == null) {
            return;
        }

        switch (hostType) {
            case MEDS_BUCKET_TASK_HOST:
                MedsBucketTask medsGroup = null;
                // A meds-bucket result is merged into the existing summary and redrawn without a
                // reload, which is why didChange ends false for this case.
                if (resultCode == TodoEnums.ResultCode.OK && (medsGroup = TaskIntentParser.getTaskFromIntent(data)) != null) {
                    if(dataFragment != null && dataFragment.getSummary() != null) {
                        dataFragment.getSummary().addMedsGroupTask(medsGroup);
                        taskFragment.onTasksLoaded(dataFragment.getSummary());
                    }
                }
                didChange = false;
                break;
            // These three hosts reload only on an OK result; hideAll clears the list while the
            // reload runs.
            case PATIENT_CREATED_TASK:
            case MANAGE_REMINDER_HOST:
            case MANAGE_REMINDER_SCHEDULE_HOST:
                if(resultCode == TodoEnums.ResultCode.OK) {
                    if(dataFragment != null) {
                        dataFragment.reload();
                        taskFragment.hideAll();
                    }
                } else {
                    didChange = false;
                }
                break;
            default:
                didChange = false;
                break;
        }
        if(didChange) {
            TodoHelper.initMyChartComponent(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity().setTitle(TodoHelper.getToDoTitle(getContext()));
        boolean didChange = true;
        if(taskFragment == null) {
            return;
        }

        switch (requestCode) {
            case 1:
                if(resultCode == Activity.RESULT_OK && dataFragment != null) {
                    dataFragment.reload();
                    taskFragment.hideAll();
                } else {
                    didChange = false;
                }
                break;
            case 2:
                if(resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    dataFragment.reload();
                    taskFragment.hideAll();
                } else {
                    didChange = false;
                }
                break;
            case 3:
                if(resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    dataFragment.reload();
                    taskFragment.hideAll();
                } else {
                    didChange = false;
                }
                break;
            case 1001:
            case 1002:
                if(resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    dataFragment.reload();
                    taskFragment.hideAll();
                } else {
                    didChange = false;
                }
                break;
            case 1003:
                if(resultCode != Activity.RESULT_CANCELED && dataFragment != null) {
                    // Waits 2000 ms before reloading tasks and changes, and re-initializes the
                    // component inside the delayed task, so didChange is set false for this case.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dataFragment.reload();
                            dataFragment.reloadChanges();
                            TodoHelper.initMyChartComponent(getContext());
                        }
                    }, 2000);
                    taskFragment.hideAll();
                }
                didChange = false;
                break;
            case 1004:
                if(dataFragment != null) {
                    dataFragment.reload();
                    dataFragment.reloadChanges();
                    taskFragment.hideAll();
                } else {
                    didChange = false;
                }
                break;
            default:
                didChange = false;
                break;
        }
        if(didChange) {
            TodoHelper.initMyChartComponent(getContext());
        }
    }

    // Changes
    @Override
    public ToDoChangesResponse getChanges() {
        return dataFragment.getTaskResult();
    }

    @Override
    public void onDetailsRequested(String changeDate, String changeId) {
        dataFragment.markChangeViewed(changeDate, changeId);
    }

    /**
     * Progress callbacks pass straight to progressDataFragment, which exists only when progress is
     * enabled, so the progress fragment is their caller.
     */
    @Override
    public TaskProgressResponse getProgressData(ProgressFragment.DateRange dateRange) {
        return progressDataFragment.getProgressData(dateRange);
    }

    @Override
    public String takeError(ProgressFragment.DateRange dateRange) {
        return progressDataFragment.takeError(dateRange);
    }

    @Override
    public void refreshData() {
        if (progressDataFragment != null) {
            progressDataFragment.loadData();
        }
    }

    @Override
    public boolean isDataReady() {
        return progressDataFragment.isDataLoaded();
    }

    @Override
    public int getTaskCount(Task.TaskType type) {
        return progressDataFragment.getTaskCount(type);
    }

    @Override
    public void accept(int tabId) { // handled updating of views for each tab
        final Tab tab = Tab.fromInt(tabId);
        if(currentTab == tab) {
            return;
        }
        if(currentTab == Tab.TODO_ACTIVITY) {
            animateViewFade(R.anim.wp_2do_fade_out, taskContainer, View.INVISIBLE);
        } else if(currentTab == Tab.TODO_CHANGES_ACTIVITY) {
            animateViewFade(R.anim.wp_2do_fade_out, changesContainer, View.INVISIBLE);
        } else if(currentTab == Tab.TODO_PROGRESS_ACTIVITY) {
            animateViewFade(R.anim.wp_2do_fade_out, progressContainer, View.INVISIBLE);
            // Progress error toasts are on only while the progress tab is visible, so hidden loads
            // show no toasts.
            progressFragment.setShowErrorToasts(false);
        }

        if(tab == Tab.TODO_ACTIVITY) {
            // Visibility is set before the fade-in starts because an INVISIBLE view would not show
            // the animation.
            taskContainer.setVisibility(View.VISIBLE);
            animateViewFade(R.anim.wp_2do_fade_in, taskContainer, View.VISIBLE);
        } else if(tab == Tab.TODO_CHANGES_ACTIVITY) {
            changesContainer.setVisibility(View.VISIBLE);
            animateViewFade(R.anim.wp_2do_fade_in, changesContainer, View.VISIBLE);
        } else if(tab == Tab.TODO_PROGRESS_ACTIVITY) {
            progressContainer.setVisibility(View.VISIBLE);
            progressFragment.setShowErrorToasts(true);
            progressFragment.onResume();
            animateViewFade(R.anim.wp_2do_fade_in, progressContainer, View.VISIBLE);
        }

        currentTab = tab;
        // The task filter shows only on the tasks tab.
        taskFragment.setFilterVisible(currentTab == Tab.TODO_ACTIVITY);
    }

    /**
     * The final visibility is applied only in onAnimationEnd, so a fading-out view stays visible
     * until its animation completes.
     */
    private void animateViewFade(int animation, final View view, final int visibility) {

        final Animation animLoading = AnimationUtils.loadAnimation(getContext(), animation);
        animLoading.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibility);
            }
        });
        // Clears any running animation on the view before starting the new fade.
        view.clearAnimation();
        view.startAnimation(animLoading);
    }

    @Override
    public void onLoaded(ToDoChangesResponse response) {
        changeFragment.onLoaded(response);
        updateEditState();

    }

    /**
     * Task animations run only with the filter enabled, a changes fragment present and no recent
     * changes; without a task fragment nothing happens.
     */
    public void updateEditState()
    {
        if(taskFragment != null) {
            taskFragment.setAnimationsVisible(taskFragment.isFilterEnabled() == true && changeFragment != null && !changeFragment.getHasRecentChanges());
        }
    }

    @Override
    public void onFailed(WebServiceFailedException error) {
        changeFragment.onFailed(error);
    }

    @Override
    public void onSummaryUpdated(HeaderItem summary, TimeZonePreferences notificationTimeZone) {
        setPendingData(summary, notificationTimeZone);
    }

    @Override
    public void onDataChanged() {
        refreshBadges();
    }

    /**
     * Reloads through the data fragment; results arrive later through onSummaryUpdated.
     */
    public void refreshTasks() {
        if(dataFragment != null) {
            dataFragment.reload();
        }
    }

    /**
     * Field initializer, so the same receiver instance is registered in onCreateView and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadges();
        }
    };

    /**
     * Progress load outcomes pass to the progress fragment, which redraws the date range involved.
     */
    @Override
    public void onDataLoaded(boolean isDataComplete, ProgressFragment.DateRange dateRange) {
        progressFragment.onDataLoaded(isDataComplete, dateRange);
    }

    @Override
    public void onDataError(boolean isDataComplete, ProgressFragment.DateRange dateRange) {
        progressFragment.onDataError(isDataComplete, dateRange);
    }

    @Override
    public Hashtable<Task.TaskType, Integer> getTaskCounts() {
        return dataFragment.getSummaryCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies an update that setPendingData deferred while state was saved, then refreshes
        // badges unless a task load is still running.
        if (pendingStateUpdate) {
            applyPendingState();
        }
        if(!dataFragment.isTaskLoadRunning()) {
            onDataChanged();
        }
    }

    /**
     * Clears the pending flag first; the stored summary and timezone are released at the end
     * whichever branch ran.
     */
    private void applyPendingState()
    {
        pendingStateUpdate = false;
        if(pendingData != null) {
            // The bottom navigation and the timezone check need assigned tasks enabled, a pinned
            // summary or care-companion enrollment, and a navigation view; otherwise visibility is
            // left unchanged.
            if (TodoHelper.isAssignedTasksEnabled(getPatientContext()) && (pendingData.isPinned() || hasCareCompanion()) && bottomNavigation != null) {
                bottomNavigation.setVisibility(View.VISIBLE);
                checkTimezoneChange(pendingTimezone);
            }
            if(taskFragment != null && taskFragment.isAdded()) {
                taskFragment.onTasksLoaded(pendingData);

                // A deep link to a task needs both the task id and the instant to be non-empty;
                // with newInstance's empty strings this branch is skipped.
                if(getArguments() != null && getArguments().containsKey(DEEP_LINK_TASK_ID_KEY)
                        && !StringUtils.isNullOrEmpty(getArguments().getString(DEEP_LINK_TASK_ID_KEY))
                        && getArguments().containsKey(DEEP_LINK_TASK_INSTANT_KEY)
                        && !StringUtils.isNullOrEmpty(getArguments().getString(DEEP_LINK_TASK_INSTANT_KEY))) {

                    if(!deepLinkHandled) {
                        taskFragment.onFilterUpdated(getArguments().getString(DEEP_LINK_TASK_ID_KEY), getArguments().getString(DEEP_LINK_TASK_INSTANT_KEY));
                        deepLinkHandled = true;
                    }
                } else if(getArguments() != null && getArguments().containsKey(DEEP_LINK_OVERDUE_KEY)) {
                    if (!deepLinkHandled) {
                        taskFragment.onRetryResult(getArguments().getBoolean(DEEP_LINK_OVERDUE_KEY));
                        deepLinkHandled = true;
                    }
                }
            }
        } else {
            // A null summary hides the bottom navigation entirely.
            if(bottomNavigation != null) {
                bottomNavigation.setVisibility(View.GONE);
            }
        }
        pendingData = null;
        pendingTimezone = null;
    }

    /**
     * Applies the update at once unless the fragment state is saved, as when stopped; then
     * applying the view and dialog changes waits for onResume.
     */
    private void setPendingData(HeaderItem summary, TimeZonePreferences notificationTimeZone)
    {
        pendingData = summary;
        pendingTimezone = notificationTimeZone;
        if (isStateSaved()) {
            pendingStateUpdate = true;
        } else {
            pendingStateUpdate = false;
            applyPendingState();
        }
    }

    @Override
    public void onLoadError() {
        taskFragment.showError();
        if(!TodoHelper.isAssignedTasksEnabled(getPatientContext())) {
            if(alertDialogRef != null && alertDialogRef.get() != null && alertDialogRef.get().isShowing()) {
                alertDialogRef.get().dismiss();
            }
            getActivity().finish();
        }
    }

    /**
     * Runs at most once per fragment lifetime while the feature is on; finding no device match
     * returns before setting the flag, so the next summary tries again.
     */
    private void checkTimezoneChange(TimeZonePreferences timezone) {

        if(!timezoneCustomizationEnabled || timezoneAlertShown) {
            return;
        }

        final TimeZoneInfo deviceTimezone = findTimezone(timezone.getAvailableTimeZones());
        final TimeZoneInfo serverTimezone = timezone.getNotificationTimeZone();

        if (deviceTimezone == null) {
            return;
        }

        // Compares current offsets only, so two zones with different names but the same offset
        // cause no alert.
        if (timezone.isAlertWhenTimeZoneDiffers() && deviceTimezone.getCurrentOffset() != serverTimezone.getCurrentOffset()) {

            // With notifications ready and personalization allowed a dialog offers the update;
            // otherwise a long toast names both zones, with the patient's nickname when the
            // patient was switched.
            if (isTimezoneReady() && TodoHelper.isAssignedTasksPersonalizeTimeAllowed(getPatientContext())) {
                if (!getPatientContext().isPatientSwitched()) {
                    showTimezoneDialog(String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff), deviceTimezone.getLongName()), deviceTimezone, serverTimezone, false);
                } else {
                    showTimezoneDialog(String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_subject), deviceTimezone.getLongName(), getPatientContext().getPatient().getNickname()), deviceTimezone, serverTimezone, true);
                }
            } else {
                if (!getPatientContext().isPatientSwitched()) {
                    ToastUtil.makeText(getContext(), String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_toast), deviceTimezone.getLongName(), serverTimezone.getLongName()),Toast.LENGTH_LONG).show();
                } else {
                    ToastUtil.makeText(getContext(), String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_toast_subject), deviceTimezone.getLongName(), getPatientContext().getPatient().getNickname(), serverTimezone.getLongName()),Toast.LENGTH_LONG).show();
                }
            }
        }
        // Marked shown even when the offsets match, so later summaries do not compare again.
        timezoneAlertShown = true;
    }

    /**
     * Picks the server option that best matches the device zone: an equal zone first, then the
     * same long name, then the same current offset; null or empty options, or no match, give null.
     */
    private TimeZoneInfo findTimezone(List<String> timezoneOptions) {
        if(timezoneOptions == null) {
            return null;
        }

        List<TimeZoneInfo> options = new ArrayList<>();
        for(String IANAtimeZone : timezoneOptions) {
            options.add(new TimeZoneInfo(IANAtimeZone));
        }

        TimeZoneInfo localTimezone = TodoHelper.getLocalTimeZoneInfo();

        // Trivial match
        for(TimeZoneInfo timeZone : options) {
            if(timeZone.equals(localTimezone)) {
                return timeZone;
            }
        }

        // Long name match
        for(TimeZoneInfo timeZone : options) {
            if(timeZone.getLongName().equals(localTimezone.getLongName())) {
                return timeZone;
            }
        }

        // offset match
        for(TimeZoneInfo timeZone : options) {
            if(timeZone.getCurrentOffset() == localTimezone.getCurrentOffset()) {
                return timeZone;
            }
        }

        return null;
    }

    private void showTimezoneDialog(String message, final TimeZoneInfo deviceTimezone, final TimeZoneInfo serverTimezone, boolean patientSwitched) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_todo_alert_timezone_diff_header);
        builder.setMessage(message);
        // The button labels name the zones: the positive one switches to the device zone and the
        // negative one keeps the server zone.
        final String btnText1 = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_update), deviceTimezone.getLongName());
        final String btnText2 = String.format(getContext().getString(R.string.wp_todo_alert_timezone_diff_dismiss), serverTimezone.getLongName());

        // Only when personalization is allowed does the dialog offer to update; the positive
        // button starts updateTimezone and the negative button just closes.
        if (TodoHelper.isAssignedTasksPersonalizeTimeAllowed(getPatientContext())) {
            builder.setNegativeButton(btnText2, null);
            builder.setPositiveButton(btnText1, (dialog, which) -> {
                        updateTimezone(deviceTimezone);
                    }
            );
            AlertDialog alertDialog = builder.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            // Focus starts on update for the patient's own account and on dismiss after a patient
            // switch.
            if (!patientSwitched) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            } else {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            }
            // Touching outside cannot close the dialog, so the user has to pick a button.
            alertDialog.setCanceledOnTouchOutside(false);
        } else {
            builder.setNegativeButton(R.string.wp_todo_alert_timezone_diff_dismiss, null);
            AlertDialog alertDialog = builder.show();
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            alertDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Shows loading, then sends the device zone's title to the server; every outcome reloads the
     * task list from the data fragment's summary and ends with a toast.
     */
    private void updateTimezone(final TimeZoneInfo deviceTimezone) {
        taskFragment.showLoading();
        if(getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoServiceProvider.getInstance().putNotificationTimeZoneSetting(getPatientContext(), deviceTimezone.getTitle())
                    .setOnCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                        @Override
                        public void onWebServiceComplete(SuccessResponse response) {
                            if (response.isSuccess()) {
                                // On success the data fragment updates its instances to the new
                                // zone before the list is redrawn, so the new times show.
                                dataFragment.applyInstanceUpdate(deviceTimezone);
                                dataFragment.onTimeZoneApplied();
                                taskFragment.onTasksLoaded(dataFragment.getSummary());
                                String message = String.format(getContext().getString(R.string.wp_todo_service_puttimezone_notification_succeed), deviceTimezone.getLongName());
                                ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            } else {
                                taskFragment.onTasksLoaded(dataFragment.getSummary());
                                ToastUtil.makeText(getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setOnErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            taskFragment.onTasksLoaded(dataFragment.getSummary());
                            ToastUtil.makeText(getContext(), R.string.wp_todo_service_puttimezone_failed, Toast.LENGTH_LONG).show();
                        }
                    })
                    .execute();
        }
    }

    /**
     * Returns the data fragment's show-completed flag; false when there is no data fragment.
     */
    public boolean isShowCompleted() {
        return dataFragment != null && dataFragment.isShowCompleted();
    }

    /**
     * Passes straight to the data fragment, which owns the flag; nothing happens without one.
     */
    public void setShowCompleted(boolean showCompleted) {
        if(dataFragment != null) {
            dataFragment.setShowCompleted(showCompleted);
        }
    }

    /**
     * Returns the data fragment's filter-popup-shown flag; false when there is no data fragment.
     */
    public boolean isFilterPopupShown() {
        return dataFragment != null && dataFragment.isFilterPopupShown();
    }

    public void setFilterPopupShown(boolean filterPopupShown) {
        if(dataFragment != null) {
            dataFragment.setFilterPopupShown(filterPopupShown);
        }
    }

    /**
     * When no load is running, the current summary is pushed through onSummaryUpdated again, so
     * the screen matches what is returned.
     */
    public HeaderItem getToDoData() {
        if(dataFragment != null && !dataFragment.isTaskLoadRunning()) {
            onSummaryUpdated(dataFragment.getSummary(), dataFragment.getSummaryDetails());
        }
        if(dataFragment != null) {
            return dataFragment.getSummary();
        }
        return null;
    }

    /**
     * False unless the summary is pinned or the patient has care companion, and false unless an
     * assigned-tasks flag is on; an inactive proxy patient then gets isPinned, and any other
     * patient gets true only on the tasks tab.
     */
    public boolean canNavigateBack() {
        boolean isPinned = dataFragment != null && dataFragment.getSummary() != null && dataFragment.getSummary().isPinned();
        if(!isPinned && !hasCareCompanion()) {
            return false;
        }
        if (!(TodoHelper.isAssignedTasksActionEnabled(getPatientContext()) || TodoHelper.isAssignedTasksEnabled(getPatientContext()) || TodoHelper.isAssignedTasksPersonalizeTimeAllowed(getPatientContext()))) {
            return false;
        }
        if (getPatientContext() != null && getPatientContext().getPatient() != null && getPatientContext().getPatient().isProxy() && !getPatientContext().getPatient().isActive()) {
            return isPinned;
        }
        return this.currentTab == Tab.TODO_ACTIVITY;
    }

    /**
     * Delegates to the data fragment, which marks the given instances viewed.
     */
    public void setTasks(List<TaskInstance> tasks) {
        dataFragment.markInstancesViewed(tasks);
    }

    public void openEditor() {
        if(componentHostRef != null && componentHostRef.get() != null) {
            // Both values go into ContextCache keyed by the patient's person id before navigating,
            // so the settings screen can read them.
            ContextCache.putValue("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", dataFragment.getSummary(), getPatientContext().getPatient().getPersonId());
            ContextCache.putValue("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", dataFragment.getSummaryDetails().getNotificationTimeZone(), getPatientContext().getPatient().getPersonId());
            // Hides this screen from accessibility while the settings screen is on top;
            // onTaskHostResult turns it back on.
            setAccessibilityVisible(false);
            Fragment scheduleHost;
            // Picks one of the two settings hosts by the notification-settings feature; this
            // fragment is set as its target.
            if (getPatientContext().getOrganization().supportsFeature(SupportedFeature.MYC3_NOTIFICATION_SETTINGS)) {
                scheduleHost = ManageReminderHostFragment.newInstance(getPatientContext());
            } else {
                scheduleHost = ManageScheduleHostFragment.newInstance(getPatientContext());
            }
            scheduleHost.setTargetFragment(this, 0);
            componentHostRef.get().navigateTo(scheduleHost, NavigationType.DRILLDOWN);
        }
    }

    public void openNewTask() {
        if(componentHostRef != null && componentHostRef.get() != null && getPatientContext() != null) {
            // Hides the task filter and opens task details for a new patient-created task with an
            // empty FrequencyInfo.
            taskFragment.setFilterVisible(false);
            Fragment detailsFragment = TaskDetailsFragment.newInstance(getPatientContext(), new PatientCreatedTask(new FrequencyInfo()));
            detailsFragment.setTargetFragment(this, 0);
            componentHostRef.get().navigateTo(detailsFragment, NavigationType.DRILLDOWN);
        }
    }

    /**
     * Counts fall back to 0 when a child is missing; only the tasks and changes tabs get badges.
     */
    private void refreshBadges() {
        int taskCount = taskFragment != null ? taskFragment.getAdapterCount() : 0;
        int changesCount = changeFragment != null ? changeFragment.countUnread() : 0;
        bottomNavigation.setItemCount(Tab.TODO_ACTIVITY.getValue(), taskCount);
        bottomNavigation.setItemCount(Tab.TODO_CHANGES_ACTIVITY.getValue(), changesCount);
    }

    /**
     * Turns this screen's containers and navigation on or off for accessibility as a group; views
     * that were never created are skipped.
     */
    public void setAccessibilityVisible(boolean visible) {
        if(visible) {
            if(taskContainer != null) {
                taskContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if(changesContainer != null) {
                changesContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if(progressContainer != null) {
                progressContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if(bottomNavigation != null) {
                bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        } else {
            if(taskContainer != null) {
                taskContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if(changesContainer != null) {
                changesContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if(progressContainer != null) {
                progressContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if(bottomNavigation != null) {
                bottomNavigation.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Records the change as viewed on the server; success re-initializes the component, and errors
     * are ignored.
     */
    public void saveChange(ToDoChange change) {
        if(getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoServiceProvider.getInstance().putViewedToDoChange(getPatientContext(), change.getChangeId(), change.getChangeDate())
                    .setOnCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                        @Override
                        public void onWebServiceComplete(SuccessResponse response) {
                            if(response.isSuccess()) {
                                TodoHelper.initMyChartComponent(getContext());
                            }
                        }
                    })
                    .setOnErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                        }
                    })
                    .execute();
        }
    }

    /**
     * True when there is no data fragment; otherwise the data fragment's isNotifOn result decides
     * whether checkTimezoneChange may offer the dialog.
     */
    public boolean isTimezoneReady() {
        if(dataFragment == null) {
            return true;
        } else {
            return dataFragment.isNotifOn();
        }
    }

    /**
     * Reloads only the changes, not the tasks.
     */
    public void resetData() {
        dataFragment.reloadChanges();
    }

}
