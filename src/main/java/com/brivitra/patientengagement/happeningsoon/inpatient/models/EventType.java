/*
 * Gson maps the numeric string codes "1" through "6" of a Type field to these event kinds;
 * InpatientEvent chooses its icon and title from them.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The different types of inpatient events.
 */
public enum EventType {
    @SerializedName("1")
    USER_EVENT,

    @SerializedName("2")
    MEDICATION_ADMINISTRATION,

    @SerializedName("3")
    NURSING_TASK,

    @SerializedName("4")
    SURGERY,

    @SerializedName("5")
    APPOINTMENT,

    @SerializedName("6")
    HOV_APPOINTMENT
}
