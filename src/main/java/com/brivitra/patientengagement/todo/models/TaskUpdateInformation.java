/*
 * Carries Gson-mapped details about updating a task, including whether it can be marked complete
 * and whether an update is already pending.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TaskUpdateInformation {

    @SerializedName("CanMarkAsComplete")
    private boolean canMarkAsComplete;

    @SerializedName("EarliestCompletionDateISO")
    private Date earliestCompletionDate;

    /**
     * Read only through getEnteredDate; the field is filled from the EnteredDateISO key during
     * deserialization.
     */
    @SerializedName("EnteredDateISO")
    private Date enteredDate;

    /**
     * When true, HealthAdvisory reports its status as PENDING.
     */
    @SerializedName("IsUpdatePending")
    private boolean updatePending;

    public boolean isCanMarkAsComplete() {
        return canMarkAsComplete;
    }

    public Date getEnteredDate() {
        return enteredDate;
    }

    public boolean isUpdatePending() {
        return updatePending;
    }
}
