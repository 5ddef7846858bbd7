package epic.mychart.android.library.googlefit;

/**
 * The outcome of sending synced readings to the server.
 */
public enum SyncResult {
    /**
     * The readings were saved.
     */
    SUCCESS,
    /**
     * The link was removed on the server, for example from another device.
     */
    DISCONNECTED,
    /**
     * The request timed out.
     */
    TIMEOUT,
    /**
     * The server could not save the readings.
     */
    SERVER_ERROR
}
