/*
 * Gson wrapper that reads the EventDetails field of a response as EventInstructions and exposes it
 * through one getter.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class EventDetailsResponse {
    @SerializedName("EventDetails")
    private EventInstructions eventDetails;

    public EventInstructions getEventDetails() {
        return this.eventDetails;
    }
}
