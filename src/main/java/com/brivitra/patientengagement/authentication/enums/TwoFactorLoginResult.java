/*
 * Maps integer login result codes to values, and turns each result into an error title and message
 * drawn from string resources, where the message can depend on the workflow.
 */
package com.brivitra.patientengagement.authentication.enums;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.google.gson.annotations.SerializedName;

/**
 * Result codes of a two-factor login attempt.
 * The serialized form of each value is its integer code.
 */
public enum TwoFactorLoginResult {
    @SerializedName("0")
    Unknown(0),
    @SerializedName("1")
    Success(1),
    @SerializedName("2")
    Failure(2),
    @SerializedName("3")
    AccountDisabled(3),
    @SerializedName("4")
    RecordLocked(4),
    @SerializedName("5")
    CodeExpired(5),
    @SerializedName("6")
    MustLogout(6);

    private int _value;

    TwoFactorLoginResult(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Searches the values linearly. An unmatched code, for example 7, returns null rather than
     * Unknown.
     */
    public static TwoFactorLoginResult fromValue(int value) {
        for (TwoFactorLoginResult codeSendResult : TwoFactorLoginResult.values()) {
            if (codeSendResult.getValue() == value) {
                return codeSendResult;
            }
        }

        return null;
    }

    /**
     * Only MustLogout and AccountDisabled have a title. Every other result returns an empty
     * string.
     */
    public String getTitleForErrorMessage(Context context) {
        switch (this) {
            case MustLogout:
                return context.getString(R.string.wp_two_factor_error_must_logout_title);
            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled_title);
            case Success:
            case Failure:
            case CodeExpired:
            case Unknown:
            case RecordLocked:
            default:
                return "";
        }
    }

    /**
     * The message for MustLogout depends on the workflow. Enrollment reuses the account-disabled
     * message, while any other workflow gets the must-logout message. Success, Unknown and
     * RecordLocked all fall through to the generic unknown-error text.
     */
    public String getErrorMessage(Context context, TwoFactorWorkflow twoFactorWorkflow) {
        switch (this) {
            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled_message);
            case MustLogout:
                if (twoFactorWorkflow == TwoFactorWorkflow.Enrollment) {
                    return context.getString(R.string.wp_two_factor_error_account_disabled_message);
                } else {
                    return context.getString(R.string.wp_two_factor_error_must_logout_message_code);
                }
            case Failure:
                return context.getString(R.string.wp_two_factor_error_wrong_code);
            case CodeExpired:
                return context.getString(R.string.wp_two_factor_error_code_expired);
            case Success:
            case Unknown:
            case RecordLocked:
            default:
                return context.getString(R.string.wp_two_factor_error_unknown);
        }
    }
}
