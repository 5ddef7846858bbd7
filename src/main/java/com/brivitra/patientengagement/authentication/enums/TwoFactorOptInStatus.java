package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * The possible two-factor authentication opt-in statuses of a user.
 */
public enum TwoFactorOptInStatus {
    /**
     * No explicit value field; Gson maps by these names, so order and ordinals play no part in
     * parsing.
     */
    @SerializedName("0")
    Error,
    @SerializedName("1")
    OptedIn,
    @SerializedName("2")
    OptedOut,
    @SerializedName("3")
    Unset;
}
