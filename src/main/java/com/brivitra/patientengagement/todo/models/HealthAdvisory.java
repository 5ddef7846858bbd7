package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Task model filled in by Gson from the serialized names below. Its natural order is by ascending
 * priority key.
 */
public class HealthAdvisory implements TaskMatcher, Comparable<Object> {

    /**
     * Gson builds the object through this constructor and then sets fields by their serialized
     * names; absent fields keep their defaults, so a missing PriorityKey gives 0.
     */
    public HealthAdvisory() {
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if the other object is not a HealthAdvisory.
        HealthAdvisory otherTask = (HealthAdvisory)o;
        return this.compareByPriority(otherTask);
    }

    /**
     * Enum that represents all possible statuses a Task can have
     */
    public enum TaskStatus {
        /**
         * Given to any raw status string the switch in getStatusType does not recognize.
         */
        UNKNOWN,
        OVERDUE,
        DUE,
        DUE_SOON,
        POSTPONED,
        NOT_DUE,
        ADDRESSED,
        COMPLETED,
        AGED_OUT,
        EXCLUDED,
        PENDING, //status override indicator
    }

    /**
     * The topic ID of the task
     */
    @SerializedName("TopicId")
    private String topicId;

    public String getTopicId() { return topicId; }

    /**
     * The task name
     */
    @SerializedName("Name")
    private String name;

    public String getName() { return name; }

    /**
     * The date the task was last done
     */
    @SerializedName("LastDoneDate")
    private Date lastDoneDate;

    public Date getLastDoneDate() { return lastDoneDate; }

    /**
     * A date the task was postponed to
     */
    @SerializedName("PostponedDate")
    private Date postponedDate;

    public Date getPostponedDate() { return postponedDate; }

    /**
     * The date the task is or was due
     */
    @SerializedName("DueDate")
    private Date dueDate;

    public Date getDueDate() { return dueDate; }

    /**
     * The raw string task status
     */
    @SerializedName("Status")
    private String status;

    /**
     * Cache for getStatusType; null until the first call maps the raw status.
     */
    private TaskStatus statusType;

    /**
     * The formatted task status message
     */
    @SerializedName("StatusText")
    private String statusText;


    /**
     * Override text for the due date and status
     */
    @SerializedName("DueDateOverride")
    private String dueDateOverride;

    /**
     * The task display priority
     */
    @SerializedName("PriorityKey")
    private int priorityKey;

    /**
     * Information relating to updating the task
     */
    @SerializedName("UpdateInformation")
    private TaskUpdateInformation updateInformation;

    /**
     * Boxed so a missing HasScheduledOrder value stays null rather than false.
     */
    @SerializedName("HasScheduledOrder")
    private Boolean hasScheduledOrder;

    /**
     * May arrive null or empty; getSchedReasonForVisitId turns both into an empty string.
     */
    @SerializedName("SchedReasonForVisitId")
    private String schedReasonForVisitId;

    /**
     * A non-null date marks the task as scheduled, and both scheduling checks then refuse it.
     */
    @SerializedName("SchedAppointmentDate")
    private Date schedAppointmentDate;

    /**
     * Get the status of the Task.  The status will be one of the enum values defined in TaskStatus
     * @return The status of the task
     */
    public HealthAdvisory.TaskStatus getStatusType()
    {
        // A pending update overrides the stored status on every call, even after the status has
        // been resolved once.
        if(updateInformation != null && updateInformation.isUpdatePending())
        {
            // The value is written to the cache, so once PENDING this object keeps reporting
            // PENDING even after the update stops being pending.
            statusType = TaskStatus.PENDING;
        }

        // The raw status is mapped once and cached. A null raw status throws NullPointerException
        // from the string switch.
        if(statusType == null) {
            switch (status) {
                case "100_OVERDUE":
                    statusType = TaskStatus.OVERDUE;
                    break;
                case "200_DUE":
                    statusType = TaskStatus.DUE;
                    break;
                case "300_DUESOON":
                    statusType = TaskStatus.DUE_SOON;
                    break;
                case "400_POSTPONED":
                    statusType = TaskStatus.POSTPONED;
                    break;
                case "500_NOTDUE":
                    statusType = TaskStatus.NOT_DUE;
                    break;
                case "600_ADDRESSED":
                    statusType = TaskStatus.ADDRESSED;
                    break;
                // The raw satisfied status is reported as COMPLETED.
                case "700_SATISFIED":
                    statusType = TaskStatus.COMPLETED;
                    break;
                case "800_AGED_OUT":
                    statusType = TaskStatus.AGED_OUT;
                    break;
                case "900_EXCLUDED":
                    statusType = TaskStatus.EXCLUDED;
                    break;
                // Any unrecognized status string becomes UNKNOWN, so isDueOrOverdue is false for
                // it.
                default:
                    statusType = TaskStatus.UNKNOWN;
                    break;
            }
        }
        return statusType;
    }

