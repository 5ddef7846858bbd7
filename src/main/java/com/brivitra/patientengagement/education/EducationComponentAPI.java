package com.brivitra.patientengagement.education;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.education.titles.TitlesFragment;

/**
 * The EducationComponent implementation of the IEducationComponentAPI.
 */

public class EducationComponentAPI implements IEducationComponentAPI {

    @Override
    public ComponentAccessResult getPatientEducationAccess(PatientContext patientContext) {
        // The final flag selects the patient-mode security check rather than the encounter-mode
        // one.
        return checkAccess(patientContext, false);
    }

    @Override
    public ComponentAccessResult getEncounterEducationAccess(EncounterContext encounterContext) {
        return checkAccess(encounterContext, true);
    }

    @Override
    public Fragment getPatientEducationFragment(PatientContext patientContext, String deepLinkId){
        return TitlesFragment.newInstance(patientContext, deepLinkId);
    }

    @Override
    public Fragment getEncounterEducationFragment(EncounterContext encounterContext, String deepLinkId){
        return TitlesFragment.newInstance(encounterContext, deepLinkId);
    }

    /**
     * A method that checks if either the patient or encounter context has access to education.
     * @param patientContext The PatientContext to check for access.
     * @param isEncounterContext Boolean used to indicate if the patientContext is from an encounter.
     * @return ComponentAccessResult object with the respective result (e.g. ACCESS_ALLOWED vs NOT_AUTHENTICATED)
     */
    private ComponentAccessResult checkAccess(PatientContext patientContext, boolean isEncounterContext) {
        // Get patient and organization
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization org = patientContext.getOrganization();
        // Missing patient or organization is reported before any security or feature check.
        if (patient == null || org == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // The two modes use opposite logic. Encounter mode is denied when DENYBEDSIDEEDUCATION is
        // allowed, while patient mode is denied when EDUCATIONLIST is not allowed.
        if ((isEncounterContext ? patient.isAllowedFor("DENYBEDSIDEEDUCATION") :
                !patient.isAllowedFor("EDUCATIONLIST"))) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        // Checked last, so a missing-security result takes precedence over a missing server
        // feature.
        if (!org.supportsFeature(SupportedFeature.EDUCATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

}
