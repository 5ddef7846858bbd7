package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the Questionnaires component; getQuestionnairesFragmentFor narrows to one organization,
 * while getQuestionnairesFragment takes none.
 */
public interface IQuestionnairesComponentAPI extends IComponentAPI {

    /**
     * @param patientContext The PatientContext
     * @param context The context
     * @return Returns the Questionnaires Fragment
     */
    Fragment getQuestionnairesFragment(final PatientContext patientContext, final Context context);


    /**
     * Gets the Questionnaires Fragment for an organization.
     * @param patientContext The PatientContext
     * @param context The context
     * @param orgContext An organization ID to filter questionnaires. (Optional - may pass null)
     * @return The Questionnaires Fragment
     */
    Fragment getQuestionnairesFragmentFor(final PatientContext patientContext, final Context context, final String orgContext);

    /**
     * Checks to see if we have access to the Questionnaires Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getQuestionnairesAccess(final PatientContext patientContext);
}
