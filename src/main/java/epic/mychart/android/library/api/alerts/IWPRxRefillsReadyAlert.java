package epic.mychart.android.library.api.alerts;

/**
 * An Alert for prescription refills that are ready
 */
@SuppressWarnings("unused")
public interface IWPRxRefillsReadyAlert extends IWPAlert {
}
