package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new cost estimates
 */
@SuppressWarnings("unused")
public interface IWPNewEstimatesAlert extends IWPAlert {
}
