package epic.mychart.android.library.healthsummary;

/**An interface that dictates a method that tells the BaseHealthSummaryFragment subclasses to refresh their RecyclerViews.*/
public interface HealthSummaryRefreshListener {
    /**
     * A method that tells the BaseHealthSummaryFragment subclasses to refresh their RecyclerViews.
     */
    void refresh();
}
