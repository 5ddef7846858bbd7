/*
 * Loads and holds the to-do data for a patient and reports to its parent fragment, which must
 * implement both callback interfaces. There are two independent load paths. requestTaskTypes
 * fetches the task data into dataResponse and builds a HeaderItem summary on a background
 * AsyncTask, while requestTaskChanges fetches the change list into taskResult. Each path ends in
 * notifyHost so the parent can redraw, and both run again when a companion notification broadcast
 * arrives. The fragment is retained across configuration changes, so cached data and view flags
 * outlive a recreated parent.
 */
package com.brivitra.patientengagement.todo.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskViewRecord;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.brivitra.patientengagement.todo.models.TodoEnums;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoDataResponse;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class ToDoTasksFragment extends Fragment {


    //Cache control vars
    private boolean showCompleted;
    /**
     * Copied from the task data response each time a summary load starts.
     */
    private boolean notifOn;
    private boolean filterPopupShown;

    //Task processing vars
    private ToDoChangesResponse taskResult;

    //Callback listeners
    public interface TasksResultListener {
        void onLoaded(ToDoChangesResponse taskResult);

        void onFailed(WebServiceFailedException e);
    }

    /**
     * Set in onAttach from the parent; unlike hostCallbacks it is not cleared on detach.
     */
    TasksResultListener resultListener;

    private ToDoDataResponse dataResponse;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its cached responses and running load, when the activity is
        // recreated, so onCreate and its requests are not repeated on rotation.
        setRetainInstance(true);
        requestTaskTypes();

        if (isTasksEnabled()) { // only get changes if the user has enabled tasks
            requestTaskChanges();
        }

        // Stays registered until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // Both interfaces are checked on the parent fragment, not the activity; a parent lacking
        // either one makes attach fail with an IllegalArgumentException.
        if (parent instanceof ToDoHostCallbacks) {
            hostCallbacks = (ToDoHostCallbacks) parent;
        } else {
            throw new IllegalArgumentException(parent.toString() + " must implement " + ToDoHostCallbacks.class.getName());
        }

        if (parent instanceof TasksResultListener) {
            resultListener = (TasksResultListener) parent;
        } else {
            throw new IllegalArgumentException(parent.toString() + " must implement " + TasksResultListener.class.getName());
        }
    }

    private void requestTaskTypes() {
        final PatientContext patientContext = getPatientContext();
        if (patientContext == null || patientContext.getPatient() == null) {
            return;
        }

        List<String> taskTypes = new ArrayList<>();

        // Appointment and health reminder types are requested only when the home page component
        // does not allow access; upcoming orders and assigned tasks depend only on their own
        // settings. E.g. with home page access allowed and every setting on, the list holds just
        // the upcoming-orders and tasks codes.
        if (ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class).getHomePageAccess(getPatientContext()) != ComponentAccessResult.ACCESS_ALLOWED) {
            if (TodoHelper.isAppointmentReviewEnabled(patientContext)) {
                taskTypes.add(Integer.toString(TodoEnums.TaskSourceType.APPOINTMENT.getIntegerValue()));
            }
            if (TodoHelper.isHealthRemindersEnabled(patientContext)) {
                taskTypes.add(Integer.toString(TodoEnums.TaskSourceType.HEALTHADVISORY.getIntegerValue()));
            }
        }

        if (TodoHelper.isUpcomingOrdersEnabled(patientContext)) {
            taskTypes.add(Integer.toString(TodoEnums.TaskSourceType.UPCOMINGORDERS.getIntegerValue()));
        }

        if (TodoHelper.isAssignedTasksEnabled(patientContext)) {
            taskTypes.add(Integer.toString(TodoEnums.TaskSourceType.TASKS.getIntegerValue()));
        }

        // The request is sent even when no type was added.
        ToDoServiceProvider.getInstance().getToDos(patientContext, taskTypes)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object resultObj) {
                        ToDoDataResponse result = (ToDoDataResponse) resultObj;
                        onTypesLoaded(result);
                    }

                    // Stores the response before starting the build, since retryTaskLoad and
                    // getSummaryDetails read it later.
                    public void onTypesLoaded(ToDoDataResponse result) {
                        ToDoTasksFragment.this.dataResponse = result;
                        ToDoTasksFragment.this.startTaskLoad(result);
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // The hosting activity gets the first chance to handle the error; the
                        // toast is shown only when it declines or is not a component host. Either
                        // way the parent hears onLoadError if it is still attached.
                        if (getContext() instanceof IComponentHost) {
                            IComponentHost frame = (IComponentHost) getContext();
                            if (!frame.handleWebServiceError(e)) {
                                TodoHelper.showServerErrorToast(getActivity());
                            }
                        } else {
                            TodoHelper.showServerErrorToast(getActivity());
                        }


                        if (hostCallbacks != null) {
                            hostCallbacks.onLoadError();
                        }
                    }
                })
                .execute();
    }


    private void requestTaskChanges() {
        final PatientContext patientContext = getPatientContext();
        if (patientContext == null || patientContext.getPatient() == null) {
            return;
        }

        ToDoServiceProvider.getInstance().getToDoChanges(patientContext, 5, 6)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object resultObj) {
                        ToDoChangesResponse result = (ToDoChangesResponse) resultObj;
                        onLoaded(result);
                    }

                    public void onLoaded(ToDoChangesResponse result) {

                        // Every change resolves its actions before the listener or the host sees
                        // the response.
                        for (ToDoChange change : result.getToDoChanges()) {
                            change.resolveActions();
                        }
                        taskResult = result;
                        if (resultListener != null) {
                            resultListener.onLoaded(result);
                        }
                        notifyHost();
                    }

                }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // An empty response replaces the result on failure, so getTaskResult is not null
                // after a failed load.
                taskResult = new ToDoChangesResponse();
                if(resultListener != null) {
                    resultListener.onFailed(e);
                }
                notifyHost();
            }
        }).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel stops onPostExecute from running, so a build still in progress delivers nothing
        // after destruction.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks stop once detached; every use of hostCallbacks checks for null first.
        hostCallbacks = null;
    }

    public ToDoChangesResponse getTaskResult() {
        return taskResult;
    }

    private ToDoHostCallbacks hostCallbacks;

    public static ToDoTasksFragment newInstance(PatientContext patientContext) {
        ToDoTasksFragment fragment = new ToDoTasksFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    protected PatientContext getPatientContext() {
        // Null when the fragment was built without newInstance; each loader and
        // markInstancesViewed then returns without a request.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    /**
     * A change is marked viewed only when both its date string and its id string equal the given
     * values; all such matches are marked, and the host is notified even when nothing matched or
     * no result is loaded yet.
     */
    public void markChangeViewed(String changeDateTime, String changeIdStr) {
        if (taskResult != null) {
            if (!StringUtils.isNullOrEmpty(changeDateTime) && !StringUtils.isNullOrEmpty(changeIdStr)) {
                for (int i = 0; i < taskResult.getToDoChanges().size(); i++) {
                    if (taskResult.getToDoChanges().get(i).getChangeDate().equals(changeDateTime) && taskResult.getToDoChanges().get(i).getChangeId().equals(changeIdStr)) {
                        taskResult.getToDoChanges().get(i).setViewedByUser(true);
                    }

                }
            }

        }
        notifyHost();
    }

    //----------------------------------------------------------------------------------------------
    // Load Summary Data
    //----------------------------------------------------------------------------------------------

    public void reload() {
        // Clearing summary first makes getSummary return null until the new build delivers;
        // cancelling the old task keeps a stale build from delivering its result.
        summary = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        requestTaskTypes();
    }

    private AsyncTask<ToDoDataResponse, Void, HeaderItem> loadTask;
    public boolean isTaskLoadRunning() {
        if (loadTask == null) {
            return false;
        } else if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return true;
        } else {
            return false;
        }
    }

    public void retryTaskLoad() {
        // Rebuilds the summary from the last stored response without a new network request.
        startTaskLoad(dataResponse);
    }

    public void reloadChanges() {
        // Cleared before the request so getTaskResult returns null while it is outstanding.
        taskResult = null;
        requestTaskChanges();
    }

    private void startTaskLoad(ToDoDataResponse result) {
        PatientContext patientContext = getPatientContext();
        if (patientContext == null) {
            return;
        }
        // The listener reaches the host only through the null-checked hostCallbacks, so a build
        // that completes after detach still updates the cached summary without calling the host.
        loadTask = new LoadSummaryTask(patientContext, new LoadSummaryTask.SummaryLoadListener() {
            @Override
            public void onLoaded(HeaderItem result) {
                applySummary(result);
                notifyHost();
            }

            @Override
            public void onEmpty() {
                // The host is told only when attached; nothing is cached in this case.
                if (hostCallbacks != null) {
                    hostCallbacks.onLoadError();
                    notifyHost();
                }
            }
        });
        notifOn = result.isNotifOn();
        //execute on the shared thread pool
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
    }

    private void applySummary(HeaderItem result) {
        // A null summary leaves the previous one in place.
        if (result == null) {
            return;
        }
        summary = result;
        if (hostCallbacks != null) {
            hostCallbacks.onSummaryUpdated(summary, getSummaryDetails());
        }
    }

    /**
     * A static nested task, so it holds no implicit reference to the fragment and reaches it only
     * through the listener passed in.
     */
    private static class LoadSummaryTask extends AsyncTask<ToDoDataResponse, Void, HeaderItem> {

        private PatientContext patientContext;

        public LoadSummaryTask(PatientContext patientContext, SummaryLoadListener listener) {
            this.patientContext = patientContext;
            this.listener = listener;
        }

        interface SummaryLoadListener {
            void onLoaded(HeaderItem result);

            void onEmpty();
        }

        private SummaryLoadListener listener;

        @Override
        protected HeaderItem doInBackground(ToDoDataResponse... params) {
            // Runs on a background thread; onPostExecute then delivers the result on the main
            // thread.
            return buildSummary(params);
        }

        protected HeaderItem buildSummary(ToDoDataResponse... params) {
            //fold the lists together
            ToDoDataResponse result = params[0];

            HeaderItem summary = new HeaderItem();
            summary.populate(patientContext, result.getAppointments(), result.getHealthAdvisories(), result.getPendingItems(), result.getTasks(), null, null, result.getAdditionalTimeZoneSettings());

            // Each move runs only while today's list is shown and its own count is above zero;
            // e.g. with 2 overdue and 0 future tasks only the TODAY_TO_OVERDUE move is made.
            if (summary.getOverdueCount() > 0 && summary.isShowToday()) {
                summary.moveTasks(new Date(), new HeaderItem.TaskMove(TaskListLinkItem.LinkType.TODAY_TO_OVERDUE));
            }

            if (summary.getFutureCount() > 0 && summary.isShowToday()) {
                summary.moveTasks(new Date(), new HeaderItem.TaskMove(TaskListLinkItem.LinkType.TODAY_TO_FUTURE));
            }
            return summary;
        }

        @Override
        protected void onPostExecute(HeaderItem summary) {
            deliverResult(summary);
        }

        protected void deliverResult(HeaderItem summary) {
            if (summary == null) {
                listener.onEmpty();
            } else {
                listener.onLoaded(summary);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // State
    //----------------------------------------------------------------------------------------------

    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
    }

    public boolean isShowCompleted() {
        return showCompleted;
    }

    public boolean isFilterPopupShown() {
        return filterPopupShown;
    }

    public void setFilterPopupShown(boolean filterPopupShown) {
        this.filterPopupShown = filterPopupShown;
    }

    public boolean isNotifOn() {
        return notifOn;
    }

    public HeaderItem getSummary() {
        return summary;
    }

    public TimeZonePreferences getSummaryDetails() {
        // Starts from an empty preferences object so callers get one even before any task data has
        // loaded.
        TimeZonePreferences details = new TimeZonePreferences();
        if (dataResponse != null) {
            details = dataResponse.getAdditionalTimeZoneSettings();
        }
        return details;

    }
    //----------------------------------------------------------------------------------------------
    // Summary
    //----------------------------------------------------------------------------------------------

    private HeaderItem summary = null;


    //----------------------------------------------------------------------------------------------
    // Viewing
    //----------------------------------------------------------------------------------------------


    //Tasks should only be set as viewed once
    private HashSet<TaskInstance> viewedInstances = new HashSet<>();

    /**
     * Instances enter viewedInstances before the request is sent, so each distinct instance is
     * logged at most once per fragment, even if the request fails; distinctness follows
     * TaskInstance's equals and hashCode.
     */
    public void markInstancesViewed(List<TaskInstance> list) {
        final PatientContext patientContext = getPatientContext();
        if (patientContext == null || patientContext.getPatient() == null) {
            return;
        }

        List<TaskViewRecord> records = new ArrayList<>();

        for (TaskInstance instance : list) {
            if (!viewedInstances.contains(instance)) {
                viewedInstances.add(instance);
                records.add(new TaskViewRecord(instance, TaskViewRecord.ViewAction.TASK_INSTANCE_VIEWED));
            }
        }

        // No request is made when the list is empty or every instance was already logged.
        if (records.size() < 1) {
            return;
        }

        ToDoServiceProvider.getInstance().logTaskInstances(patientContext, records)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object resultObj) {
                        SuccessResponse result = (SuccessResponse) resultObj;
                        onSaved(result);
                    }

                    public void onSaved(SuccessResponse result) {

                    }

                }).setOnErrorListener(new OnWebServiceErrorListener() {

            @Override
            public void onWebServiceError(WebServiceFailedException e) {

            }
        }).execute();
    }


    //----------------------------------------------------------------------------------------------
    // Notify
    //----------------------------------------------------------------------------------------------

    public void notifyHost() {
        if (hostCallbacks != null) {
            hostCallbacks.onDataChanged();
        }
    }

    protected boolean isTasksEnabled() {
        PatientContext patientContext = getPatientContext();
        // Only the assigned-tasks setting gates the changes request made in onCreate.
        return patientContext != null && TodoHelper.isAssignedTasksEnabled(patientContext);
    }

    /**
     * Implemented by the parent fragment; the reference is dropped on detach.
     */
    interface ToDoHostCallbacks {
        void onSummaryUpdated(HeaderItem summary, TimeZonePreferences details);

        void onLoadError();

        void onDataChanged();
    }

    //----------------------------------------------------------------------------------------------
    // Observe model
    //----------------------------------------------------------------------------------------------

    public void applyInstanceUpdate(TimeZoneInfo timeZoneInfo) {
        // Requires a prior successful type load; dataResponse is null until then.
        dataResponse.addTimeZone(timeZoneInfo);
    }

    /**
     * Rebuilds the summary from the last response, so the task times follow the notification time
     * zone that applyInstanceUpdate stored.
     */
    public void onTimeZoneApplied() {
        retryTaskLoad();
    }
    //Reloads the tasks and the changes when a companion notification arrives
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The two reloads are independent: reload rebuilds the summary from fresh task data,
            // and reloadChanges fetches the change list again.
            ToDoTasksFragment.this.reload();

            ToDoTasksFragment.this.reloadChanges();
        }
    };


    public Hashtable<Task.TaskType, Integer> getSummaryCounts() {
        if (summary != null) {
            // Before the first summary is built, or after reload clears it, an empty table is
            // returned instead of null.
            return summary.getCategoryCounts();
        }

        return new Hashtable<>();
    }
}
