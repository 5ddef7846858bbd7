/*
 * Gson-mapped list of patient-created tasks under Tasks; the list starts empty, so a missing key
 * yields an empty list, not null.
 */
package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TaskListResponse {

    @SerializedName("Tasks") private List<PatientCreatedTask> tasks = new ArrayList<>();

    public List<PatientCreatedTask> getTasks() {
        return tasks;
    }

}
