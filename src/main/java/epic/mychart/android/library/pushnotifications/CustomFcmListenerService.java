package epic.mychart.android.library.pushnotifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns incoming FCM payloads into local notifications and forwards token changes to registration.
 */
public class CustomFcmListenerService extends FirebaseMessagingService {
    public static String RECEIVED_FIREBASE_TOKEN = "CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN";
    public static String RECEIVED_COMPANION_NOTIFICATION = "CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Register the new token with the server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Passing the token lets the registration job skip fetching it again from Firebase.
        intent.putExtra(RECEIVED_FIREBASE_TOKEN, token);
        RegistrationIntentService.enqueue(this, intent);
    }

    /**
     * Takes the text after the last dash, so "abc-123" gives "123"; a string with no dash, or one
     * ending in a dash, gives "". A null customerId throws.
     */
    public static String getOrgId(String customerId) {
        int index = customerId.lastIndexOf('-');
        if (index >= 0) {
            String orgId = customerId.substring(index + 1);
            if (!StringUtils.isNullOrEmpty(orgId)) {
                return orgId;
            }
        }
        return "";
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if(message == null || message.getData() == null) {
            return;
        }
        processRemoteMessage(message.getData());
    }


    /**
     * Process a notification received.
     *
     * @param data The data received from the push notification
     */
    public void processRemoteMessage(Map<String, String> data) {
        if (data == null) {
            return;
        }

        String payload = data.get("payload");
        if (StringUtils.isNullOrEmpty(payload)) {
            return;
        }

        try {
            JSONObject payloadJson = getJsonObjectPayload(payload);

            // A payload without both alert text and customerID is dropped silently, with no
            // notification.
            if (!payloadJson.isNull("alert") && !payloadJson.isNull("customerID")) {
                String alert = payloadJson.getString("alert");

                String orgId = getOrgId(payloadJson.getString("customerID"));
                String title;
                if (!payloadJson.isNull("messageTitle")) {
                    title = payloadJson.getString("messageTitle");
                } else {
                    // With no messageTitle the app name is used instead; if that is empty too, no
                    // notification is posted.
                    title = MyChartManager.getApplicationName(this);
                    if (TextHelper.isNullOrEmpty(title)) {
                        return;
                    }
                }

                String notificationId = "";
                if (!payloadJson.isNull("notificationID")) {
                    notificationId = payloadJson.getString("notificationID");
                }

                // Every posted notification uses a new id, so later notifications do not replace
                // earlier ones.
                int localNotificationId = getNextNotificationId();
                String notificationSource = "";
                if (!payloadJson.isNull("notificationSource")) {
                    notificationSource = payloadJson.getString("notificationSource");
                }

                boolean isCareCompanion = TextHelper.equalsIgnoreCaseNullSafe(notificationSource,"CareCompanion");
                // The source may be "VirtualCare#Tasks"; only the part before the first '#' is
                // compared with "VirtualCare". "CareCompanion" must match the whole string.
                if (TextHelper.equalsIgnoreCaseNullSafe(notificationSource.split("#")[0], "VirtualCare") || isCareCompanion) {
                    Intent notificationBroadcastIntent = new Intent(RECEIVED_COMPANION_NOTIFICATION);
                    // The companion broadcast goes out before deciding between the to-do and the
                    // normal notification, so listeners are told in both cases.
                    sendBroadcastToLocalBroadcastManager(notificationBroadcastIntent);

                    // Only VirtualCare sources that list "Tasks" after a '#', or CareCompanion,
                    // get a to-do notification. Other VirtualCare sources fall through to a normal
                    // one.
                    if (TextHelper.containsItem(notificationSource, "#", "Tasks", false) ||
                            isCareCompanion) {
                        sendToDoNotification(title, alert, localNotificationId, notificationId, orgId);
                        return;
                    }
                }

                sendNotification(title, alert, localNotificationId, notificationId, orgId);
            }
        } catch (JSONException jsonException) {
            // Malformed payloads and any other failure are logged and swallowed, so a bad message
            // never crashes the service.
            Log.e("JSONException", jsonException.toString());
        } catch (Exception ex) {
            Log.e("PayloadException", ex.toString());
        }
    }

    /**
     * Sends a broadcast to the LocalBroadcastManager
     *
     * @param intentToBroadcast the intent to broadcast
     * @return boolean true if the intent was broadcast and false if broadcast failed
     */
    public boolean sendBroadcastToLocalBroadcastManager(Intent intentToBroadcast) {
        return LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentToBroadcast);
    }

    /**
     * Returns the JSONObject for a push notification payload.
     *
     * @param payloadStr stringified payload from push notification
     * @return {@link JSONObject} for the given payload
     * @throws JSONException if the payload is not valid JSON
     */
    public JSONObject getJsonObjectPayload(String payloadStr) throws JSONException {
        return new JSONObject(payloadStr);
    }

    /**
     * Creates a notification and sends it to Notification Manager
     *
     * @param title      Title for the notification
     * @param message    Message to put in the notification
     * @param localNotificationId Id to post the notification under
     * @param notifToken The notification token returned with the message
     * @param orgId Organization Id that sent the notification
     */
    public void sendNotification(String title, String message, int localNotificationId, String notifToken, String orgId) {
        NotificationHelper.showNotificationWithUrl(this, title, message, localNotificationId, notifToken, orgId, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Creates a to-do notification and sends it to Notification Manager
     *
     * @param title      Title for the notification
     * @param message    Message to put in the notification
     * @param localNotificationId Id to post the notification under
     * @param notifToken The notification token returned with the message
     * @param orgId Organization Id that sent the notification
     */

    public void sendToDoNotification(String title, String message, int localNotificationId, String notifToken, String orgId) {
        NotificationHelper.showTodoNotification(this, title, message, localNotificationId, notifToken, orgId, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Returns the next available notification id, saves it in shared preferences until it's requested again
     *
     * @return a notification id, unique by the number of time we've generated one
     */
    private static synchronized int getNextNotificationId() {
        // Synchronized so that two messages arriving together cannot read the same stored value.
        // Returns the old value, so the first id is 0, then 1, and so on.
        int pushNotificationId = AppPreferences.getIntOrDefault("FirebaseMessagingService#PushNotificationID", 0);
        AppPreferences.setInt("FirebaseMessagingService#PushNotificationID", pushNotificationId + 1);
        return pushNotificationId;
    }
}
