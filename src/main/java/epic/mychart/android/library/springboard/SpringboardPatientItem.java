package epic.mychart.android.library.springboard;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * Interface for items which need a source (a patient object)
 */

interface SpringboardPatientItem extends ISpringboardItem {
    /**
     * Returns whether this item should be shown for the given patient.
     */
    boolean isVisibleTo(IWPPatient patient);
}
