package epic.mychart.android.library.api.alerts;

/**
 * An Alert asking the patient to update their notification preferences
 */
@SuppressWarnings("unused")
public interface IWPUpdateNotificationPreferencesAlert extends IWPAlert {

    /**
     * @return The email address on file
     */
    String getEmail();

    /**
     * @return The phone number on file
     */
    String getPhoneNumber();
}
