package com.brivitra.patientengagement.core.component;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * The MedicationsBridgingComponentAPI contains methods necessary Medications functionality
 */
public interface IMedicationsBridgingComponentAPI extends IComponentAPI{
    /**
     * Inflates the view for A patient's medications
     * @param activity The activity to display the fragment
     * @return The view showing medications for the current user
     */
    Fragment getMedicationsBridgingFragment(Activity activity);

    /**
     * Checks to see if the Medications component is enabled
     * @return true if the Medications Bridging component is enabled
     */
    boolean isMedicationsBridgingEnabled();
}
