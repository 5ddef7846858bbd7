/*
 * Decides whether the COVID status screen may be shown for a patient context and, if so, builds
 * the fragment for it. getInfectionControlFragment runs getInfectionControlAccess first and builds
 * a CovidStatusFragment only on ACCESS_ALLOWED. It also passes in the result of
 * hasLabDetailSecurity, so the fragment knows whether it may show test results.
 */
package com.brivitra.patientengagement.infectioncontrol;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.infectioncontrol.covidstatus.CovidStatusFragment;

public class InfectionControlComponentAPI implements IInfectionControlComponentAPI {
    @Override
    public ComponentAccessResult getInfectionControlAccess(PatientContext patientContext) {
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();

        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // A true result here blocks access, so the patient must not hold this right.
        if (patient.isAllowedFor("DENYINFECTIOUSDISEASESTATUS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // An organization without the COVID_STATUS feature gives MISSING_SERVER_UPDATE, even when
        // the patient's rights would allow access.
        if(!organization.supportsFeature(SupportedFeature.COVID_STATUS)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public boolean hasLabDetailSecurity(PatientContext patientContext) {
        // With no patient there is nothing to check, so lab details are treated as not allowed.
        IPEPatient patient = patientContext.getPatient();

        if (patient == null) {
            return false;
        }

        return patient.isAllowedFor("LABDETAILS");
    }

    @Override
    public Fragment getInfectionControlFragment(PatientContext patientContext, String title) {
        // The null check comes first because getInfectionControlAccess reads from patientContext
        // without checking it. Callers get null whenever access is not allowed.
        if(patientContext != null &&
                getInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED){
            return CovidStatusFragment.newInstance(patientContext, hasLabDetailSecurity(patientContext), title);
        }
        return null;
    }
}
