package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Described the public API of the ShareEveywhereComponent
 */
public interface IShareEverywhereComponentAPI extends IComponentAPI {
    // Checks to see if we have access to ShareEverywhere Service
    // @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
    ComponentAccessResult getShareAccess(final PatientContext patientContext);

    // Inflates the view for share pertaining to a patient.
    // @param patientContext PatientContext
    // @return The ShareEverywhere Fragment
    Fragment getShareFragment(final PatientContext patientContext);
}
