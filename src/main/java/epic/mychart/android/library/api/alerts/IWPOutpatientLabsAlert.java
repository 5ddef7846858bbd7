package epic.mychart.android.library.api.alerts;

/**
 * An Alert for an outpatient lab
 */
@SuppressWarnings("unused")
public interface IWPOutpatientLabsAlert extends IWPAlert {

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
