package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The IProblemListComponentAPI contains methods necessary for obtaining information from the ProblemList Component
 */
public interface IProblemListComponentAPI extends IComponentAPI{
    /**
     * Inflates the view for the problem list for an Encounter
     * @param encounterContext The EncounterContext
     * @param orgContext Organization ID
     * @return The view showing the problem list for the given encounter
     */
    Fragment getEncounterProblemListFragment(final EncounterContext encounterContext, final String orgContext);

    /**
     * Checks to see if we have access to the Problem List Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getProblemListAccess(final PatientContext patientContext);

    /**
     * Checks to see if we have access to the Encounters Problem List Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getEncounterProblemListAccess(EncounterContext encounterContext);
}
