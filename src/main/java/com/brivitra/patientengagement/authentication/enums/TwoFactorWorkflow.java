/*
 * Names the two-factor workflows and tells whether one runs after login.
 */
package com.brivitra.patientengagement.authentication.enums;

/**
 * The two-factor authentication workflows a user can go through.
 */
public enum  TwoFactorWorkflow {
    Unknown,
    LoginWithoutDeliverySelection,
    Login,
    OptIn,
    OptOut,
    Enrollment;

    /**
     * Returns true only for OptIn and OptOut. Every other workflow returns false.
     */
    public boolean isPostLoginWorkflow() {
        switch (this) {
            case OptIn:
            case OptOut:
                return true;
            case LoginWithoutDeliverySelection:
            case Login:
            case Unknown:
            case Enrollment:
            default:
                return false;
        }
    }
}
