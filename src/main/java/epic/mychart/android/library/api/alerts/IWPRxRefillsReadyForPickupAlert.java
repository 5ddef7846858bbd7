package epic.mychart.android.library.api.alerts;

/**
 * An Alert for prescription refills that are ready for pickup
 */
@SuppressWarnings("unused")
public interface IWPRxRefillsReadyForPickupAlert extends IWPAlert {
}
