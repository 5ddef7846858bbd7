/*
 * COVID testing status codes 0 to 3. Gson maps JSON through the @SerializedName strings, and
 * fromValue maps an int code by searching the constants in order.
 */
package com.brivitra.patientengagement.infectioncontrol.data;

import com.google.gson.annotations.SerializedName;

public enum TestingStatus {
    @SerializedName("0")
    Unknown(0),
    @SerializedName("1")
    Detected(1),
    @SerializedName("2")
    NotDetected(2),
    @SerializedName("3")
    Pending(3);

    private int _value;

    TestingStatus(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Returns null for a code that matches no constant; for example, 7 gives null.
     */
    public static TestingStatus fromValue(int value) {
        for (TestingStatus status : values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        return null;
    }
};
