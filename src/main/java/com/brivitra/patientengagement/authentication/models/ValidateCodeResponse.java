package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorLoginResult;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the reply to a code check; the status stays null when the key is absent.
 */
public class ValidateCodeResponse {
    @SerializedName("ValidateCodeStatus")
    private TwoFactorLoginResult validateCodeStatus;

    public TwoFactorLoginResult getValidateCodeStatus() {
        return validateCodeStatus;
    }
}
