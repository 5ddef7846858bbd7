package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The ITestResultDetailComponentAPI contains methods necessary for obtaining information from the TestResultDetail Component
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI{

    /***
     * Returns an intent to launch the TestResultDetail activity
     * @param patientContext The patient's context
     * @param context The calling context
     * @param compKey The id for the component result
     * @return An Intent to launch the TestResults Detail component
     */
    Intent getTestResultDetailIntent(final PatientContext patientContext, final Context context,
                                     String compKey, String materialName,
                                     IOrganizationInfo organizationInfo, String recordDate,
                                     String birthSex);

    /**
     * Checks to see if have access to the TestResultsDetail Task Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */

    ComponentAccessResult getTestResultDetailAccess(final PatientContext patientContext, final IOrganizationInfo orgContext);
}
