/*
 * Presents a filtered to-do list from a HeaderItem model and turns taps on its rows into status
 * updates, screen launches or navigation. getItemViewType maps each row object to a CellType, and
 * createCell inflates the matching layout. Status changes are optimistic: prepareStatusChange
 * updates the model and notifies the affected rows before the web request is sent, and the
 * request's listeners then reconcile the result or roll it back. Every model call passes the same
 * five show flags, so any flag change is followed by a model refresh and notifyDataSetChanged.
 * Host and progress fragments are found by tag so their data can be reloaded or marked as not
 * loaded.
 */
package com.brivitra.patientengagement.todo.host;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IEducationWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.TaskDueInfo;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskMatcher;
import com.brivitra.patientengagement.todo.models.TaskPlaceholder;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskInstancesResponse;
import com.brivitra.patientengagement.todo.progress.ProgressDataFragment;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holders receive this adapter as their ActionCallback and report taps by adapter position, which
 * this class resolves again through getItem.
 */
public class ToDoListAdapter extends RecyclerView.Adapter implements TodoCellHolder.ActionCallback {
    /**
     * The integer values serve as RecyclerView view types. getItemViewType returns them and
     * createCell decodes them, so each constant needs a distinct value and a case in createCell.
     */
    public enum CellType {
        CELL_STATUS_COMPLETED(0),
        CELL_ACTION_ONE(1),
        CELL_ACTION_TWO(2),
        CELL_ACTION_NONE(3),
        CELL_FUTURE(4),
        CELL_HEADER(5),
        CELL_DAY_COMPLETE(6),
        CELL_MEDS_BUCKET(7),
        CELL_FOOTER(8),
        CELL_ACTION_PROGRESS(9),
        CELL_ACTION_PROGRESS_COMPLETED(10),
        CELL_LINK_OVERDUE(101),
        CELL_LINK_FUTURE(102),
        CELL_LINK_CURRENT(100),

        CELL_UNKNOWN(-1);

        private final int _value;

        CellType(int value) {
            this._value = value;
        }

        public int getIntegerValue() {
            return _value;
        }

        /**
         * Linear scan over all constants, so declaration order does not matter. For example, 3
         * gives CELL_ACTION_NONE and 100 gives CELL_LINK_CURRENT. A value with no constant, such
         * as 50, gives CELL_UNKNOWN, which createCell rejects.
         */
        public static CellType fromIntegerValue(int value) {
            CellType type = CELL_UNKNOWN;
            CellType[] types = values();
            for (CellType temp : types) {
                if (temp.getIntegerValue() == value) {
                    type = temp;
                    break;
                }
            }

            return type;
        }
    }

    /**
     * Supplies the overdue and future counts shown by link cells, and receives the move requests
     * made from them. onCellClick calls it without a null check for meds-bucket and link taps, so
     * it must be set before those rows can be tapped.
     */
    interface TaskMoveListener {
        void setAccessibilityVisible(boolean visible);
        void moveToFuture();
        void moveToOverdue();
        int getOverdueCount();
        int getFutureCount();
    }

    /**
     * Fired after each optimistic change in prepareStatusChange and again after a rollback.
     */
    interface DataChangedListener {
        void onDataChanged();
    }

