/*
 * Groups task instances that share a due date and notification bucket, and sums them up for
 * display. Instances enter through addInstance: the first one fixes the group's bucket, date and
 * task info, and any instance that is actionable now marks the group mandatory. Status, status
 * texts and counts are worked out again from the instances on every call. The group is parceled,
 * but its two time zone fields are not written.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskGroup implements Parcelable, TaskMatcher {
    /**
     * Kept in insertion order; getInstances returns this live list, and copyInstances can make two
     * groups share it.
     */
    protected List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
    protected NotificationGroup notificationGroup;
    protected Date date;
    protected TaskInfo taskInfo;
    /**
     * Becomes true once any added instance is actionable now; addInstance never sets it back to
     * false.
     */
    protected boolean mandatory;
    protected boolean collapsed;
    // Time zone information taken from the schedule of the most recently added instance
    private TimeZoneInfo startBucket = TodoHelper.getLocalTimeZoneInfo();
    /**
     * Paired with startBucket: both start as the local zone and are replaced on every addInstance
     * call, so the schedule of the last instance added wins. After unparceling, both hold the
     * local default.
     */
    private TimeZoneInfo endBucket = TodoHelper.getLocalTimeZoneInfo();

    public TaskGroup() {
        mandatory = collapsed = false;
        notificationGroup = null;
        date = null;
        taskInfo = null;
    }

    /**
     * Starts empty, then adds one instance, so the group takes that instance's bucket, due time
     * and task info.
     */
    public TaskGroup(TaskInstance instance) {
        mandatory = collapsed = false;
        notificationGroup = null;
        date = null;
        taskInfo = null;
        addInstance(instance);
    }

    /**
     * Reads in the order writeToParcel writes: bucket, task info, nullable date, the two flags,
     * then the instances.
     */
    public TaskGroup(Parcel in) {
        notificationGroup = in.readParcelable(NotificationGroup.class.getClassLoader());
        taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());
        date = TodoHelper.readNullableDate(in);
        // Two slots, matching the two-element array that writeToParcel writes for mandatory and
        // collapsed.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        mandatory = flags[0];
        collapsed = flags[1];
        in.readTypedList(taskInstances, TaskInstance.CREATOR);
    }

    /**
     * The instance and its schedule must be non-null. Bucket, date and task info are set only
     * while still null, so the first instance added fixes them even if later ones differ.
     */
    public void addInstance(TaskInstance instance) {
        taskInstances.add(instance);
        if (instance.isActionableNow()) {
            mandatory = true;
        }
        if (notificationGroup == null) {
            notificationGroup = instance.getBucket();
        }
        if (date == null) {
            date = instance.getDueTime();
        }
        if (taskInfo == null) {
            taskInfo = instance.getTaskInfo();
        }
        startBucket = instance.getSchedule().getNotificationTimeZone();
        endBucket = instance.getSchedule().getServerTimeZone();
    }

    public List<TaskInstance> getInstances() {
        return taskInstances;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public Date getScheduledDate() {
        return TodoHelper.computeNotificationTime(getDate(), getNotificationGroup(), startBucket, endBucket);
    }

    // This is the beginning of the day
    public Date getStartOfDay() {
        return DateUtil.startOfDay(date);
    }

    public NotificationGroup getNotificationGroup() {
        return notificationGroup;
    }

    public void setNotificationGroup(NotificationGroup group) {
        notificationGroup = group;
    }

    public int getStatusCode() {
        // Passes the GENERIC task type, so the icon depends only on the overall status from
        // getStatus.
        return TaskInstance.getTaskIcon(Task.TaskType.GENERIC, getStatus());
    }

    public String getStatusText(Context context) {
        return TaskInstance.getStatusLabel(context, Task.TaskType.GENERIC, getStatus());
    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public PatientContext getPatientContext() {
        // Scans in insertion order and returns the first non-null context; an empty group, or one
        // with no contexts, gives null.
        for (TaskInstance instance : taskInstances) {
            // Returning the first non-null context as there should always be only one valid context.
            // We will ignore the presence of multiple contexts for now.

            if (instance.getPatientContext() != null) {
                return instance.getPatientContext();
            }
        }
        return null;
    }

    public String getMedicationStatusText(Context context) {
        int completed = countCompleted();
        int skipped = countSkipped();
        // Counts every instance that is neither completed nor skipped, which takes in both
        // incomplete and unknown ones.
        int missed = getInstanceCount() - (completed + skipped);
        // An empty group also lands here, since missed and the count are both 0, giving the
        // all-remaining text with 0.
        if (missed == getInstanceCount()) {
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(missed));

        } else if (missed == 0) {
            // With nothing remaining and nothing completed, every instance was skipped.
            if (completed == 0) {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            } else if (skipped == 0) {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            }
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken, Integer.toString(completed), Integer.toString(skipped));

        } else {
            // Example: 4 instances with 1 completed and 1 skipped give missed 2; neither count is
            // 0, so the last string is used with 1, 1 and 2.
            if (completed == 0) {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining, Integer.toString(skipped), Integer.toString(missed));
            } else if (skipped == 0) {
                return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining, Integer.toString(completed), Integer.toString(missed));
            }
            return context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining, Integer.toString(completed), Integer.toString(skipped), Integer.toString(missed));
        }
    }

    /**
     * INCOMPLETE while any instance is neither completed nor skipped; otherwise SKIPPED if at
     * least one was skipped, else COMPLETED. For example, 2 completed and 1 skipped give SKIPPED,
     * and an empty group gives COMPLETED.
     */
    public Task.TaskStatus getStatus() {
        Task.TaskStatus globalStatus = Task.TaskStatus.INCOMPLETE;
        int completed = countCompleted();
        int skipped = countSkipped();
        int missed = getInstanceCount() - (completed + skipped);
        if (missed == 0) {
            if (skipped > 0) {
                globalStatus = Task.TaskStatus.SKIPPED;
            } else {
                globalStatus = Task.TaskStatus.COMPLETED;
            }
        }
        return globalStatus;
    }

    // Convenience function for in past navigation
    public boolean isPastDay() {
        return DateUtil.isPastDay(DateUtil.startOfDay(getDate()));
    }

    public boolean isFinished() {
        Task.TaskStatus status = getStatus();
        return (status == Task.TaskStatus.COMPLETED || status == Task.TaskStatus.SKIPPED);
    }

    public boolean isSkipped() {
        return (getStatus() == Task.TaskStatus.SKIPPED);
    }

    public boolean isPending() {
        // True while DateUtil.isInPast reports the scheduled notification time as not yet past.
        return !DateUtil.isInPast(getScheduledDate());
    }

    public int getInstanceCount() {
        return taskInstances.size();
    }

    public int countRequiredIncomplete() {
        return countIncomplete(true);
    }

    /**
     * With required_only false, counts every INCOMPLETE instance; with true, only those that are
     * also actionable now. Skipped, completed and unknown instances are not counted.
     */
    public int countIncomplete(boolean required_only) {
        int cnt = 0;
        for (TaskInstance i : taskInstances) {
            switch (i.getStatus()) {
                case INCOMPLETE:
                    if (!required_only || i.isActionableNow()) {
                        cnt++;
                    }
                    break;
                default:
                    break;
            }
        }
        return cnt;
    }

    public int countSkipped() {
        int cnt = 0;
        for (TaskInstance i : taskInstances) {
            switch (i.getStatus()) {
                case SKIPPED:
                    cnt++;
                    break;
                default:
                    break;
            }
        }
        return cnt;
    }

    public int countCompleted() {
        int cnt = 0;
        for (TaskInstance i : taskInstances) {
            switch (i.getStatus()) {
                case COMPLETED:
                    cnt++;
                    break;
                default:
                    break;
            }
        }
        return cnt;
    }

    @Override
    public boolean matches(TaskMatcher obj) {
        if (obj instanceof TaskGroup) {
            TaskGroup other = (TaskGroup) obj;
            // Compare dates and notification groups
            if (getDate().equals(other.getDate()) && getNotificationGroup() != null && other.getNotificationGroup() != null && getNotificationGroup().equals(other.getNotificationGroup())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(notificationGroup, flags);
        dest.writeParcelable(taskInfo, flags);
        TodoHelper.writeNullableDate(dest, date);
        // mandatory is written first and collapsed second, the order the Parcel constructor reads
        // them in.
        dest.writeBooleanArray(new boolean[]{mandatory, collapsed});
        dest.writeTypedList(taskInstances);

    }

    public static final Creator<TaskGroup> CREATOR = new Creator<TaskGroup>() {

        @Override
        public TaskGroup createFromParcel(Parcel in) {
            return new TaskGroup(in);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };


    /**
     * Assigns the other group's list object instead of copying it, so later additions to either
     * group show in both; mandatory, date, bucket and task info are left as they were.
     */
    public void copyInstances(TaskGroup group) {
        taskInstances = group.taskInstances;
    }
}
