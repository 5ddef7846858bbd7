/*
 * Decides whether the medications features may be shown for a context, and builds the encounter
 * medications screen. Each access check tests its conditions in a fixed order and returns the
 * first failing result; ACCESS_ALLOWED comes only when every check passes.
 */
package com.brivitra.patientengagement.medications;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsParentFragment;

public class MedicationsComponentAPI implements IMedicationsComponentAPI {
    /**
     * A missing context, patient or organization gives NOT_AUTHENTICATED. A patient granted the
     * deny security point gives MISSING_SECURITY. An organization without the encounter-specific
     * medications feature gives MISSING_SERVER_UPDATE.
     */
    @Override
    public ComponentAccessResult getEncounterMedicationsAccess(EncounterContext encounterContext) {
        if (encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Unlike the other checks, holding this permission blocks access instead of granting it.
        if (encounterContext.getPatient().isAllowedFor("DENYMyChartNowMedications")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!encounterContext.getOrganization().supportsFeature(SupportedFeature.ENCOUNTERSPECIFIC_MEDICATIONS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult getMedicationsAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Here the permission must be present, and no server feature is checked.
        if (!patientContext.getPatient().isAllowedFor("MedsReview")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getEncounterMedicationsFragment(EncounterContext encounterContext, String activityTitle) {
        // Returns null instead of a fragment when the context or patient is missing, so callers
        // must handle a null screen.
        if (encounterContext == null || encounterContext.getPatient() == null) {
            return null;
        }
        return EncounterSpecificMedicationsParentFragment.newInstance(encounterContext, activityTitle);
    }
}
