package epic.mychart.android.library.healthsummary;

/**
 * Base class for Health Summary items.
 */
public abstract class HealthSummaryItem {

}
