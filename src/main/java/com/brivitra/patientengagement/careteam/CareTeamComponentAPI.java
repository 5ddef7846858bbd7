/*
 * Decides whether the care-team views may be shown for a patient or an encounter, and builds the
 * matching fragment only when access is allowed. Each access check runs in a fixed order and
 * returns the first failing result: missing context first, then the patient's security flag, then
 * the organization's server feature. The three fragment getters reuse these checks and return null
 * instead of a fragment for any result other than allowed.
 */
package com.brivitra.patientengagement.careteam;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * Concrete implementation of the Care Team Component class. Checks for the appropriate access and creates
 * the relevant fragments.
 */

public class CareTeamComponentAPI implements ICareTeamComponentAPI {
    @Override
    public ComponentAccessResult getPatientCareTeamAccess(PatientContext patientContext) {
        // Any missing piece of the context counts as not authenticated, which also keeps the later
        // checks from calling methods on null objects.
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if(!patientContext.getPatient().isAllowedFor("ProviderWidgetList")){
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CLINICAL_INFO)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult getEncounterCareTeamAccess(EncounterContext encounterContext) {
        if(encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null ||
                encounterContext.getEncounter() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Unlike the patient check, this flag denies access: a patient who is allowed for it is
        // refused with a security result.
        if(encounterContext.getPatient().isAllowedFor("DENYBedsideCareTeam")){
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if(!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getEncounterCareTeamFragment(EncounterContext encounterContext, String emptyText) {
        // The access check already returns not authenticated for a null context, so a null context
        // here yields null.
        if (getEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return EncounterSpecificProviderWidgetFragment.newInstance(encounterContext, emptyText);
        }

        return null;
    }

    @Override
    public Fragment getPatientCareTeamFragment(PatientContext patientContext, String emptyText) {
        // Returns null, not an empty fragment, whenever access is anything but allowed, so callers
        // must handle a missing view.
        if (patientContext != null && getPatientCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return ProviderListFragment.newInstance(patientContext, false, emptyText);
        }

        return null;
    }

    @Override
    public Fragment getEncounterDetailFragment(EncounterContext encounterContext, String patientName) {
        // Shares the encounter access rule with the widget fragment, so for a given encounter both
        // appear or neither does.
        if (getEncounterCareTeamAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return ProviderBioFragment.newInstance(encounterContext, patientName, false);
        }

        return null;
    }
}
