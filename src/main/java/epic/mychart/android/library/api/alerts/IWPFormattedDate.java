package epic.mychart.android.library.api.alerts;

/**
 * A date, already formatted for display, that belongs to an Alert
 */
@SuppressWarnings("unused")
public interface IWPFormattedDate {

    /**
     * @return Whether the date falls on today
     */
    boolean isToday();

    /**
     * @return The formatted date (only the time when the date is today and has a time)
     */
    String getFormattedDate();

    /**
     * @return The formatted time of the date, or null if there is none
     */
    String getFormattedTime();
}
