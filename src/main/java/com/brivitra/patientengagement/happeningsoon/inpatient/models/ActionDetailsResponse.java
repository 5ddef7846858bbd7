/*
 * Gson wrapper whose EventDetails field carries one InpatientTask; the getter returns it as
 * parsed, null when absent.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class ActionDetailsResponse {
    @SerializedName("EventDetails")
    private InpatientTask eventDetails;

    public InpatientTask getEventDetails() {
        return this.eventDetails;
    }
}
