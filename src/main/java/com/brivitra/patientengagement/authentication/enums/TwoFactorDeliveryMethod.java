/*
 * Lists the ways a two-factor code can be delivered. Each value carries a string code, "0" to "2",
 * that matches its serialized name.
 */
package com.brivitra.patientengagement.authentication.enums;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * The delivery methods a two-factor authentication code can be sent by.
 */
public enum TwoFactorDeliveryMethod {
    @SerializedName("0")
    None("0"),
    @SerializedName("1")
    Email("1"),
    @SerializedName("2")
    SMS("2");

    private String _value;

    TwoFactorDeliveryMethod(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    /**
     * Scans the values in order and compares codes with StringUtils.areEqual. For example, "2"
     * returns SMS, and an unmatched code such as "3" returns null.
     */
    public static TwoFactorDeliveryMethod fromValue(String value) {
        for (TwoFactorDeliveryMethod deliveryMethod : TwoFactorDeliveryMethod.values()) {
            if (StringUtils.areEqual(deliveryMethod.getValue(), value)) {
                return deliveryMethod;
            }
        }

        return null;
    }

}
