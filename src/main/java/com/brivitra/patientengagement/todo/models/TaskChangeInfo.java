package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The object that will be used to create more specific task actions (ex: TasksAddedChangeAction, MessageSentChangeAction) once parsed.
 */

public class TaskChangeInfo {

    @SerializedName("ChangeActionType")
    private int changeActionType;

    @SerializedName("TasksAdded")
    private List<Task> tasksAdded;

    @SerializedName("SingleRecipientInfoAvailable")
    private boolean singleRecipientInfoAvailable;

    @SerializedName("ProviderContacted")
    private EscalationProvider providerContacted;

    /**
     * Based on the values of the object's member variables, creates either an object of a class that
     * extends TaskChangeAction, or nothing
     * @return The created action, or null for an unknown change type
     */
    public TaskChangeAction createAction() {
        // Only the fields for the matching type are used. The others are ignored.
        TaskChangeAction.ChangeType actionType = TaskChangeAction.ChangeType.fromInt(changeActionType);

        switch (actionType) {
            case TASKS_ADDED_CHANGE:
                return new TasksAddedChangeAction(actionType, tasksAdded);
            case MESSAGE_SENT_CHANGE:
                return new MessageSentChangeAction(actionType, singleRecipientInfoAvailable, providerContacted);
            // Unknown types produce null, so callers must check for it.
            default:
                return null;
        }
    }
}
