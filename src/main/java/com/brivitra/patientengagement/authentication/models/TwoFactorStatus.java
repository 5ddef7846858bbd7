/*
 * Holds the flags of a two-factor result and turns them into a localized error title and message
 * from the module's string resources. The title is produced only for a forced logout, while the
 * message picks a single cause in a fixed order of priority.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.google.gson.annotations.SerializedName;

public class TwoFactorStatus{

    @SerializedName("Success")
    private boolean success;
    @SerializedName("PasswordVerified")
    private boolean passwordVerified;
    @SerializedName("PhoneInvalid")
    private boolean phoneInvalid;
    @SerializedName("EmailInvalid")
    private boolean emailInvalid;
    @SerializedName("MustLogout")
    private boolean mustLogout;

    public boolean getSuccess() {
        return success;
    }

    public boolean getPasswordVerified() {
        return passwordVerified;
    }

    public boolean getPhoneInvalid() {
        return phoneInvalid;
    }

    public boolean getEmailInvalid() {
        return emailInvalid;
    }

    public boolean getMustLogout() {
        return mustLogout;
    }

    /**
     * Every case except a forced logout yields an empty string, never null.
     */
    public String getErrorTitle(Context context) {
        if (getMustLogout())
            return context.getString(R.string.wp_two_factor_error_must_logout_title);
        else
            return "";
    }

    /**
     * Checks run in this order: logout, invalid email, invalid phone, then unverified password.
     * With both mustLogout and emailInvalid set, the logout message wins. An unverified password
     * counts only in a post-login workflow; otherwise the method falls through to the
     * unknown-error message.
     */
    public String getErrorMessage(Context context, TwoFactorWorkflow workflow) {
        if (getMustLogout())
            return context.getString(R.string.wp_two_factor_error_must_logout_message_password);
        else if (getEmailInvalid())
            return context.getString(R.string.wp_two_factor_error_invalid_email);
        else if (getPhoneInvalid())
            return context.getString(R.string.wp_two_factor_error_invalid_phone);
        else if (!getPasswordVerified() && workflow.isPostLoginWorkflow()) {
            return context.getString(R.string.wp_two_factor_error_incorrect_password);
        }
        return context.getString(R.string.wp_two_factor_error_unknown);
    }
}
