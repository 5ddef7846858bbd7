/*
 * Precision levels for an event's date; Gson maps the serialized strings "1" through "4" onto
 * these constants in order.
 */
package com.brivitra.patientengagement.happeningsoon.models;

import com.google.gson.annotations.SerializedName;

public enum DateSpecificity {

    @SerializedName("1")
    EXACT,

    @SerializedName("2")
    NEARBY,

    @SerializedName("3")
    TIME_OF_DAY,

    @SerializedName("4")
    DAY_ONLY;

}
