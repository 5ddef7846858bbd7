/*
 * Gson fills the single opt-in status field from the "OptInStatus" key of a two-factor response.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorOptInStatus;
import com.google.gson.annotations.SerializedName;

public class OptInStatusResponse {
    @SerializedName("OptInStatus")
    private TwoFactorOptInStatus optInStatus;
}
