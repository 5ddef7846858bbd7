package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.models.Task.TaskType;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskInfo implements Parcelable {
    private String taskId;
    private String title;
    private String summary;
    private String footer;
    private String tag;
    private TaskType taskType;
    /**
     * Starts as an empty list so the Parcel constructor can fill it in place with readTypedList,
     * and so hasProgress sees an empty list rather than null by default.
     */
    private List<FlowsheetRow> flowsheetRows = new ArrayList<>();
    private Medication medication;
    private EducationPoint educationPoint;
    private QuestionnaireSeries questionnaire;
    /**
     * Boxed so that an unset flag differs from false inside this object; isRequired and the parcel
     * helper both treat null as false.
     */
    private Boolean required;
    private Date dueDate;
    private int sortOrder;

    public TaskInfo() {
    }

    public TaskInfo(Parcel in) {
        taskId = in.readString();
        // The type arrives as the long written by getLongValue and is mapped back through
        // TaskType.fromCategoryValue.
        taskType = TaskType.fromCategoryValue(in.readLong());
        title = in.readString();
        summary = in.readString();
        footer = in.readString();
        tag = in.readString();
        medication = in.readParcelable(Medication.class.getClassLoader());
        educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        questionnaire = in.readParcelable(QuestionnaireSeries.class.getClassLoader());
        in.readTypedList(flowsheetRows, FlowsheetRow.CREATOR);
        // Reads the one-element array that writeRequiredFlag wrote; a null flag was written as
        // false, so it comes back as false, not null.
        readRequiredFlag(in);
        dueDate = TodoHelper.readNullableDate(in);
        sortOrder = in.readInt();
    }

    @Override
    public int describeContents() {  return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        // taskType must be set before parceling, because its long value is written
        // unconditionally.
        dest.writeLong(taskType.getLongValue());
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(footer);
        dest.writeString(tag);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);
        dest.writeParcelable(questionnaire, flags);
        dest.writeTypedList(flowsheetRows);
        writeRequiredFlag(dest);
        TodoHelper.writeNullableDate(dest, dueDate);
        dest.writeInt(sortOrder);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTaskType(TaskType type) {
        this.taskType = type;
    }

    public TaskType getTaskType() {
        return this.taskType;
    }

    public void setMedication(Medication med) {
        this.medication = med;
    }

    public Medication getMedication() {
        return this.medication;
    }

    public EducationPoint getEducationPoint() {
        return educationPoint;
    }

    public void setEducationPoint(EducationPoint educationPoint) {
        this.educationPoint = educationPoint;
    }

    public QuestionnaireSeries getQuestionnaire() {
        return this.questionnaire;
    }

    public void setQuestionnaire(QuestionnaireSeries series) {
        this.questionnaire = series;
    }

    public Boolean isRequired() {
        // Unboxes without risk of a null unboxing error: null and false both give false.
        return required != null && required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public List<FlowsheetRow> getFlowsheetRows() {
        return flowsheetRows;
    }

    public void setFlowsheetRows(List<FlowsheetRow> flowsheetRows) {
        this.flowsheetRows = flowsheetRows;
    }

    /**
     * A threshold task (the required flag) with at least one flowsheet row records a value that is
     * shown as progress against the row's threshold.
     */
    public boolean hasProgress() {
        return isRequired() && flowsheetRows != null && !flowsheetRows.isEmpty();
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    private void writeRequiredFlag(Parcel parcel) {
        if (parcel != null) {
            // Written as a one-element array so readRequiredFlag can read it back into a buffer of
            // the same length.
            parcel.writeBooleanArray(new boolean[] {
                    required != null && required
            });
        }
    }

    private void readRequiredFlag(Parcel parcel) {
        // The buffer length must equal the written array's length of one; if the parcel is null,
        // the flag is left unchanged.
        boolean[] flags = new boolean[1];
        if (parcel != null) {
            parcel.readBooleanArray(flags);
            required = flags[0];
        }
    }
}
