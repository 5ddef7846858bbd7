package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the results of updating a task instance
 */
public class TaskUpdateResponse {

    /**
     * The ID of the task being updated
     */
    @SerializedName("TaskID")
    private String taskId;

    /**
     * The instant of the task instance being updated
     */
    @SerializedName("TaskInstant")
    private String taskInstant;

    /**
     * The status of the update
     */
    @SerializedName("Status")
    private long status;

    /**
     * Deserialized only. There is no setter.
     */
    @SerializedName("Success")
    private boolean success;

    /**
     * Deserialized but never read within this class.
     */
    @SerializedName("EducationPointStatus")
    private int educationPointStatus;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskInstant() {
        return taskInstant;
    }

    public void setTaskInstant(String taskInstant) {
        this.taskInstant = taskInstant;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public boolean isSuccess() { return success; }
}
