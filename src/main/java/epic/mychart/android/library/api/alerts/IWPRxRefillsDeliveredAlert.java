package epic.mychart.android.library.api.alerts;

/**
 * An Alert for prescription refills that have been delivered
 */
@SuppressWarnings("unused")
public interface IWPRxRefillsDeliveredAlert extends IWPAlert {
}
