package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API that opens patient education content in a web view.
 */
public interface IEducationWebViewComponentAPI extends IComponentAPI {

    /**
     * @param patientContext The PatientContext
     * @param context The context
     * @param educationTopic The education topic to show
     * @param taskId The ID of the to-do task the education belongs to
     * @param taskInstant The instant of the to-do task
     * @param taskName The name of the to-do task
     * @return The Intent that shows the education, or null when it cannot be shown
     */
    Intent getEducationIntent(final PatientContext patientContext, final Context context, final String educationTopic,
                              final String taskId, final String taskInstant, final String taskName);
}
