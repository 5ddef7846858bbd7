/*
 * Gson wrapper reading EventDetails as an InpatientComment; UserEventDetailsFragment treats a null
 * wrapper or null details as a failure.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class EventDetailsWrapper {
    @SerializedName("EventDetails")
    private InpatientComment eventDetails;

    public InpatientComment getEventDetails() {
        return this.eventDetails;
    }
}
