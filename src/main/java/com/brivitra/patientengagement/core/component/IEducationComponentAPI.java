package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the Education component, with fragments and access checks for both patient and encounter
 * scope.
 */
public interface IEducationComponentAPI extends IComponentAPI {

    /**
     * Inflates the view for Educational data pertaining to an Encounter.
     * @param encounterContext EncounterContext
     * @param orgId An organization ID to filter education. (Optional - may pass null)
     * @return The Education Fragment
     */
    Fragment getEncounterEducationFragment(final EncounterContext encounterContext, final String orgId);

    /**
     * @param patientContext PatientContext
     * @param orgId             An organization ID to filter education. (Optional; may pass null)
     * @return The Education Fragment
     */
    Fragment getPatientEducationFragment(final PatientContext patientContext, final String orgId);

    /**
     * Checks to see if we have access to the Patient Education
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getPatientEducationAccess(final PatientContext patientContext);

    /**
     * Checks to see if have access to the Encounter Education Task Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getEncounterEducationAccess(final EncounterContext encounterContext);
}
