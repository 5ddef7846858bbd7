package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A to-do task as sent by the server, parceled field by field; the parcel order in the constructor
 * and writeToParcel must stay identical.
 */
public class Task implements Parcelable{
    @SerializedName("TaskID")
    //ID for this task
    private String taskId;
    @SerializedName("DocType")
    //The category to which this task belongs
    private Category category;
    @SerializedName("Title")
    //A user-friendly title of the task to be displayed to the patient
    private String title;
    @SerializedName("TaskDescription")
    //[Optional] A description of the task
    private String description;
    @SerializedName("FrequencyID")
    //[Optional] An internal code signifying the frequency of the task
    private String frequencyId;
    @SerializedName("FrequencyDescription")
    //A user-friendly string explaining the task's frequency.
    private String frequencyDescription;
    @SerializedName("StartInstant")
    //The instant in time when this task should first appear to the patient
    private Date startInstant;
    @SerializedName("Medication")
    private Medication medication;
    @SerializedName("EducationPoint")
    private EducationPoint educationPoint;
    @SerializedName("QuestionnaireSeries")
    private QuestionnaireSeries questionnaireSeries;
    @SerializedName("IsFlowsheetThresholdTask")
    //Indicates whether this is a flowsheet threshold task.
    //If the value is NULL then it means false.
    private Boolean thresholdTask = false;
    @SerializedName("FlowsheetRows")
    //A list of flowsheet rows represented by this task
    private List<FlowsheetRow> flowsheetRows = new ArrayList<FlowsheetRow>();
    @SerializedName("TaskInstances")
    //A list of instances of this task
    private List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
    @SerializedName("Occurrences")
    //An integer that represents the occurrence number of this task for a particular date in TaskGroup
    //used while sorting Tasks for the TaskGroup UI
    private int occurrences = 0;
    private TaskInfo taskInfo; // Cache for getTaskInfo()

    public Task() {}

    /**
     * Numeric values match the category numbers used by fromCategoryValue; OVERALL is -1 so that
     * no category maps to it.
     */
    public enum TaskType { //additional tasktype for overall buckets
        MAR(1L), FLOWSHEET(5L), EDUCATION(6L), QUESTIONNAIRE(22L), GENERIC(0L), OVERALL(-1L);

        private final long _val;
        TaskType(long type) {_val = type;}
        public long getLongValue() {return _val;}
        /**
         * Unknown numbers fall back to GENERIC, e.g. 22 gives QUESTIONNAIRE and 7 gives GENERIC.
         */
        public static TaskType fromCategoryValue(long val){
            // Converts a category type into a medscoach task type
            TaskType taskType=TaskType.GENERIC;
            for (TaskType t: values()) {
                if (t.getLongValue()==val) {
                    taskType=t;
                    break;
                }
            }
            return taskType;
        }
    }

    public enum TaskStatus {
        INCOMPLETE(0L), COMPLETED(1L), SKIPPED(5L), UNKNOWN(-1L);

        private final long _val;
        TaskStatus(long type) {_val = type;}
        public long getLongValue() {return _val;}
        /**
         * Unknown numbers fall back to UNKNOWN, e.g. 5 gives SKIPPED and 3 gives UNKNOWN.
         */
        public static TaskStatus fromLongValue(long val) {
            TaskStatus status=TaskStatus.UNKNOWN;
            for (TaskStatus t: values()) {
                if (t.getLongValue()==val) {
                    status=t;
                    break;
                }
            }
            return status;
        }
    }

    /**
     * Each read mirrors a write in writeToParcel at the same position; taskInfo is parceled too,
     * so a cached TaskInfo survives.
     */
    public Task(Parcel in) {
        taskId = in.readString();
        category = in.readParcelable(Category.class.getClassLoader());
        title = in.readString();
        description = in.readString();
        frequencyId = in.readString();
        frequencyDescription = in.readString();
        medication = in.readParcelable(Medication.class.getClassLoader());
        educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        questionnaireSeries = in.readParcelable(QuestionnaireSeries.class.getClassLoader());
        readThresholdFlag(in); //since the threshold flag is boolean
        taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());
        in.readTypedList(flowsheetRows, FlowsheetRow.CREATOR);
        in.readTypedList(taskInstances, TaskInstance.CREATOR);
        setStartInstant(TodoHelper.readNullableDate(in));
        occurrences = in.readInt();
    }

    private void writeThresholdFlag(Parcel out) {
        //The flag is parceled as a one-element boolean array; a null flag is written as false.
        boolean[] _arrayForSerialize = new boolean[]{Boolean.TRUE.equals(thresholdTask)};
        out.writeBooleanArray(_arrayForSerialize);
    }

    private void readThresholdFlag(Parcel in) {
        //The flag is read back from a one-element boolean array.
        boolean[] _arrayForDeserialize = new boolean[1];
        in.readBooleanArray(_arrayForDeserialize);
        // After unparceling the flag is never null, even if it was null before parceling.
        thresholdTask = (boolean)_arrayForDeserialize[0];
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(taskId);
        out.writeParcelable(category, flags);
        out.writeString(title);
        out.writeString(description);
        out.writeString(frequencyId);
        out.writeString(frequencyDescription);
        out.writeParcelable(medication, flags);
        out.writeParcelable(educationPoint, flags);
        out.writeParcelable(questionnaireSeries, flags);
        writeThresholdFlag(out);
        out.writeParcelable(taskInfo, flags);
        out.writeTypedList(flowsheetRows);
        out.writeTypedList(taskInstances);
        TodoHelper.writeNullableDate(out, startInstant);
        out.writeInt(occurrences);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    public List<TaskInstance> getTaskInstances(){
        return taskInstances;
    }

    /**
     * Built once from the task's fields and cached; later edits to title or description do not
     * reach an existing TaskInfo.
     */
    public TaskInfo getTaskInfo() {
        if (taskInfo==null) {
            taskInfo= new TaskInfo();
            taskInfo.setTaskId(taskId);
            taskInfo.setTaskType(getCategory()); //getCategory() returns TaskType
            taskInfo.setTitle(title);
            taskInfo.setSummary(description);
            taskInfo.setTag(frequencyDescription);
            taskInfo.setQuestionnaire(questionnaireSeries);
            taskInfo.setEducationPoint(educationPoint);
            taskInfo.setMedication(medication);
            taskInfo.setFooter(frequencyId);
            taskInfo.setRequired(thresholdTask);
            taskInfo.setFlowsheetRows(flowsheetRows);
            taskInfo.setDueDate(startInstant);
            taskInfo.setSortOrder(occurrences);
        }

        return taskInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A missing category counts as GENERIC, as does any number that matches no TaskType.
     */
    public TaskType getCategory() {
        if (category == null) {
            return TaskType.GENERIC;
        } else {
            return TaskType.fromCategoryValue(category.getNumericValue());
        }
    }

    public Date getStartInstant() {
        return startInstant;
    }

    public void setStartInstant(Date startInstant) {
        this.startInstant = startInstant;
    }
    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public int getOccurrences() {
        return this.occurrences;
    }
}
