package epic.mychart.android.library.api.alerts;

import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;

/**
 * An Alert for an inpatient lab
 */
@SuppressWarnings("unused")
public interface IWPInpatientLabsAlert extends IPEEncounterAlert, IWPAlert {

    /**
     * @return The ID of the lab
     */
    String getLabId();

    /**
     * @return The name of the lab
     */
    String getLabName();

    /**
     * @return The date of the lab
     */
    IWPFormattedDate getLabDate();
}
