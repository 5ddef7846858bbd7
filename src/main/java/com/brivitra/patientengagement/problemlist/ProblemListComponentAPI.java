/*
 * Decides whether a patient or an encounter may use the problem list, and builds the encounter
 * problem list screen. Both access checks first require a context with a patient and an
 * organization, returning NOT_AUTHENTICATED otherwise. They then apply their own rules in a fixed
 * order, so the first failing check decides the result.
 */
package com.brivitra.patientengagement.problemlist;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.problemlist.encounter.ProblemListParentFragment;

public class ProblemListComponentAPI implements IProblemListComponentAPI {


    @Override
    public ComponentAccessResult getEncounterProblemListAccess(EncounterContext encounterContext) {
        if (encounterContext == null
                || (encounterContext.getPatient() == null)
                || (encounterContext.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Holding the deny key blocks access even on a server that supports the feature, because
        // this security check runs before the feature check.
        if (encounterContext.getPatient().isAllowedFor("DENYMyChartNowProblemList")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        else if (!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.PROBLEM_LIST)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public ComponentAccessResult getProblemListAccess(PatientContext patientContext) {
        if (patientContext == null
                || (patientContext.getPatient() == null)
                || (patientContext.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Patient-level access depends only on the HealthIssues security point; no server feature
        // is checked here.
        if (!patientContext.getPatient().isAllowedFor("HealthIssues")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Nullable
    @Override
    public Fragment getEncounterProblemListFragment(EncounterContext context, String title) {
        // Returns null rather than a fragment when there is no context or no patient; the
        // organization is not checked here.
        if (context == null || context.getPatient() == null) {
            return null;
        }
        return ProblemListParentFragment.newInstance(context, title);
    }

}
