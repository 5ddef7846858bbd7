/*
 * A TaskGroup that, besides the task instances held by TaskGroup, owns a list of MedsGroupTask
 * children. Each count method starts from the parent's result and adds one for each matching child
 * group, so a child group counts as a single unit no matter how many instances it holds.
 * getMedicationStatusText turns the completed, skipped and remaining counts into one localized
 * summary string. The Parcel layout is TaskGroup's fields followed by the typed list of child
 * groups.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class MedsBucketTask extends TaskGroup implements Parcelable {

    /**
     * Child groups; each one adds exactly one to the counts below.
     */
    private List<MedsGroupTask> medsGroupTasks = new ArrayList<MedsGroupTask>();

    public MedsBucketTask() {
    }

    public MedsBucketTask(Parcel parcel) {
        super(parcel);
        // Read after the parent's fields, matching the order in writeToParcel.
        parcel.readTypedList(medsGroupTasks, MedsGroupTask.CREATOR);
    }

    public MedsBucketTask(TaskInstance inst) {
        super(inst);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(medsGroupTasks);
    }

    public void addMedsGroupTask(MedsGroupTask task) {
        medsGroupTasks.add(task);
    }

    public List<MedsGroupTask> getMedsGroupTasks() {
        return medsGroupTasks;
    }

    @Override
    public int getInstanceCount() {
        // For example, 2 direct instances plus 3 child groups gives 5.
        return super.getInstanceCount() + getMedsGroupTasks().size();
    }

    @Override
    public int countCompleted() {
        int completedCount = super.countCompleted();
        for (MedsGroupTask medsGroupTask : medsGroupTasks) {
            // Each child's status comes from MedsGroupTask.getStatus, which is COMPLETED only if
            // all of its instances are completed; a partly done child adds nothing here.
            switch (medsGroupTask.getStatus()) {
                case COMPLETED:
                    completedCount++;
            }
        }
        return completedCount;
    }

    @Override
    public int countSkipped() {
        int skippedCount = super.countSkipped();
        for (MedsGroupTask medsGroupTask : medsGroupTasks) {
            switch (medsGroupTask.getStatus()) {
                case SKIPPED:
                    skippedCount++;
            }
        }
        return skippedCount;
    }

    @Override
    public int countRequiredIncomplete() {
        int requiredIncompleteCount = super.countRequiredIncomplete();
        for (TaskGroup group : getMedsGroupTasks()) {
            // Counts each mandatory child group that is not finished once.
            if (group.isMandatory() && !group.isFinished()) {
                requiredIncompleteCount++;
            }
        }

        return requiredIncompleteCount;
    }

    @Override
    public int countIncomplete(boolean onlyRequired) {
        int incompleteCount = super.countIncomplete(onlyRequired);
        for (TaskGroup group : getMedsGroupTasks()) {
            // With onlyRequired false, every unfinished child counts; with true, only mandatory
            // ones do.
            if (!group.isFinished() && (!onlyRequired || group.isMandatory())) {
                incompleteCount++;
            }
        }

        return incompleteCount;
    }

    @Override
    public int getStatusCode() {
        // Uses the MAR task type with this bucket's own status to pick the icon.
        return TaskInstance.getTaskIcon(Task.TaskType.MAR, getStatus());
    }

    @Override
    public String getStatusText(Context context) {
        return TaskInstance.getStatusLabel(context, Task.TaskType.MAR, getStatus());
    }

    @Override
    public String getMedicationStatusText(Context context) {
        int completedCount = countCompleted();
        int skippedCount = countSkipped();
        // Example: 5 total, 2 completed and 1 skipped gives 5 - (2 + 1) = 2 remaining, which
        // reaches the last branch and formats "2, 1, 2".
        int remainingCount = getInstanceCount() - (completedCount + skippedCount);

        String statusStr;
        //None marked as taken/not taken.
        if (remainingCount == getInstanceCount()) {
            statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(remainingCount));
        }

        //All marked taken/not taken.
        else if (remainingCount == 0) {
            // No remaining and none completed means every item was skipped.
            if (completedCount == 0) {
                statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            } else if (skippedCount == 0) {
                statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            } else {
                statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken,
                        Integer.toString(completedCount), Integer.toString(skippedCount));
            }
        }

        //Some marked taken/not taken.
        else {
            // Some remain; the three cases depend on whether any were completed, skipped or both.
            if (completedCount == 0)
            {
                statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining,
                        Integer.toString(skippedCount), Integer.toString(remainingCount));
            } else if (skippedCount == 0)
            {
                statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining,
                        Integer.toString(completedCount), Integer.toString(remainingCount));
            } else
            {
                statusStr = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining,
                        Integer.toString(completedCount), Integer.toString(skippedCount), Integer.toString(remainingCount));
            }
        }

        return statusStr;
    }

    public static final Creator<MedsBucketTask> CREATOR = new Creator<MedsBucketTask>() {
        @Override
        public MedsBucketTask createFromParcel(Parcel source) {
            return new MedsBucketTask(source);
        }

        @Override
        public MedsBucketTask[] newArray(int size) {
            return new MedsBucketTask[size];
        }
    };

    /**
     * Assigns the source's lists by reference, so afterwards both objects share the same lists and
     * changes through either are seen by both.
     */
    public void copyFrom(MedsBucketTask source) {
        this.taskInstances = source.taskInstances;
        this.medsGroupTasks = source.medsGroupTasks;
    }
}
