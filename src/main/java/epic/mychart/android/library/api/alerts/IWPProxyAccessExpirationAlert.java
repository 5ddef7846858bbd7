package epic.mychart.android.library.api.alerts;

/**
 * An Alert for proxy access that is about to expire
 */
@SuppressWarnings("unused")
public interface IWPProxyAccessExpirationAlert extends IWPAlert {

    /**
     * @return The date the access expires
     */
    IWPFormattedDate getExpirationDate();
}
