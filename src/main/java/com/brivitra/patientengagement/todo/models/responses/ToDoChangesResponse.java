package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * List of to do changes from the server.
 */
public class ToDoChangesResponse {

    /**
     * No default is set, so this is null when the server omits the field.
     */
    @SerializedName("ToDoChanges")
    private List<ToDoChange> toDoChanges;

    public List<ToDoChange> getToDoChanges() {
        return toDoChanges;
    }

}
