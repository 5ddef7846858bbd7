package epic.mychart.android.library.api.alerts;

/**
 * An Alert for health reminders that are due
 */
@SuppressWarnings("unused")
public interface IWPHealthRemindersAlert extends IWPAlert {

    /**
     * @return The name of the health reminder
     */
    String getHealthReminderName();
}
