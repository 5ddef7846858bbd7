/*
 * Bundles medication task instances into one displayable group. It derives its title, subtitle,
 * instruction text, shared due time, pinned state and status from those instances. Status is
 * COMPLETED when every instance is completed, SKIPPED when every instance is skipped, and
 * INCOMPLETE otherwise. The Parcel layout is TaskGroup's fields followed by the completed flag.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.Date;
import java.util.List;

public class MedsGroupTask extends TaskGroup implements Parcelable {

    /**
     * Stored and parcelled separately from the status that getStatus computes from instance
     * counts.
     */
    private boolean completed;

    public MedsGroupTask(Parcel parcel) {
        super(parcel);
        // Read after the parent's fields, mirroring writeToParcel.
        boolean[] arrBool = new boolean[1];
        parcel.readBooleanArray(arrBool);
        completed = arrBool[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[]{completed});
    }

    public MedsGroupTask() {
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public static final Creator<MedsGroupTask> CREATOR = new Creator<MedsGroupTask>() {
        @Override
        public MedsGroupTask createFromParcel(Parcel source) {
            return new MedsGroupTask(source);
        }

        @Override
        public MedsGroupTask[] newArray(int size) {
            return new MedsGroupTask[size];
        }
    };


    public MedsGroupTask(TaskInstance instance) {
        super(instance);
    }

    public String getInstructionText(Context context) {
        String instructionText;
        boolean isAnticoag = false;

        List<TaskInstance> instances = this.getInstances();
        if (instances != null && instances.size() > 0) {
            for (TaskInstance inst : instances) {
                // Stops at the first instance whose medication is an anticoagulant order; that one
                // instance is enough to switch to the anticoagulant instruction text.
                if (inst.getTaskInfo().getMedication().isAnticoagOrder()) {
                    isAnticoag = true;
                    break;
                }
            }
        }

        if (isAnticoag) {
            instructionText = context.getString(R.string.wp_todo_medsgroup_instruction_anticoag);
        } else {
            instructionText = context.getString(R.string.wp_todo_medsgroup_instruction);
        }

        return instructionText;
    }

    @Override
    public int getStatusCode() {
        return TaskInstance.getTaskIcon(Task.TaskType.MAR, getStatus());
    }

    @Override
    public String getStatusText(Context context) {
        return TaskInstance.getStatusLabel(context, Task.TaskType.MAR, getStatus());
    }

    public String getMedicationTitle(Context context) {
        List<TaskInstance> instances = this.getInstances();
        if (instances != null && instances.size() > 0) {
            Medication firstMed = instances.get(0).getTaskInfo().getMedication();

            String title = null;

            // With several products, uses the reminder string formatted with the first
            // medication's mdlName. Otherwise it uses the shortName if every instance shares it
            // (for example "A", "A" gives "A"), and falls back to the first medication's mdlName
            // when they differ ("A", "B").
            if (this.hasMultipleProducts()) {
                title = context.getString(R.string.wp_todo_medsgroup_title_reminder, firstMed.getMdlName());
            } else {
                String proposedTitle = firstMed.getShortName();

                // A null shortName on the first medication skips the comparison and goes straight
                // to the mdlName fallback.
                if (proposedTitle != null) {
                    for (TaskInstance inst : instances) {
                        if (!proposedTitle.equals(inst.getTaskInfo().getMedication().getShortName())) {
                            proposedTitle = null;
                            break;
                        }
                    }
                }

                if (proposedTitle == null) {
                    proposedTitle = firstMed.getMdlName();
                }

                title = proposedTitle;
            }

            return title;
        }

        // Returns null when there are no instances.
        return null;
    }

    public String getMedicationSubtitle(Context context) {
        List<TaskInstance> instances = this.getInstances();
        if (instances != null && instances.size() > 0) {
            // Keeps the first medication's friendly name only if every instance resolves to the
            // same name; one mismatch makes the result null.
            String proposedSubtitle = getMedicationName(instances.get(0).getTaskInfo().getMedication(), context);

            if (proposedSubtitle != null) {
                for (TaskInstance inst : instances) {
                    if (!proposedSubtitle.equals(getMedicationName(inst.getTaskInfo().getMedication(), context))) {
                        proposedSubtitle = null;
                        break;
                    }
                }
            }

            return proposedSubtitle;
        }

        return null;
    }

    @Override
    public Task.TaskStatus getStatus() {
        // The checks run in order, so when the total equals both counts, COMPLETED wins. Example:
        // 3 instances with 2 completed and 1 skipped matches neither count and stays INCOMPLETE.
        Task.TaskStatus status = Task.TaskStatus.INCOMPLETE;

        int completedCount = countCompleted();
        int skippedCount = countSkipped();
        int overallCount = getInstanceCount();

        if (overallCount == completedCount) {
            status = Task.TaskStatus.COMPLETED;
        } else if (overallCount == skippedCount) {
            status = Task.TaskStatus.SKIPPED;
        }

        return status;
    }

    public Date getCommonDate() {
        List<TaskInstance> instances = this.getInstances();
        if (instances != null && instances.size() > 0) {
            // Starts from the first instance's due time and becomes null on the first instance
            // whose due time differs; a null first due time is returned as null without comparing.
            Date commonDate = instances.get(0).getDueTime();

            if (commonDate != null) {
                for (TaskInstance inst : instances) {
                    if (!commonDate.equals(inst.getDueTime())) {
                        commonDate = null;
                        break;
                    }
                }
            }

            return commonDate;
        }

        return null;
    }

    /**
     * A group whose instances are all pinned is listed without a time.
     */
    public boolean isPinned() {
        List<TaskInstance> instances = this.getInstances();
        // An empty or missing instance list is never treated as pinned.
        if (instances == null || instances.isEmpty()) {
            return false;
        }
        for (TaskInstance inst : instances) {
            if (!inst.isPinned()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A group whose instances do not share one due time has no time to show.
     */
    public boolean isUnscheduled() {
        // Also true when there are no instances or when the first instance has no due time, since
        // getCommonDate returns null in both cases.
        return getCommonDate() == null;
    }

    public boolean hasMultipleProducts() {
        List<TaskInstance> instances = this.getInstances();
        if (instances != null && instances.size() > 0) {
            // Compares TaskInfo titles, not Medication.productName. A null first title returns
            // true as soon as the loop runs, and a single instance with a title compares only with
            // itself, giving false.
            String firstProductName = instances.get(0).getTaskInfo().getTitle();

            for (TaskInstance inst : instances) {
                String productName = inst.getTaskInfo().getTitle();
                if (firstProductName == null || !firstProductName.equals(productName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getMedicationName(Medication medication, Context context) {
        return TodoHelper.MedicationNames.getSecondaryFriendlyName(medication, context, this.getPatientContext());
    }
}
