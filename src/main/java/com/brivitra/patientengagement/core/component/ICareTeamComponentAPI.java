package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The CareTeamComponentAPI contains methods necessary for obtaining information from the CareTeam Component
 */
public interface ICareTeamComponentAPI extends IComponentAPI{
    /**
     * Inflates the view for a Patient's Care Team.
     * @param patientContext The PatientContext
     * @param orgContext An organization ID to filter the care team. (Optional - may pass null)
     * @return The view showing the Patient's Care Team
     */
    Fragment getPatientCareTeamFragment(final PatientContext patientContext, final String orgContext);

    /**
     * Inflates the view for an encounter's Care Team
     * @param encounterContext EncounterContext
     * @param orgContext Organization ID
     * @return The view showing the encounter's Care Team
     */
    Fragment getEncounterCareTeamFragment(final EncounterContext encounterContext, final String orgContext);

    /**
     * Inflates the view for Details of a Providers the Patient's Care Team
     * @param encounterContext EncounterContext
     * @param orgContext Organization ID
     * @return The view showing the encounter's Care Team Detail
     */
    Fragment getEncounterDetailFragment(final EncounterContext encounterContext, final String orgContext);

    /**
     * Checks to see if we have access to the Encounter Care Team Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getEncounterCareTeamAccess(final EncounterContext encounterContext);

    /**
     * Checks to see if we have access to the Care Team Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getPatientCareTeamAccess(final PatientContext patientContext);
}
