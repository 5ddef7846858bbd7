package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Describes the public API for the HealthSummaryBridgingComponent
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    /**
     * Gets the fragment for displaying the Health Summary
     * @param context The context to display the Fragment, generally the calling context.
     * @return The HealthSummaryFragment
     */
    Fragment getHealthSummaryFragment(final Context context);
}
