package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.EducationPoint.EducationPointType;
import com.brivitra.patientengagement.todo.models.Task.TaskStatus;
import com.brivitra.patientengagement.todo.models.Task.TaskType;
import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class TaskInstance implements Parcelable, TaskMatcher {
    private boolean dismissed;
    private PatientContext patientContext;
    /**
     * Both ranges default to the device's local zone info until setSchedule replaces them; they
     * are not written to the parcel, so an unparcelled instance falls back to these defaults.
     */
    private TimeZoneInfo startRange = TodoHelper.getLocalTimeZoneInfo();
    private TimeZoneInfo endRange = TodoHelper.getLocalTimeZoneInfo();

    @SerializedName("TaskInstant")
    private String taskInstant;
    @SerializedName("GroupID")
    private String groupId;
    @SerializedName("IsActionable")
    private boolean actionable;
    @SerializedName("Bucket")
    private NotificationGroup bucket;
    @SerializedName("TaskStatus")
    private Category statusCategory;
    @SerializedName("DueTime")
    private Date dueTime;
    @SerializedName("ProgressValue")
    private String progressValue;
    private TaskInfo taskInfo;
    private boolean pinned;

    public TaskInstance() {
    }

    public TaskInstance(Parcel in) {
        taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());
        // The value read here was written from getDueTime, so the receiver stores the already
        // computed due time as its raw due time.
        this.setDueTime(TodoHelper.readNullableDate(in));
        taskInstant = in.readString();
        groupId = in.readString();
        // Two flags, in the same order writeToParcel packs them: actionable first, pinned second.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        actionable = flags[0];
        pinned = flags[1];
        bucket = in.readParcelable(NotificationGroup.class.getClassLoader());
        // A fresh Category holds only the numeric status; no other Category data crosses the
        // parcel.
        statusCategory = new Category();
        statusCategory.setNumericValue(in.readInt());
        progressValue = in.readString();
    }

    @Override
    public int describeContents() {  return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(taskInfo, flags);
        TodoHelper.writeNullableDate(dest, getDueTime());
        dest.writeString(taskInstant);
        dest.writeString(groupId);
        dest.writeBooleanArray(new boolean[] {actionable, pinned});
        dest.writeParcelable(bucket, flags);
        // statusCategory must be set, through Gson or setStatus, before parceling, since its
        // numeric value is read unconditionally.
        dest.writeInt(statusCategory.getNumericValue());
        dest.writeString(progressValue);
    }

    public static final Parcelable.Creator<TaskInstance> CREATOR = new Parcelable.Creator<TaskInstance>() {
        @Override
        public TaskInstance createFromParcel(Parcel in) {
            return new TaskInstance(in);
        }

        @Override
        public TaskInstance[] newArray(int size) {
            return new TaskInstance[size];
        }
    };

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public void setPatientContext(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    public void setSchedule(TimeZonePreferences scheduleTimes) {
        // The notification zone becomes the start range and the server zone the end range;
        // getSchedule rebuilds a TimeZonePreferences from the same pair in that order.
        this.startRange = scheduleTimes.getNotificationTimeZone();
        this.endRange = scheduleTimes.getServerTimeZone();
    }

    public TimeZonePreferences getSchedule() {
        return new TimeZonePreferences(this.startRange, this.endRange);
    }

    public boolean isConfirmable() {
        // Only generic and MAR tasks can be confirmed, and only while isActionableNow holds.
        return isActionableNow() && (getTaskType() == TaskType.GENERIC || getTaskType() == TaskType.MAR);
    }

    public boolean isUndoable() {
        // A finished generic or MAR task can be undone even when it is no longer actionable; an
        // unfinished one follows the same rule as isConfirmable.
        if (getStatus() == TaskStatus.COMPLETED || getStatus() == TaskStatus.SKIPPED) {
            return getTaskType() == TaskType.GENERIC || getTaskType() == TaskType.MAR;
        }
        else {
            return isActionableNow() && (getTaskType() == TaskType.GENERIC || getTaskType() == TaskType.MAR);
        }
    }

    public boolean isFinished() {
        return getStatus() == TaskStatus.COMPLETED || getStatus() == TaskStatus.SKIPPED;
    }

    public String getStatusText(Context context) {
        // A completed education task shows a status string chosen by its education type. Types
        // other than QUESTIONS and UNDERSTAND give null, and so does the GENERIC default used when
        // there is no education point. Every other case shows the task summary.
        if (getTaskType() == TaskType.EDUCATION && getStatus() == TaskStatus.COMPLETED) {
            String statusText = null;
            if (getEducationType() == EducationPointType.QUESTIONS) {
                statusText = context.getString(R.string.wp_todo_education_status_questions);
            }
            else if (getEducationType() == EducationPointType.UNDERSTAND) {
                statusText = context.getString(R.string.wp_todo_education_status_understanding);
            }
            return statusText;
        }
        return taskInfo.getSummary();
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public Date getDueTime() {
        // Recomputed on every call from the raw time, the bucket and both ranges, so the result
        // follows the current schedule.
        return TodoHelper.computeNotificationTime(dueTime, getBucket(), endRange, startRange);
    }

    public void setDueTime(Date dueTime) {
        this.dueTime = dueTime;
    }

    public Date getEffectiveDueTime() {
        return TodoHelper.computeNotificationTime(dueTime, getBucket(), endRange, startRange);
    }

    public String getTaskInstant() {
        return taskInstant;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getProgressValue() {
        return progressValue;
    }

    public boolean isActionableNow() {
        if (patientContext == null) {
            return false;
        }
        return TodoHelper.isAssignedTasksActionEnabled(patientContext) && actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public NotificationGroup getBucket() {
        return bucket;
    }

    public TaskStatus getStatus() {
        // Reads back the numeric value stored by setStatus or Gson; statusCategory must not be
        // null here.
        return TaskStatus.fromLongValue(statusCategory.getNumericValue());
    }

    public void setStatus(TaskStatus status) {
        // Clearing the status with null resets it to INCOMPLETE rather than leaving it unset.
        if (status == null) {
            statusCategory = new Category();
            statusCategory.setNumericValue((int) TaskStatus.INCOMPLETE.getLongValue());
        }
        else {
            statusCategory = new Category();
            statusCategory.setNumericValue((int) status.getLongValue());
        }
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public TaskType getTaskType() {
        // Needs taskInfo to be set.
        return taskInfo.getTaskType();
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public static int getTaskIcon(TaskType taskType, TaskStatus status) {
        return getTaskIconResource(taskType, status, null);
    }

    public static int getTaskWatermark(TaskType taskType) {
        switch (taskType) {
            case FLOWSHEET:
                return R.drawable.flowsheet_task_watermark;
            case EDUCATION:
                return R.drawable.education_task_watermark;
            case QUESTIONNAIRE:
                return R.drawable.questionnaire_task_watermark;
            case MAR:
                return R.drawable.medication_task_watermark;
            default:
                return R.drawable.generic_task_watermark;
        }
    }

    public static int getTaskIconResource(TaskType taskType, TaskStatus status, EducationPointType educationType) {
        // The education type argument is not consulted. Each of the five listed types gets the
        // completed icon when COMPLETED and the not-done icon for any other status, any type not
        // listed keeps 0, and a null taskType throws from the switch.
        int taskIconId = 0;
        switch (taskType) {
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
            case MAR:
            case GENERIC:
                taskIconId = status == TaskStatus.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
                break;
        }
        return taskIconId;
    }

    public static String getStatusLabel(Context context, TaskType taskType, TaskStatus status) {
        return null;
    }

    public static int getTaskBackgroundColor(TaskType taskType, TaskStatus status, EducationPointType educationType) {
        // Every type returns the transparent color; the listed cases only break out of the switch.
        switch (taskType) {
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
            case MAR:
            case GENERIC:
                break;
        }
        return R.color.wp_Transparent;
    }

    public static int getTaskColor(TaskStatus status) {
        int colorId = 0;
        // Statuses other than COMPLETED and SKIPPED return 0.
        switch (status) {
            case COMPLETED:
                colorId = R.color.wp_todo_completed_task_color;
                break;
            case SKIPPED:
                colorId = R.color.wp_todo_skipped_task_color;
                break;
        }
        return colorId;
    }

    public static int getTaskTextColor(TaskStatus status) {
        int colorId = 0;
        switch (status) {
            case COMPLETED:
                colorId = R.color.wp_todo_completed_task_text_color;
                break;
            case SKIPPED:
                colorId = R.color.wp_todo_skipped_task_text_color;
                break;
        }
        return colorId;
    }

    public static int getConfirmIcon(TaskType taskType) {
        if (taskType == TaskType.GENERIC || taskType == TaskType.MAR) {
            return R.drawable.wp_icon_confirm;
        }
        return 0;
    }


    public static int getActionIcon(boolean confirmable, TaskStatus status, TaskType taskType) {
        // Finished generic or MAR tasks get the undo icon, and unfinished ones get the cancel icon
        // only when confirmable is true; every other combination returns 0.
        int iconId = 0;
        if (status == TaskStatus.COMPLETED || status == TaskStatus.SKIPPED) {
            switch (taskType) {
                case GENERIC:
                case MAR:
                    iconId = R.drawable.wp_icon_undo;
                    break;
            }
        }
        else if (confirmable) {
            switch (taskType) {
                case MAR:
                case GENERIC:
                    iconId = R.drawable.wp_icon_cancel;
                    break;
            }
        }
        return iconId;
    }

    public static int getButtonColor(TaskStatus status) {
        if (status == TaskStatus.INCOMPLETE) {
            return R.color.wp_button_positive;
        }
        return 0;
    }

    public static int getUndoIconColor(TaskStatus status) {
        int colorId = 0;
        // Both finished statuses share the undo color, INCOMPLETE gets the negative button color,
        // and any other status returns 0.
        switch (status) {
            case COMPLETED:
            case SKIPPED:
                colorId = R.color.wp_todo_undo_icon_color;
                break;
            case INCOMPLETE:
                colorId = R.color.wp_button_negative;
                break;
        }
        return colorId;
    }

    public boolean isDueToday() {
        // Compares the start of the computed due day with today, so any due time on that day
        // counts.
        return DateUtil.isToday(DateUtil.getStartOfDay(getDueTime()));
    }

    public boolean isComplete() {
        return isSkipped() || getStatus() == TaskStatus.COMPLETED;
    }

    public boolean isSkipped() {
        return getStatus() == TaskStatus.SKIPPED;
    }

    public boolean isOverdue() {
        // True whenever DateUtil.isInFuture rejects the effective due time, whatever the task's
        // status.
        return !DateUtil.isInFuture(getEffectiveDueTime());
    }

    public String getEducationTopic() {
        if (taskInfo != null && taskInfo.getEducationPoint() != null) {
            return taskInfo.getEducationPoint().getId();
        }
        return null;
    }

    public EducationPointType getEducationType() {
        if (taskInfo != null && taskInfo.getEducationPoint() != null) {
            return taskInfo.getEducationPoint().getType();
        }
        // Tasks without an education point report GENERIC rather than null.
        return EducationPointType.GENERIC;
    }

    public String getDisplayName(Context context) {
        return null;
    }

    public String getDescription(Context context) {
        return null;
    }

    @Override
    public boolean matches(TaskMatcher item) {
        if (item instanceof TaskInstance) {
            TaskInstance other = (TaskInstance) item;
            // Compares computed due times first, then instants, then task ids. This instance's due
            // time and instant must be non-null, and both task infos must exist before their ids
            // are compared.
            return this.getDueTime().equals(other.getDueTime())
                    && this.taskInstant.equals(other.taskInstant)
                    && this.taskInfo != null && other.taskInfo != null && this.taskInfo.getTaskId().equals(other.taskInfo.getTaskId());
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Non-TaskMatcher objects become null, which matches() rejects.
        TaskMatcher item = o instanceof TaskMatcher ? (TaskMatcher) o : null;
        return matches(item);
    }

    @Override
    public int hashCode() {
        // Equal instances share the instant and task id; the due time is left out because it
        // moves with the schedule ranges.
        return Objects.hash(taskInstant, taskInfo != null ? taskInfo.getTaskId() : null);
    }

    public String getRandomLabel() {
        // A missing questionnaire, an empty id list or a missing answer id yields an empty label.
        if (taskInfo.getQuestionnaire() == null || taskInfo.getQuestionnaire().getQuestionnaireIds() == null || taskInfo.getQuestionnaire().getQuestionnaireIds().size() <= 0 || taskInfo.getQuestionnaire().getSeriesAnswerId() == null) {
            return "";
        }
        List<String> ids = taskInfo.getQuestionnaire().getQuestionnaireIds();
        String answerId = taskInfo.getQuestionnaire().getSeriesAnswerId();

        // Seeded so the same task instance always picks the same questionnaire
        String seedString = taskInfo.getTaskId() + getTaskInstant() + answerId;
        Random rand = new Random(seedString.hashCode());
        int maxValue = ids.size();
        // For ids [a, b, c] and answer id x, nextInt(3) gives 0, 1 or 2, so the label is a_x, b_x
        // or c_x.
        int choice = rand.nextInt(maxValue);
        return ids.get(choice)  + "_" + answerId;
    }
}
