package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API that opens a questionnaire of a to-do task.
 */
public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {

    /**
     * @param patientContext The PatientContext
     * @param context The context
     * @param questionnaireId The ID of the questionnaire
     * @param taskId The ID of the to-do task the questionnaire belongs to
     * @param taskInstant The instant of the to-do task
     * @return The Intent that shows the questionnaire, or null when it cannot be shown
     */
    Intent getQuestionnaireIntent(final PatientContext patientContext, final Context context, final String questionnaireId,
                                  final String taskId, final String taskInstant);
}
