package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Helper class that manages patient name display.
 */
public final class PatientNames {

    /**
     * Returns the legal name of a patient if it is available, or their name.
     * @param patient The patient to get the name for.
     * @return The given patient's preferred name to display.
     */
    public static String getDisplayName(PatientAccess patient) {
        // Prefers the legal name and falls back to the name when the legal name is null or empty.
        String displayName = patient.getLegalName();
        if (!StringUtils.isNullOrEmpty(displayName)) {
            return displayName;
        }

        return patient.getName();
    }

    /**
     * Returns the refusal text for a given patient.
     * @param context The associated context.
     * @param patient The patient to get refusal text for.
     * @return The refusal text.
     */
    public static String getRefusalText(Context context, PatientAccess patient, boolean preferNickname) {
        // Returns an empty string when the patient has no allowed service areas, so no refusal
        // text is formatted.
        if (!patient.hasAllowedServiceAreas()) {
            return "";
        }

        String patientName;
        if (preferNickname) {
            // When preferNickname is true, the nickname is used as it is, with no fallback if it
            // is empty.
            patientName = patient.getNickname();
        } else {
            patientName = !StringUtils.isNullOrEmpty(patient.getLegalName()) ?
                    patient.getLegalName() : patient.getName();
        }

        return context.getString(R.string.wp_patient_refusal_name, patientName, CurrencyFormatter.formatAllowedServiceAreas(context, patient));
    }
}
