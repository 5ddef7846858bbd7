/*
 * Gson wrapper reading the response's Schedule field as an InpatientTimeline, returned through one
 * getter.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class ScheduleResponse {
    @SerializedName("Schedule")
    private InpatientTimeline schedule;

    public InpatientTimeline getSchedule() {
        return this.schedule;
    }
}
