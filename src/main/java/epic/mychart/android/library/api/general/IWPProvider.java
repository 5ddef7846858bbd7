package epic.mychart.android.library.api.general;

import java.util.Date;

/**
 * An IWPProvider represents a provider on the patient's care team.
 */
public interface IWPProvider {
    /**
     * @return The ID of the provider
     */
    String getId();

    /**
     * @return The name of the provider
     */
    String getName();

    /**
     * @return The URL of the provider's photo
     */
    String getPhotoUrl();

    /**
     * @return The primary care type of the provider
     */
    String getPcpType();

    /**
     * @return Whether the provider is the patient's primary care provider
     */
    boolean isPcp();

    /**
     * @return The date the provider's time out of contact ends
     */
    Date getOutOfContactEndDate();
}
