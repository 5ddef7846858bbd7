/*
 * Gson-mapped reply listing per-instance update results under TaskInstances; with no default set,
 * the getter returns null when the key is absent.
 */
package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaskInstancesResponse {

    @SerializedName("TaskInstances")
    private List<TaskUpdateResponse> taskInstances;

    @SerializedName("AllSuccess")
    private boolean allSuccess;

    public List<TaskUpdateResponse> getTaskInstances() {
        return taskInstances;
    }
}
