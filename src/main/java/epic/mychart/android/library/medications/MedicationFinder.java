package epic.mychart.android.library.medications;

import java.util.List;

public final class MedicationFinder {

    /**
     * Case-insensitive. Returns the first match, or null when none matches or the name is null.
     */
    public static Medication findByName(String medicationName, List<Medication> medicationList) {
        for (Medication medication : medicationList) {
            if (medication.getName().equalsIgnoreCase(medicationName)) {
                return medication;
            }
        }

        return null;
    }

    /**
     * Finds the medication with the given ID. Returns null when none matches or the ID is null.
     */
    public static Medication findMatching(String medicationId, List<Medication> medicationList) {
        if (medicationId == null) {
            return null;
        }
        for (Medication medication : medicationList) {
            if (medicationId.equals(medication.getId())) {
                return medication;
            }
        }

        return null;
    }
}
