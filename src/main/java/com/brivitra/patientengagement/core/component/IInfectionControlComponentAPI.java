package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the InfectionControl component, giving its patient fragment and access check.
 */
public interface IInfectionControlComponentAPI extends IComponentAPI {

    /**
     * @param patientContext PatientContext
     * @param title             The title of the screen
     * @return Infection Control Fragment
     */
    Fragment getInfectionControlFragment(final PatientContext patientContext, final String title);


    /**
     * Checks to see if we have access to the Patient Infection Control
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getInfectionControlAccess(final PatientContext patientContext);
}
