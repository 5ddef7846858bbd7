package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The MedicationsComponentAPI contains methods necessary Medications functionality
 */
public interface IMedicationsComponentAPI extends IComponentAPI{
    /**
     * Inflates the view for A patient's medications
     * @param encounterContext The context to display encounter medications
     * @param orgId An organization ID to filter medications. (Optional - may pass null)
     * @return The view showing medications
     */
    Fragment getEncounterMedicationsFragment(final EncounterContext encounterContext, final String orgId);

    /**
     * Checks to see if we have access to the Encounter Medications Service
     * @param encounterContext EncounterContext
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getEncounterMedicationsAccess(final EncounterContext encounterContext);

    /**
     * Checks to see if we have access to Medications
     * @param patientContext PatientContext
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getMedicationsAccess(PatientContext patientContext);
}
