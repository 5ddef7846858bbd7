/*
 * Gson wrapper for the details response: the record sits under "PushNotification", and the getter
 * returns null when that key is absent.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a push notification record
 */
public class PushNotificationResponse {

    @SerializedName("PushNotification")
    private PushNotificationDetails pushNotification;

    public PushNotificationResponse(){}

    public PushNotificationDetails getPushNotification() {
        return this.pushNotification;
    }
}
