package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.utilities.TextHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton container to hold data relating to the status of any currently pending push notification.
 */
public class PushNotificationData {

    private static PushNotificationData instance;
    /**
     * Key order is the priority order: getPrimaryKeyName returns the first of these keys that is
     * present.
     */
    private final String[] KEYS = {"mid", "orderid", "csn", "dat", "ltkid", "ltkinst"};
    private final Map<String, String> values;
    private String notificationId;
    private String pendingDestination;

    private PushNotificationData() {
        values = new HashMap<>();
        notificationId = "";
        pendingDestination = "";
    }

    /**
     * @return an instance of PushNotificationData
     */
    public static PushNotificationData getInstance() {
        if (instance == null) {
            instance = new PushNotificationData();
        }
        return instance;
    }

    /**
     * @return A push notification id to be used for requesting the deep link url.
     */
    public String getNotificationId() {
        return notificationId;
    }

    /**
     * Sets the notification id, or clears it if the input is null or empty
     * @param notificationId Push notification id
     */
    public void setNotificationId(String notificationId) {
        if (TextHelper.isNullOrEmpty(notificationId)) {
            clearNotificationId();
        } else {
            this.notificationId = notificationId;
        }
    }

    /**
     * Clears the cached notification id
     */
    public void clearNotificationId() {
        this.notificationId = "";
    }

    /**
     *
     * @return the current pending destination
     */
    public String getDestination() {
        return pendingDestination;
    }

    /**
     * Sets the destination, or clears it if the input is null or empty
     * @param customerId destination to set, usually a composite customer id
     */
    public void setDestination(String customerId) {
        if (TextHelper.isNullOrEmpty(customerId)) {
            clearDestination();
        }
        else {
            this.pendingDestination = customerId;
        }
    }

    /**
     * Clears the pending destination
     */
    public void clearDestination() {
        this.pendingDestination = "";
    }

    /**
     * @return The notification destination wprid
     */
    public String getWprId() {
        // Returns null when no "wprid" value has been stored.
        return values.get("wprid");
    }

    public String getFeature() {
        return values.get("feature");
    }

    public String getPrimaryKeyName() {
        for (String key : KEYS) {
            if (values.containsKey(key)) {
                return key;
            }
        }
        // When no key is found, getPrimaryKeyValue looks up "", which normally gives null.
        return "";
    }

    public String getPrimaryKeyValue() {
        return values.get(getPrimaryKeyName());
    }

    public String getValue(String key){
        return values.get(key);
    }

    public String getUrl(){
        return values.get("url");
    }

    /**
     * Set the url to be stored for later launch, or clear if the input is null or empty.
     * @param url the url to be stored
     */
    public void setUrl(String url) {
        if (TextHelper.isNullOrEmpty(url)) {
            clearUrl();
        } else {
            values.put("url", url);
        }
    }

    /**
     * Clear the stored url
     */
    public void clearUrl() {
        values.remove("url");
    }

    public Map<String,String> getAll() {
        // Returns the live map, so changes made by the caller change this object's data.
        return values;
    }

    public void putAll(Map<String,String> map) {
        // An empty or null map does nothing and does not clear the existing values.
        if (map == null || map.isEmpty()) {
            return;
        }

        // Replaces all the values, including any URL stored earlier.
        values.clear();
        values.putAll(map);
    }

    public void clearAll() {
        values.clear();
    }
}
