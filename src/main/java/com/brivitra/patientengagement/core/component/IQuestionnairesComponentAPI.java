package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the Questionnaires component; getQuestionnairesFragmentFor takes an epichttp value,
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
     * Gets the Questionnaires Fragment for an epichttp value.
     * @param patientContext The PatientContext
     * @param context The context
     * @param epichttp The epichttp value passed to the handleepichttp action
     * @return The Questionnaires Fragment
     */
    Fragment getQuestionnairesFragmentFor(final PatientContext patientContext, final Context context, final String epichttp);

    /**
     * Checks to see if we have access to the Questionnaires Service
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getQuestionnairesAccess(final PatientContext patientContext);
}