    /**
     * Get the task status text
     */
    public String getStatusText() { return statusText; }

    /**
     * Get due date override text
     */
    public String getDueDateOverride() { return dueDateOverride; }

    /**
     * Get the task update information
     * @return Information relating to updating the task
     */
    public TaskUpdateInformation getUpdateInformation()
    {
        return updateInformation;
    }

    /**
     * Check whether the task is due or overdue. "Due soon" is also considered due.
     * @return True if due, overdue, or due soon. False otherwise.
     */
    public boolean isDueOrOverdue()
    {
        // A PENDING task is never due here, whatever its raw status, because the pending check
        // wins in getStatusType.
        switch(getStatusType())
        {
            case OVERDUE:
            case DUE:
            case DUE_SOON:
                return true;
        }
        return false;
    }

    /**
     * Check whether this Health Maintenance item has a scheduled Order associated with it.
     */
    public boolean isScheduledOrder()
    {
        // Treats an absent HasScheduledOrder value as false.
        return hasScheduledOrder == null ? false : hasScheduledOrder;
    }

    /**
     * The postponed or due date
     */
    public Date getEffectiveDueDate()
    {
        // A postponement date takes precedence over the original due date. The result is null when
        // neither is set.
        return postponedDate != null ? postponedDate : dueDate;
    }

    /**
     * Returns the scheduling reason for visit id for this task. This value is "" for tasks that do not
     * have one.
     */
    public String getSchedReasonForVisitId() {
        // Normalizes null to "" so callers can test with isEmpty().
        return StringUtils.isNullOrEmpty(schedReasonForVisitId) ? "" : schedReasonForVisitId;
    }

    /**
     * Whether this task has a scheduled appointment
     */
    public boolean hasScheduledAppointment() {
        return schedAppointmentDate != null;
    }

    /**
     * Returns the date that this task is scheduled for, or null if it is not scheduled
     */
    public Date getScheduledAppointmentDate() {
        return schedAppointmentDate;
    }

    /**
     * Whether this task can be scheduled
     */
    public boolean canScheduleTask(PatientContext context) {
        // The checks run from cheapest to most costly. Any failing check blocks scheduling, and
        // context must not be null.
        if (hasScheduledAppointment())
            return false;

        // A task with an update still pending cannot be scheduled until that update finishes.
        if (getStatusType() == TaskStatus.PENDING)
            return false;

        // Scheduling requires the Health Maintenance Scheduling feature
        if(!context.getOrganization().supportsFeature(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }

        return TodoHelper.isHealthReminderScheduleEnabled(context);
    }

    /**
     * Whether this task can be scheduled AND selected with a reason
     */
    public boolean canScheduleWithReason(PatientContext context) {
        // The first three checks match canScheduleTask. This path checks the make-appointment
        // setting instead of the reminder schedule setting, and it also needs a visit reason.
        if (hasScheduledAppointment()) {
            return false;
        }

        if (getStatusType() == TaskStatus.PENDING) {
            return false;
        }

        if(!context.getOrganization().supportsFeature(SupportedFeature.HM_SCHEDULING)) {
            return false;
        }

        // If scheduling with a reason is not enabled
        if(!TodoHelper.isMakeAppointmentEnabled(context)) {
            return false;
        }

        // Also requires a visit reason. A task with no reason cannot be scheduled through this
        // path even when every other check passes.
        return !getSchedReasonForVisitId().isEmpty();
    }

    @Override
    public boolean matches(TaskMatcher matcher) {
        // This class never matches any matcher.
        return false;
    }

    /**
     * With keys 2 and 5 this returns -3, so the key 2 task sorts first; equal keys give 0.
     */
    public int compareByPriority(HealthAdvisory otherTask) {
        // A negative result means this task sorts first. Subtraction can overflow if the keys are
        // near the int limits.
        return priorityKey - otherTask.priorityKey;
    }
}
