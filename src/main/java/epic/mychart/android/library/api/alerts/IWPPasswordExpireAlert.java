package epic.mychart.android.library.api.alerts;

/**
 * An Alert for a password that is about to expire
 */
@SuppressWarnings("unused")
public interface IWPPasswordExpireAlert extends IWPAlert {

    /**
     * @return The date the password expires
     */
    IWPFormattedDate getExpirationDate();
}