    private DataChangedListener dataChangedListener;
    private TaskMoveListener taskMoveListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCell only ever returns TaskViewHolder subclasses.
        this.bindCell((TaskViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createCell(parent, viewType);
    }

    public void setDataChangedListener(DataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    public void setTaskMoveListener(TaskMoveListener taskMoveListener) {
        this.taskMoveListener = taskMoveListener;
    }

    /**
     * Held weakly. onCellClick checks that it still resolves before navigating.
     */
    private final WeakReference<IComponentHost> hostRef;
    private final Fragment fragment;
    private PatientContext patientContext;
    /**
     * Null until setModel is called. While it is null, the count is 0, getItem returns null and
     * isLoading is true.
     */
    private HeaderItem model;

    /**
     * These five flags select which parts of the model are visible. Every model call receives them
     * in the same order, so adapter positions and model lookups agree.
     */
    private boolean showCompleted;
    private boolean showUpcoming;
    private boolean showToday;
    private boolean showPast;
    private boolean showHistory;
    /**
     * A shared field that each updateTaskStatus call overwrites. Its completion listener reads
     * whatever value the field holds when the response arrives.
     */
    private WeakReference<Fragment> hostFragmentRef;

    public ToDoListAdapter(IComponentHost host,
                           Fragment fragment,
                           PatientContext patientContext,
                           boolean showCompleted,
                           boolean showUpcoming,
                           boolean showToday,
                           boolean showPast,
                           boolean showHistory) {
        this.hostRef = new WeakReference<>(host);
        this.fragment = fragment;
        this.patientContext = patientContext;
        this.showCompleted = showCompleted;
        this.showUpcoming = showUpcoming;
        this.showToday = showToday;
        this.showPast = showPast;
        this.showHistory = showHistory;
    }

    public TaskViewHolder createCell(ViewGroup parent, int viewType) {
        TaskViewHolder cell = null;
        CellType type = CellType.fromIntegerValue(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (type) {
            case CELL_STATUS_COMPLETED:
                View viewCompleted = inflater.inflate(R.layout.wp_todo_cell_completed, parent, false);
                cell = new TodoCellHolder(viewCompleted, type, this, this.patientContext);
                break;
            case CELL_ACTION_ONE:
                View viewTask = inflater.inflate(R.layout.wp_todo_cell_one_action, parent, false);
                cell = new TodoCellHolder(viewTask, type, this, this.patientContext);
                break;
            case CELL_ACTION_TWO:
                View viewTask2 = inflater.inflate(R.layout.wp_todo_cell_two_actions, parent, false);
                cell = new TodoCellHolder(viewTask2, type, this, this.patientContext);
                break;
            case CELL_ACTION_NONE:
                View viewAppointment = inflater.inflate(R.layout.wp_todo_cell_no_action, parent, false);
                cell = new TodoCellHolder(viewAppointment, type, this, this.patientContext);
                break;
            case CELL_ACTION_PROGRESS:
                View viewProgress = inflater.inflate(R.layout.wp_todo_cell_progress, parent, false);
                cell = new TodoCellHolder(viewProgress, type, this, this.patientContext);
                break;
            case CELL_ACTION_PROGRESS_COMPLETED:
                View viewProgressCompleted = inflater.inflate(R.layout.wp_todo_cell_progress_completed, parent, false);
                cell = new TodoCellHolder(viewProgressCompleted, type, this, this.patientContext);
                break;
            case CELL_FUTURE:
                View viewFuture = inflater.inflate(R.layout.wp_todo_cell_future, parent, false);
                cell = new TodoCellHolder(viewFuture, type, this, this.patientContext);
                break;
            case CELL_MEDS_BUCKET:
                View viewMedsBucket = inflater.inflate(R.layout.wp_todo_cell_medsbucket, parent, false);
                cell = new TodoCellHolder(viewMedsBucket, type, this, this.patientContext);
                break;
            case CELL_HEADER:
                View viewHeader = inflater.inflate(R.layout.wp_todo_day_header, parent, false);
                cell = new TodoCellHolder(viewHeader, type, this, this.patientContext);
                break;
            case CELL_DAY_COMPLETE:
                View viewFooter = inflater.inflate(R.layout.wp_todo_day_complete, parent, false);
                cell = new TaskProgressHolder(viewFooter);
                break;
            case CELL_FOOTER:
                View viewDivider = inflater.inflate(R.layout.wp_todo_day_footer, parent, false);
                cell = new TodoCellHolder(viewDivider, type, this, this.patientContext);
                break;
            case CELL_LINK_FUTURE:
            case CELL_LINK_OVERDUE:
            case CELL_LINK_CURRENT:

                View viewLink = inflater.inflate(R.layout.wp_todo_cell_link, parent, false);
                // The overdue and future counts are read once, when the holder is created, and are
                // 0 when no TaskMoveListener is set.
                cell = new TaskListLinkViewHolder(viewLink, this,
                                              taskMoveListener != null ? taskMoveListener.getOverdueCount() : 0,
                                              taskMoveListener != null ? taskMoveListener.getFutureCount() : 0);
                    break;
        }

        // cell stays null only for CELL_UNKNOWN, because every other constant has a case above.
        if (cell != null) {
            return cell;
        } else {
            throw new AssertionError("Unknown cell type!");
        }
    }

    /**
     * A null argument is ignored, so once a model is set it cannot be cleared here. This method
     * sends no notification, so the caller must notify the adapter itself.
     */
    public void setModel(HeaderItem model) {
        if (model != null) {
            this.model = model;
        }
    }

    /**
     * Tests the row's runtime class in a fixed order, and the first matching branch decides. A
     * class that matches no branch throws.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = this.getItem(position);
        CellType type = CellType.CELL_UNKNOWN;

        if (item instanceof Appointment) {
            Appointment task = (Appointment) item;
            // An appointment gets one action button only when the organization supports
            // MOBILE_OPTIMIZED_WEB, appointment review is enabled and the status is IN_PROGRESS or
            // NOT_STARTED. Other unfinished appointments get no buttons.
            if (task.getStatus() == Appointment.AppointmentStatus.COMPLETED) {
                type = CellType.CELL_STATUS_COMPLETED;
            } else if (patientContext != null && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB) &&
                    TodoHelper.isAppointmentReviewEnabled(patientContext) &&
                    (task.getStatus() == Appointment.AppointmentStatus.IN_PROGRESS ||
                    task.getStatus() == Appointment.AppointmentStatus.NOT_STARTED)) {
                type = CellType.CELL_ACTION_ONE;
            } else {
                type = CellType.CELL_ACTION_NONE;
            }
        } else if (item instanceof HealthAdvisory) {
            HealthAdvisory healthAdvisory = (HealthAdvisory) item;
            // A pending HealthAdvisory, or one that already has a scheduled appointment, is shown as a
            // plain status row with no actions.
            if (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.PENDING || healthAdvisory.hasScheduledAppointment()) {
                type = CellType.CELL_STATUS_COMPLETED;
            } else {
                type = CellType.CELL_ACTION_TWO;
            }
        } else if (item instanceof TaskPlaceholder) {
            // Placeholders are always drawn as plain status rows.
            type = CellType.CELL_STATUS_COMPLETED;
        } else if (item instanceof TaskInstance) {
            TaskInstance data = (TaskInstance) item;
            // Education and questionnaire tasks never get buttons. They are opened by tapping the
            // cell, which calls openTaskDetail.
            if (data.getTaskType() == Task.TaskType.EDUCATION || data.getTaskType() == Task.TaskType.QUESTIONNAIRE) {
                if (data.isFinished()) {
                    type = CellType.CELL_STATUS_COMPLETED;
                } else {
                    type = CellType.CELL_ACTION_NONE;
                }
            } else if (data.getTaskInfo().hasProgress()) {
                // Tasks with progress take the progress layouts. An unfinished task that cannot be
                // acted on now falls back to the no-action row.
                if (data.isFinished()) {
                    type = CellType.CELL_ACTION_PROGRESS_COMPLETED;
                } else if (data.isActionableNow()) {
                    type = CellType.CELL_ACTION_PROGRESS;
                } else {
                    type = CellType.CELL_ACTION_NONE;
                }
            } else {
                if (data.isFinished()) {
                    type = CellType.CELL_STATUS_COMPLETED;
                } else if (data.isActionableNow()){
                    // Two buttons are shown only when the task is actionable now and also both
                    // confirmable and undoable. Failing either test gives a row without buttons.
                    if (data.isConfirmable() && data.isUndoable()) {
                        type = CellType.CELL_ACTION_TWO;
                    } else {
                        type = CellType.CELL_ACTION_NONE;
                    }
                } else {
                    type = CellType.CELL_ACTION_NONE;
                }
            }
        } else if (item instanceof TaskDueInfo) {
            type = CellType.CELL_FUTURE;
        } else if (item instanceof MedsBucketTask) {
            type = CellType.CELL_MEDS_BUCKET;
        } else if (item instanceof MedsGroupTask) {
            MedsGroupTask data = (MedsGroupTask) item;
            if (data.isFinished()) {
                type = CellType.CELL_STATUS_COMPLETED;
            } else {
                type = CellType.CELL_ACTION_TWO;
            }
        } else if (item instanceof DateItem) {
            type = CellType.CELL_HEADER;
        } else if (item instanceof DateSectionItem) {
            type = CellType.CELL_FOOTER;
        } else if (item instanceof ChangeAction) {
            type = CellType.CELL_DAY_COMPLETE;
        } else if (item instanceof TaskListLinkItem) {
            // Every link item gets CELL_LINK_CURRENT here. The link type is only examined on tap,
            // in onCellClick.
            type = CellType.CELL_LINK_CURRENT;
        } else {
            throw new AssertionError("Unsupported data type!" + item.getClass().getSimpleName());
        }

        return type.getIntegerValue();
    }

    public void bindCell(TaskViewHolder cell, int position) {
        // The whole model is passed with the item so the holder can read shared list state while
        // binding.
        cell.bind(this.getItem(position), this.model);
    }

    /**
     * The first button marks a TaskInstance or MedsGroupTask as completed, or opens the
     * health-advisory screen for a HealthAdvisory.
     */
    @Override
    public void onFirstActionClick(int position) {
        // A null item, which is what getItem returns while loading, makes the tap do nothing. Row
        // types not listed here are also ignored.
        Object data = this.getItem(position);
        if (data != null) {
            if (data instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) data;
                this.updateTaskStatus(position, task, Task.TaskStatus.COMPLETED, true);
            } else if (data instanceof MedsGroupTask) {
                MedsGroupTask medTask = (MedsGroupTask) data;
                this.updateMedsGroupStatus(position, medTask, Task.TaskStatus.COMPLETED, true);
            } else if (data instanceof HealthAdvisory) {
                HealthAdvisory task = (HealthAdvisory) data;
                openMyChartLink(task, 1);
            }
        }
    }

    @Override
    public void onSecondActionClick(int position) {
        // Acts as an undo or skip button. An INCOMPLETE task becomes SKIPPED, a COMPLETED or
        // SKIPPED task goes back to INCOMPLETE, and any other status does nothing.
        Object data = this.getItem(position);
        if (data != null) {
            if (data instanceof Appointment) {
                Appointment appointment = (Appointment) data;
                this.openAppointment(appointment);
            } else if (data instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) data;
                switch (task.getStatus()) {
                    case INCOMPLETE:
                        this.updateTaskStatus(position, task, Task.TaskStatus.SKIPPED, true);
                        break;
                    case COMPLETED:
                    case SKIPPED:
                        this.updateTaskStatus(position, task, Task.TaskStatus.INCOMPLETE, true);
                        break;
                }
            } else if (data instanceof HealthAdvisory) {
                HealthAdvisory task = (HealthAdvisory) data;
                openMyChartLink(task, 2);
            } else if (data instanceof MedsGroupTask) {
                MedsGroupTask task = (MedsGroupTask) data;
                // A finished group is reset to INCOMPLETE and an unfinished one is skipped,
                // mirroring the TaskInstance toggle.
                if (task.isFinished()) {
                    this.updateMedsGroupStatus(position, task, Task.TaskStatus.INCOMPLETE, true);
                } else {
                    this.updateMedsGroupStatus(position, task, Task.TaskStatus.SKIPPED, true);
                }
            }
        }
    }

    @Override
    public void onCellClick(int position) {
        // Tapping the row itself dispatches on type. Appointments open the appointment list, tasks
        // open their detail, future rows expand, meds buckets drill down, links move the list, and
        // advisories may show a contact-clinic dialog.
        Object data = this.getItem(position);
        if (data != null) {
            if (data instanceof Appointment) {
                Appointment appointment = (Appointment) data;
                this.rescheduleAppointment(appointment);
            } else if (data instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) data;
                this.openTaskDetail(task);
            } else if (data instanceof TaskDueInfo) {
                TaskDueInfo future = (TaskDueInfo) data;
                // -1 means the model made no change, so nothing is notified. Otherwise the tapped
                // row is reported removed. For a header index above 0 it is also reported moved
                // from position to that index, and for index 0 only the removal is reported.
                int headerIndex = this.model.expandFutureItem(future);
                if (headerIndex == -1) {
                    return;
                }
                this.notifyItemRemoved(position);
                if (headerIndex > 0) {
                    this.notifyItemMoved(position, headerIndex);
                }
            } else if (data instanceof MedsBucketTask) {
                if (hostRef != null && hostRef.get() != null) {
                    MedsBucketTask parentTask = (MedsBucketTask) data;
                    // The bucket screen is built from the bucket task and the current showToday
                    // flag.
                    Fragment bucketFragment = TaskIntentParser.newInstance(this.patientContext, parentTask, showToday);
                    // The list is hidden from accessibility services before the drill-down screen
                    // is shown over it.
                    taskMoveListener.setAccessibilityVisible(false);
                    // The target is the parent fragment, so results from the bucket screen go to
                    // the parent rather than to this list's fragment.
                    bucketFragment.setTargetFragment(fragment.getParentFragment(), 0);
                    hostRef.get().navigateTo(bucketFragment, NavigationType.DRILLDOWN);

                    if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
                        Fragment targetFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                        if (targetFragment != null && targetFragment instanceof ToDoHostFragment) {
                            Fragment progressFragment = ((ToDoHostFragment) targetFragment).getChildFragmentManager()
                                    .findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                            if (progressFragment instanceof ProgressDataFragment) {
                                ((ProgressDataFragment) progressFragment).setDataLoaded(false);
                            }
                        }
                    }
                }
            } else if (data instanceof TaskListLinkItem) {
                TaskListLinkItem link = (TaskListLinkItem) data;
                // Only the two TODAY_TO link types move the list. Any other link type does
                // nothing.
                switch (link.getLinkType()) {
                    case TODAY_TO_OVERDUE:
                        this.taskMoveListener.moveToOverdue();
                        break;
                    case TODAY_TO_FUTURE:
                        this.taskMoveListener.moveToFuture();
                        break;
                }
            } else if (data instanceof HealthAdvisory) {
                HealthAdvisory task = (HealthAdvisory) data;
                // The dialog appears only under the conditions checked in openContactClinic.
                // Otherwise the tap has no effect.
                openContactClinic(task);
            }
        }
    }

    /**
     * Marks every MAR task or med group that is actionable now and still incomplete as completed.
     * Each one sends its own request. The rows are walked from the end, so a row that
     * prepareStatusChange removes (with its emptied day header) shifts no row still to be visited.
     */
    void completeMarTasks() {
        int count = this.getItemCount();
        for (int i = count - 1; i >= 0; i--) {
            Object item = this.getItem(i);
            if (item != null) {
                if (item instanceof TaskInstance) {
                    TaskInstance task = (TaskInstance) item;
                    // Task instances qualify only when actionable now, of MAR type and still
                    // INCOMPLETE.
                    if (task.isActionableNow() && task.getTaskType() == Task.TaskType.MAR
                            && task.getStatus() == Task.TaskStatus.INCOMPLETE) {
                        this.updateTaskStatus(i, task, Task.TaskStatus.COMPLETED, true);
                    }
                } else if (item instanceof MedsGroupTask) {
                    MedsGroupTask task = (MedsGroupTask) item;
                    // Med groups are filtered on isMandatory instead of isActionableNow, plus MAR
                    // type and INCOMPLETE status.
                    if (task.isMandatory() && task.getTaskInfo().getTaskType() == Task.TaskType.MAR
                            && task.getStatus() == Task.TaskStatus.INCOMPLETE) {
                        this.updateMedsGroupStatus(i, task, Task.TaskStatus.COMPLETED, true);
                    }
                }
            }
        }
    }

    /**
     * Button 2 opens scheduling when the advisory can be scheduled (request code 2), or the
     * advisory detail otherwise. Button 1 always opens the detail (request code 1). Nothing
     * happens when the MyChartRef component is not registered, when the advisory name is blank, or
     * when the intent is null. Results go to the parent fragment.
     */
    private void openMyChartLink(HealthAdvisory task, int buttonIndex) {
        StringBuilder topText = new StringBuilder();
        StringBuilder bottomText = new StringBuilder();
        // MutableInt acts as an out parameter that fillHealthAdvisoryStatus can overwrite. Its
        // default is the Unknown color resource.
        MutableInt statusColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        StringBuilder lastDoneCaption;
        String lastDone;

        // The last-done text seeds lastDoneCaption, which fillHealthAdvisoryStatus receives as a
        // StringBuilder it may rewrite. The caption is therefore read only after that call.
        lastDone = TodoHelper.getHealthAdvisoryLastDoneText(task, fragment.getContext());
        lastDoneCaption = new StringBuilder(lastDone);

        TodoHelper.fillHealthAdvisoryStatus(task, fragment.getContext(), topText, bottomText, statusColor, lastDoneCaption);

        //bring up the component APIs if they exist
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) {
            if(!StringUtils.isNullOrWhiteSpace(task.getName())) {
                if (buttonIndex == 2) {
                    // canScheduleTask decides between the scheduling screen and the detail screen,
                    // which show different content for the same button.
                    if (task.canScheduleTask(patientContext)) {
                        Intent intent = api.getSchedulingIntent(patientContext, fragment.getContext(), task.getSchedReasonForVisitId(), task.getTopicId(), false);
                        if(intent != null) {
                            fragment.getParentFragment().startActivityForResult(intent, 2);
                        }
                    } else {
                        Intent intent = api.getHealthAdvisoryIntent(patientContext, fragment.getContext(), task.getTopicId(),
                                topText.toString(), lastDoneCaption.toString(), task.getName());
                        if(intent != null){
                            fragment.getParentFragment().startActivityForResult(intent, 1);
                        }
                    }
                }
                else if (buttonIndex == 1) {
                    // The detail intent uses the same topic, texts and name as the non-schedulable
                    // branch of button 2.
                    Intent intent = api.getHealthAdvisoryIntent(patientContext, fragment.getContext(), task.getTopicId(),
                            topText.toString(), lastDoneCaption.toString(), task.getName());
                    if(intent != null){
                        fragment.getParentFragment().startActivityForResult(intent, 1);
                    }
                }
            }
        }
    }

    private void openContactClinic(HealthAdvisory task) {
        // The dialog is shown only when direct scheduling is not allowed but scheduling with a
        // reason is. In every other case a cell tap on an advisory has no visible effect.
        if (!task.canScheduleTask(patientContext) && task.canScheduleWithReason(patientContext)) {
            AlertDialog.Builder linkDialog = new AlertDialog.Builder(fragment.getContext());
            linkDialog.setTitle(task.getName());

            linkDialog.setMessage(fragment.getContext().getString(
                    R.string.wp_todo_contact_clinic_for_hm_request_appointment));

            // A null listener means the OK button only dismisses the dialog.
            linkDialog.setPositiveButton(R.string.wp_generic_ok, null);

            // The buttons are adjusted after show(). getButton only returns a button once the dialog
            // has been shown.
            AlertDialog dialog_ = linkDialog.show();
            dialog_.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(true);
            dialog_.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            // Touches outside the dialog do not close it, so OK or Back must be used.
            dialog_.setCanceledOnTouchOutside(false);
        }
    }

    private void openAppointment(Appointment appointment) {
        IAppointmentComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (api != null) {
            // The CSN is checked for blank, but the intent is built from getActiveCsn. The result
            // returns to the parent fragment with request code 3.
            if(!StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
                String csn = appointment.getActiveCsn();
                Intent intent = api.getAppointmentDetailIntent(patientContext,
                        fragment.getContext(), csn);
                if(intent != null){
                    fragment.getParentFragment().startActivityForResult(intent, 3);
                }
            }
        }
    }

    private void rescheduleAppointment(Appointment appointment) {
        IAppointmentComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (api != null) {
            // Opens the appointment list for this CSN and organization, with request code 1001.
            // getOrganizationInfo is dereferenced without a check.
            Intent intent = api.getAppointmentListIntent(patientContext, fragment.getContext(),
                    appointment.getCsn(), appointment.getOrganizationInfo().getOrganizationId());
            if(intent != null){
                fragment.getParentFragment().startActivityForResult(intent, 1001);
            }
        }
    }

    private void openTaskDetail(TaskInstance task) {
        // Without task info or a task type there is nothing to open. The early return also skips
        // resetting the progress flag below.
        if (task.getTaskInfo() == null || task.getTaskInfo().getTaskType() == null) {
            return;
        }

        // Request codes are 1002 for education, 1003 for questionnaire and 1004 for flowsheet.
        // Other task types launch nothing but still reach the progress reset below.
        switch (task.getTaskInfo().getTaskType()) {
            case EDUCATION:
                IEducationWebViewComponentAPI api = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.EducationWebView, IEducationWebViewComponentAPI.class);
                // Education needs both the component and a non-null topic. The intent also carries
                // the task id, instant and title.
                if (api != null && task.getEducationTopic() != null) {
                    Intent intent = api.getEducationIntent(patientContext, fragment.getContext(),
                            task.getEducationTopic(),
                            task.getTaskInfo().getTaskId(),
                            task.getTaskInstant(),
                            task.getTaskInfo().getTitle());
                    if(intent != null){
                        fragment.getParentFragment().startActivityForResult(intent, 1002);
                    }
                }
                break;
            case QUESTIONNAIRE:
                IQuestionnairesBridgingComponentAPI componentApi = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.QuestionnairesBridging, IQuestionnairesBridgingComponentAPI.class);

                if(componentApi != null) {
                    Intent intent = componentApi.getQuestionnaireIntent(patientContext,
                            fragment.getContext(),
                            task.getRandomLabel(),
                            task.getTaskInfo().getTaskId(),
                            task.getTaskInstant());
                    if(intent != null){
                        fragment.getParentFragment().startActivityForResult(intent, 1003);
                    }
                }
                break;
            case FLOWSHEET:
                ITrackMyHealthComponentAPI trackMyHealthAPI = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.TrackMyHealth, ITrackMyHealthComponentAPI.class);
                if (trackMyHealthAPI != null) {
                    Intent intent = trackMyHealthAPI.getTrackMyHealthIntent(patientContext, fragment.getContext());
                    if(intent != null){
                        fragment.getParentFragment().startActivityForResult(intent, 1004);
                    }
                }
                break;
        }

        // Runs for every task type that passes the early return, whether or not an intent was
        // started.
        if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            Fragment targetFragment = fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (targetFragment != null && targetFragment instanceof ToDoHostFragment) {
                Fragment progressFragment = ((ToDoHostFragment)targetFragment).getChildFragmentManager()
                        .findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                if (progressFragment instanceof ProgressDataFragment) {
                    ((ProgressDataFragment) progressFragment).setDataLoaded(false);
                }
            }
        }
    }

    /**
     * Sends one batch request covering every instance in the group. It returns without a request
     * when there is no patient context or patient.
     */
    private void updateMedsGroupStatus(final int position, final MedsGroupTask medTask, final Task.TaskStatus status, final boolean showToast) {
        PatientContext context = patientContext;
        if (context == null || context.getPatient() == null) {
            return;
        }

        // Each instance becomes one request entry carrying its task id, instant and the new status
        // as a long.
        List<TaskUpdateResponse> taskList = new ArrayList<>();
        for (TaskInstance task : medTask.getInstances()) {
            TaskUpdateResponse taskRequest = new TaskUpdateResponse();
            taskRequest.setTaskId(task.getTaskInfo().getTaskId());
            taskRequest.setTaskInstant(task.getTaskInstant());
            taskRequest.setStatus(status.getLongValue());
            taskList.add(taskRequest);
        }

        // The previous statuses are stored by list index, so the error listener's restore depends
        // on getInstances keeping the same order until the request fails.
        Task.TaskStatus[] previousStatuses = new Task.TaskStatus[medTask.getInstances().size()];
        for (int i = 0; i < medTask.getInstances().size(); i++) {
            previousStatuses[i] = medTask.getInstances().get(i).getStatus();
        }

        // Runs before the request so the list reflects the tap at once. position must still be the
        // tapped row's adapter position at this point.
        this.prepareStatusChange(position, status);
        // On success the listener refreshes the host and clears the progress flag. It then
        // restores only the entries the server rejected, and does a full redraw if the group is
        // still listed.
        ToDoServiceProvider.getInstance().putTaskInstances(patientContext, taskList)
                .setOnCompleteListener(new OnWebServiceCompleteListener<TaskInstancesResponse>() {
                    @Override
                    public void onWebServiceComplete(TaskInstancesResponse callbackResult) {
                        Fragment toDoFragment = null;
                        Fragment progressFragment = null;

                        if (fragment.getParentFragment() != null &&
                                fragment.getParentFragment().getFragmentManager() != null) {
                           toDoFragment = fragment.getParentFragment().getFragmentManager()
                                    .findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                        }

                        if (toDoFragment != null && toDoFragment instanceof ToDoHostFragment) {
                            final ToDoHostFragment hostFrag = (ToDoHostFragment) toDoFragment;
                            TodoHelper.initMyChartComponent(hostFrag.getContext());
                            (hostFrag).onDataChanged();

                            progressFragment = hostFrag.getChildFragmentManager()
                                    .findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");
                        }

                        if (progressFragment != null && progressFragment instanceof ProgressDataFragment) {
                            ((ProgressDataFragment) progressFragment).setDataLoaded(false);
                        }

                        // Every instance is undismissed before any server failures are applied.
                        for (TaskInstance task : medTask.getInstances()) {
                            task.setDismissed(false);
                        }

                        // Successful entries are skipped. A failed entry is matched to an instance
                        // by both task id and instant, and that instance takes the status the
                        // server reported.
                        for (TaskUpdateResponse taskUpdateStatus : callbackResult.getTaskInstances()) {
                            if(taskUpdateStatus.isSuccess()) {
                                continue;
                            }

                            for (TaskInstance task : medTask.getInstances()) {
                                if (!task.getTaskInfo().getTaskId().equals(taskUpdateStatus.getTaskId())
                                        || !task.getTaskInstant().equals(taskUpdateStatus.getTaskInstant())) {
                                    continue;
                                }

                                task.setStatus(Task.TaskStatus.fromLongValue(taskUpdateStatus.getStatus()));
                            }
                        }

                        // -1 means the group is not at any position under the current flags, so no
                        // full redraw is done.
                        int newItemIndex = model.getItemIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, medTask);
                        if (newItemIndex != -1) {
                            notifyDataSetChanged();
                        }
                    }
                }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Restores each instance's status from the snapshot with the same index, then
                // refreshes the model and redraws every row.
                for (int i = 0; i < medTask.getInstances().size(); i++) {
                    medTask.getInstances().get(i).setDismissed(false);
                    medTask.getInstances().get(i).setStatus(previousStatuses[i]);
                }
                model.refresh();
                notifyDataSetChanged();

                if(showToast) {
                    ToastUtil.makeText(fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Optimistically updates one task and sends its new status. It returns without a request when
     * there is no patient context or patient.
     */
    private void updateTaskStatus(final int position, final TaskInstance task, final Task.TaskStatus status, final boolean showToast) {
        final PatientContext context = patientContext;
        if (context == null || context.getPatient() == null) {
            return;
        }

        // Captured before prepareStatusChange changes the model, so a rollback restores the status
        // the task had before the tap.
        final Task.TaskStatus previousStatus = task.getStatus();
        this.prepareStatusChange(position, status);

        // The host fragment is looked up now, while the parent chain is known, and is read back in
        // the completion listener.
        if (fragment.getParentFragment() != null && fragment.getParentFragment().getFragmentManager() != null) {
            hostFragmentRef = new WeakReference<>(fragment.getParentFragment().getFragmentManager()
                    .findFragmentByTag("ToDo.tasks.ToDoHostFragment"));
        }

        // The status enum is narrowed from long to int for this call. The final argument is passed
        // as 0.
        ToDoServiceProvider.getInstance().putTaskStatus(context, task.getTaskInfo().getTaskId(), task.getTaskInstant(), (int)status.getLongValue(), 0)
            .setOnCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                @Override
                public void onWebServiceComplete(SuccessResponse response) {
                    // A response that reports no success is rolled back exactly like a transport
                    // error.
                    if (response.isSuccess()) {
                        if (hostFragmentRef != null && hostFragmentRef.get() != null) {
                           Fragment hostFragment = hostFragmentRef.get();
                           if (hostFragment != null && hostFragment instanceof ToDoHostFragment) {
                                TodoHelper.initMyChartComponent(hostFragment.getContext());
                                ((ToDoHostFragment) hostFragment).onDataChanged();

                                final Fragment finalHostFragment = hostFragment;
                                // java.util.Timer runs the task on its own background thread, not
                                // the main thread, 2000 ms after the response. It keeps a strong
                                // reference to the host fragment until then.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        ((ToDoHostFragment) finalHostFragment).resetData();
                                    }
                                }, 2000);

                                // getChildFragmentManager throws when the fragment is not
                                // attached, so it is only called while the fragment is added.
                                if(hostFragment.isAdded()) {
                                    Fragment progressFragment = hostFragment.getChildFragmentManager()
                                            .findFragmentByTag("ToDo.progress.ToDoProgressDataFragment");

                                    if (progressFragment != null && progressFragment instanceof ProgressDataFragment) {
                                        ((ProgressDataFragment) progressFragment).setDataLoaded(false);
                                    }
                                }
                            }
                        }

                        task.setDismissed(false);
                        // A full redraw happens only when the task is still visible under the
                        // current flags.
                        int newItemIndex = model.getItemIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, task);
                        if (newItemIndex != -1) {
                            notifyDataSetChanged();
                        }
                    } else {
                        rollbackTaskStatus(task, previousStatus, showToast);
                    }
                }
            })
            .setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    rollbackTaskStatus(task, previousStatus, showToast);
                }
            }).execute();

    }

    /**
     * Restores the status, writes the task back into the model, refreshes and redraws every row.
     * It then optionally shows a failure toast and tells the listener the data changed.
     */
    private void rollbackTaskStatus(TaskInstance task, Task.TaskStatus status, boolean showToast) {
        task.setDismissed(false);
        task.setStatus(status);
        this.model.updateTask(task);
        this.model.refresh();
        notifyDataSetChanged();

        if (showToast) {
            ToastUtil.makeText(fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
        }

        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged();
        }
    }

    // Applies the new status to the model and notifies the rows affected by it
    private void prepareStatusChange(int position, Task.TaskStatus newStatus) {
        // Position of the day-complete row before the change, or -1 if it is absent.
        int hideIndex = this.model.getItemIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, new ChangeAction());

        // The row and its section date are resolved before the update, because position refers to
        // the list as it was before the change.
        TaskMatcher newMatch = this.model.getItem(showCompleted, showUpcoming, showToday, showPast, showHistory, position);
        Date newSection = this.model.getSectionDate(showCompleted, showUpcoming, showToday, showPast, showHistory, newMatch);

        int sectionIndex = this.model.getSectionIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, newSection);

        // updateItemStatus reports whether the row itself changed. That decides which notify
        // branch notifyChanges takes.
        boolean isItemChanged = this.model.updateItemStatus(newMatch, showCompleted, newStatus);
        //remove date header for newSection if it is empty after move;
        int emptiedSectionIndex =  -1;
        // A section that had an index before the update and has none afterwards was emptied. For
        // example, a sectionIndex of 4 before and -1 after gives emptiedSectionIndex 4.
        if(sectionIndex != -1 && this.model.getSectionIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, newSection) == -1){
            emptiedSectionIndex = sectionIndex;
        }

        // Position of the day-complete row after the change. Comparing it with hideIndex tells
        // whether that row appeared or disappeared.
        int showIndex = this.model.getItemIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, new ChangeAction());

        if (this.dataChangedListener != null) {
            this.dataChangedListener.onDataChanged();
        }

        this.notifyChanges(position, hideIndex, showIndex, isItemChanged, emptiedSectionIndex);
    }

    /**
     * Translates the before and after positions of the day-complete row into RecyclerView
     * notifications. -1 means the row is absent.
     */
    private void notifyChanges(int position, int oldIndex, int newIndex, boolean isItemChanged, int sectionIndex) {
        boolean inserted = oldIndex == -1 && newIndex != -1;
        boolean removed = oldIndex != -1 && newIndex == -1;

        // An emptied section header is reported removed before any other notification.
        if(sectionIndex != -1){
            this.notifyItemRemoved(sectionIndex);
        }

        // Trace for the second branch: with position 3, oldIndex 5, newIndex -1 and isItemChanged
        // false, row 5 is reported removed and row 2 changed. With oldIndex -1 and newIndex 7, row
        // 7 is reported inserted and row 4 changed.
        if (isItemChanged) {
            if (inserted) {
                this.notifyItemChanged(position);
            } else if (removed) {
                this.notifyItemRemoved(oldIndex);
                this.notifyItemRemoved(position);
            } else {
                this.notifyItemRemoved(position);
            }
        } else {
            if (inserted) {
                this.notifyItemInserted(newIndex);
                this.notifyItemChanged(position + 1);
            } else if (removed) {
                this.notifyItemRemoved(oldIndex);
                this.notifyItemChanged(position - 1);
            } else {
                this.notifyItemChanged(position);
            }
        }
    }

    /**
     * Redraws the day-complete row if it is visible, then refreshes the model. The notification is
     * posted before the refresh.
     */
    public void refreshAndScroll() {
        int index = this.model.getItemIndex(showCompleted, showUpcoming, showToday, showPast, showHistory, new ChangeAction());
        if (index != -1) {
            this.notifyItemChanged(index);
        }
        this.model.refresh();
    }

    /**
     * With no model this returns false, so an unset model is not reported as empty. isLoading
     * reports that case instead.
     */
    public boolean isEmpty() {
        if (this.model == null) {
            return false;
        } else {
            return this.model.isEmpty();
        }
    }

    @Override
    public int getItemCount() {
        // Unlike getItem, this does not check isLoading. Loops over positions can therefore
        // receive null items while the model loads, and completeMarTasks and openTaskByKeyAndDate
        // skip those nulls.
        if (model == null) {
            return 0;
        } else {
            return this.model.getItemCount(showCompleted, showUpcoming, showToday, showPast, showHistory);
        }
    }

    public Object getItem(int position) {
        // Returns null both without a model and while it is loading. Every position lookup in this
        // class goes through here.
        if (model == null || this.model.isLoading()) {
            return null;
        } else {
            return this.model.getItem(showCompleted, showUpcoming, showToday, showPast, showHistory, position);
        }
    }

    /**
     * Refreshes the model before the full redraw, so the new count and items are read under the
     * new flag.
     */
    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
        if (this.model != null) {
            this.model.refresh();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Turns on today, upcoming, completed and past, and turns history off.
     */
    public void setFilterAll() {
        this.showToday = true;
        this.showUpcoming = true;
        this.showCompleted = true;
        this.showPast = true;
        this.showHistory = false;

        if (this.model != null) {
            this.model.refresh();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Shows only history. showCompleted is left as it was.
     */
    public void setFilterHistory() {
        this.showToday = false;
        this.showUpcoming = false;
        this.showPast = false;
        this.showHistory = true;

        if (this.model != null) {
            this.model.refresh();
        }

        this.notifyDataSetChanged();
    }

    /**
     * True when no model is set, as well as while the model reports loading.
     */
    public boolean isLoading() {
        return this.model == null || this.model.isLoading();
    }

    public int getCompletedCount() {
        return (model == null) ? 0 : this.model.getCompletedCount();
    }

    public int getUpcomingCount() {
        return (model == null) ? 0 : this.model.getUpcomingCount();
    }

    public int getHeaderCount() {
        return (model == null) ? 0 : this.model.getHeaderCount();
    }

    /**
     * Scans the visible rows in order and taps the first one whose task id and instant match. A
     * meds bucket matches when one of its own instances or one inside its groups matches, and the
     * tap then drills into the bucket. No match does nothing.
     */
    public void openTaskByKeyAndDate(String key, String date) {
        int adapterCount = this.getItemCount();
        // The count is read once. Each tap returns immediately, so later changes to the list
        // cannot affect the loop.
        for (int j = 0; j < adapterCount; j++) {
            Object data = this.getItem(j);
            if (data != null) {
                if (data instanceof TaskInstance) {
                    TaskInstance task = (TaskInstance) data;
                    if (task.getTaskInfo().getTaskId().equals(key) && task.getTaskInstant().equals(date)) {
                        this.onCellClick(j);
                        return;
                    }
                } else if (data instanceof MedsBucketTask) {
                    // The bucket's direct instances are checked first, then the instances of each
                    // of its med groups.
                    MedsBucketTask newBucket = (MedsBucketTask) data;
                    List<TaskInstance> newTasks = newBucket.getInstances();
                    List<MedsGroupTask> newMedGroups = newBucket.getMedsGroupTasks();

                    for (TaskInstance task : newTasks) {
                        if (task.getTaskInfo().getTaskId().equals(key) && task.getTaskInstant().equals(date)) {
                            this.onCellClick(j);
                            return;
                        }
                    }

                    for (MedsGroupTask group : newMedGroups) {
                        for (TaskInstance task : group.getInstances()) {
                            if (task.getTaskInfo().getTaskId().equals(key) && task.getTaskInstant().equals(date)) {
                                this.onCellClick(j);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
