package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new messages
 */
@SuppressWarnings("unused")
public interface IWPNewMessagesAlert extends IWPAlert {

    /**
     * @return The name of the provider who sent the message
     */
    String getProviderName();

    /**
     * @return The subject of the message
     */
    String getMessageSubject();

    /**
     * @return The ID of the message
     */
    String getMessageId();
}
