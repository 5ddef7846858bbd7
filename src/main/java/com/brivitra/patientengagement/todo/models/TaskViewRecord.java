/*
 * Builds a serializable record pairing a task instance's ID and instant with an integer action
 * code taken from ViewAction.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * Record of an action taken on a task instance
 */
public class TaskViewRecord {
    public enum ViewAction {
        TASK_INSTANCE_VIEWED(21);

        private final int _value;

        ViewAction(int value) {
            _value = value;
        }

        public int getIntegerValue() {
            return _value;
        }
    }

    /**
     * The ID of the task being viewed
     */
    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("TaskInstant")
    private String taskInstant;

    @SerializedName("Action")
    private int action;

    /**
     * Copies the values once at construction, so later changes to the task instance do not reach
     * this record; a null instance or task info throws NullPointerException.
     */
    public TaskViewRecord(TaskInstance taskInstance, ViewAction action)
    {
        taskId = taskInstance.getTaskInfo().getTaskId();
        taskInstant = taskInstance.getTaskInstant();
        this.action = action.getIntegerValue();
    }
}
