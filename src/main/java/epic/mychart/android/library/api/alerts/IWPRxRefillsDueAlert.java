package epic.mychart.android.library.api.alerts;

/**
 * An Alert for prescription refills that are due
 */
@SuppressWarnings("unused")
public interface IWPRxRefillsDueAlert extends IWPAlert {

    /**
     * @return The number of days until the refill is due
     */
    Integer getNumberOfDays();

    /**
     * @return The name of the prescription
     */
    String getRxName();
}
