/*
 * Maps the numeric link codes 0, 1, 2 and 4 in the JSON to link types through Gson's
 * SerializedName. Code 3 has no constant.
 */
package com.brivitra.patientengagement.medications.model;

import com.google.gson.annotations.SerializedName;

/**
 * Enum that represents order linking options
 */
public enum OrderLinkType {
    @SerializedName("0")
    BLANK,

    @SerializedName("1")
    FOLLOWED_BY,

    @SerializedName("2")
    OR,

    @SerializedName("4")
    AND
}
