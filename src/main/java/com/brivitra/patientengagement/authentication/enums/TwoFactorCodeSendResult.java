package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Result codes of a request to send a two-factor authentication code.
 * The serialized form of each value is its integer code.
 */
public enum TwoFactorCodeSendResult {
    @SerializedName("0")
    Unknown(0),
    @SerializedName("1")
    CodeDelivered(1),
    @SerializedName("2")
    DeviceTrusted(2),
    @SerializedName("3")
    NoDeliveryMethods(3),
    /**
     * OtherFailure uses 99, so codes are not contiguous and ordinals cannot stand in for values.
     */
    @SerializedName("99")
    OtherFailure(99);

    private int _value;

    TwoFactorCodeSendResult(int value) {
        _value = value;
    }
    public int getValue() {
        return _value;
    }

    /**
     * Returns null for any code not listed, including 4 through 98.
     */
    public static TwoFactorCodeSendResult fromValue(int value) {
        for (TwoFactorCodeSendResult codeSendResult : TwoFactorCodeSendResult.values()) {
            if (codeSendResult.getValue() == value) {
                return codeSendResult;
            }
        }

        return null;
    }
}
