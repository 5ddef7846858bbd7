package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the Preventive Care component.
 */
public interface IPreventiveCareComponentAPI extends IComponentAPI {

    /**
     * @param patientContext The PatientContext
     * @param context The context
     * @return The Preventive Care Fragment
     */
    Fragment getPreventiveCareFragment(final PatientContext patientContext, final Context context);
}
