/*
 * Gson wrapper reading EventDetails as a ProcedureSummary and returning it through a single
 * getter, null when absent.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class ProcedureDetailsResponse {
    @SerializedName("EventDetails")
    private ProcedureSummary eventDetails;

    public ProcedureSummary getEventDetails() {
        return this.eventDetails;
    }
}
