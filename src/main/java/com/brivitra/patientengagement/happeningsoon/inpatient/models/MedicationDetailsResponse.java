/*
 * Gson wrapper reading EventDetails as MedicationDetails, the medication list and linked groups,
 * through one getter.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class MedicationDetailsResponse {
    @SerializedName("EventDetails")
    private MedicationDetails eventDetails;

    public MedicationDetails getEventDetails() {
        return this.eventDetails;
    }
}
