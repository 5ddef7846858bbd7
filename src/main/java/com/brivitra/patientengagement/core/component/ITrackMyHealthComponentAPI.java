package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * This allows you to create the intent for the Track My Health Component
 */
public interface ITrackMyHealthComponentAPI extends IComponentAPI {

    /**
     * Returns the intent for the TrackMyHealth component
     * @param context The context
     * @return The intent for the TrackMyHealth activity
     */
    Intent getTrackMyHealthIntent(final PatientContext patientContext, final Context context);

}
