package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The ITestResultsComponentAPI contains methods necessary for obtaining information from the TestResultsComponent
 */
public interface ITestResultsComponentAPI extends IComponentAPI{


    /**
     * Inflates the view for TestResults pertaining to all organizations within a patient
     * @param patientContext The Patient Context for which to display test results
     * @param start The start date for which to load test results that are within the range
     * @return The list of fragment containing the list of test results
     */
    Fragment getTestResultsFragment(final PatientContext patientContext, final String start);

    /**
     * Inflates the view for Test Results pertaining to a selected encounter.
     * @param encounterContext EncounterContext
     * @return The Test Result Fragment
     */
    Fragment getEncounterTestResultsFragment(final EncounterContext encounterContext, final String start);

    /**
     * Checks to see if have access to the TestResultsReview Task Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getTestResultsReviewAccess(final PatientContext encounterContext);

    /**
     * Checks to see if have access to the TestResults Task Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getTestResultsAccess(final PatientContext patientContext);
}
