/*
 * Carries the result of sending a two-factor code, which Gson reads from the "SendCodeStatus" key.
 * The getter returns null when the key is absent.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorCodeSendResult;
import com.google.gson.annotations.SerializedName;

public class SendCodeResponse {
    @SerializedName("SendCodeStatus")
    private TwoFactorCodeSendResult sendCodeStatus;

    public TwoFactorCodeSendResult getSendCodeStatus() {
        return sendCodeStatus;
    }
}
