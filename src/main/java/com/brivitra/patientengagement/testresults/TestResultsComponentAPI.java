/*
 * Decides whether a patient context may see test results or review them, and builds the test
 * results fragment for a patient or an encounter context, returning null when the context cannot
 * support it.
 */
package com.brivitra.patientengagement.testresults;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.testresults.fragments.TestResultsFragment;

public class TestResultsComponentAPI implements ITestResultsComponentAPI {

    @Override
    public ComponentAccessResult getTestResultsAccess(PatientContext pContext) {
        // Checks run in order and the first failure wins, so a missing context, patient or
        // organization reports NOT_AUTHENTICATED before any security or feature check.
        if (pContext == null || pContext.getPatient() == null || pContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // This security point acts as a deny flag: a patient who is granted it is refused.
        if (pContext.getPatient().isAllowedFor("DENYBEDSIDERESULTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        // Only reached once security passes; the organization's server must support the test
        // results feature.
        if (!pContext.getOrganization().isFeatureAvailable(SupportedFeature.TEST_RESULTS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult getTestResultsReviewAccess(PatientContext pContext) {
        if (pContext == null || pContext.getPatient() == null || pContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Review access needs only the LABS security point and skips the feature check.
        if (!pContext.getPatient().isAllowedFor("LABS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getEncounterTestResultsFragment(EncounterContext context, String appointmentUci) {
        // An encounter context without a patient yields no fragment.
        if (context == null || context.getPatient() == null){
            return null;
        }
        return TestResultsFragment.newInstance(context, appointmentUci);
    }

    @Override
    public Fragment getTestResultsFragment(PatientContext pContext, String appointmentUci) {
        if (pContext == null) {
            return null;
        }
        return TestResultsFragment.newInstance(pContext, appointmentUci);
    }
}
