/*
 * Pairs a read status with the time it was entered. EducationElement takes the status of the last
 * entry in its list as the element's current read state.
 */
package com.brivitra.patientengagement.education.models;

import com.brivitra.patientengagement.education.enums.ReadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class StatusEntry {
    @SerializedName("Status")
    private ReadStatus status;

    @SerializedName("EnteredAt")
    private Date enteredAt;

    public StatusEntry(ReadStatus status, Date enteredAt) {
        this.status = status;
        this.enteredAt = enteredAt;
    }

    public ReadStatus getStatus() {
        return status;
    }
}
