package epic.mychart.android.library.api.general;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.pushnotifications.DeepLinkHelper;
import epic.mychart.android.library.pushnotifications.PushNotificationData;
import epic.mychart.android.library.pushnotifications.PushNotificationDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class defines the public interface to the deep linking handled within the application.
 */
public class WPAPIDeepLinkManager {
    /**
     * Action name used for launching the deep link activity.
     */
    public static final String LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY = "LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY";

    private WPAPIDeepLinkManager() {
    }

    /**
     * Set the listener that is notified when a deep link is invoked. Passing null removes the current listener.
     *
     * @param deepLinkActionListener The listener to notify, or null.
     */
    public static void setDeepLinkActionListener(final IWPDeepLinkActionListener deepLinkActionListener) {
        // Passing null clears the handler, doing the same as removeDeepLinkActionListener.
        if (deepLinkActionListener != null) {
            // Each call replaces any earlier handler, so only one host listener is active at a
            // time.
            DeepLinkManager.setHandler(new DeepLinkManager.DeepLinkHandler() {
                @Override
                public boolean onDeepLinkInvoked(Map<String, String> parameters) {
                    return deepLinkActionListener.onDeepLinkInvoked(parameters);
                }
            });
        } else {
            DeepLinkManager.clearHandler();
        }
    }

    /**
     * Call this method to remove any deep link listeners that have been added.
     */
    public static void removeDeepLinkActionListener() {
        DeepLinkManager.clearHandler();
    }

    /**
     * Returns whether a deep link is currently available.
     *
     * @return True if there is a deep link, whose information can be read with getEpicMyChartDeepLinkInfo.
     */
    public static boolean hasEpicMyChartDeepLink() {
        return DeepLinkManager.isDeepLinkAvailable();
    }

    /**
     * Retrieves the information associated with the current deep link.
     *
     * @return The fields that describe the current deep link.
     */
    public static Map<String, String> getEpicMyChartDeepLinkInfo() {
        return DeepLinkManager.getPendingParameters();
    }

    /**
     * Clears the current deep link.
     */
    public static void clearEpicMyChartDeepLink() {
        DeepLinkManager.reset();
    }

    /**
     * Takes in a URL string and sets the deep link information for this push notification.
     *
     * @param url The deep link URL for the push notification.
     */
    public static void setEpicMyChartDeepLink(String url) {
        PushNotificationData.getInstance().setUrl(url);
    }

    /**
     * Call this method to get more information about a specific push notification ID. Fails if the ID is empty or
     * the user is not fully authenticated.
     *
     * @param WPRID    The WPRID of the push notification.
     * @param callback The callback that will be called with the push notification details.
     */
    public static void getPushNotificationDetails(String WPRID, IWPOnGetPushNotificationDetails callback) {
        // The request is sent only for a non-empty ID and a fully authenticated user; otherwise
        // the failure callback runs at once.
        if (!StringUtils.isNullOrEmpty(WPRID)
                && WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            DeepLinkHelper.fetchDeepLink(WPRID, details -> parsePushNotificationDetails(callback, details));
        } else {
            // Empty ID or user is not fully authenticated.
            callback.onFailToGetPushNotificationDetails();
        }
    }

    private static void parsePushNotificationDetails(IWPOnGetPushNotificationDetails callback, PushNotificationDetails details){
        // This populates the info based on the response received.
        Uri details_uri = Uri.parse(details.getDeepLinkUrl());
        String host = details_uri.getHost();

        // A URL with no host carries no feature, so it is reported as a failure.
        if (StringUtils.isNullOrEmpty(host)) {
            // This is a notification without a deep link feature.
            callback.onFailToGetPushNotificationDetails();
            return;
        }

        Set<String> arguments = details_uri.getQueryParameterNames();
        Map<String, String> arguments_map = new HashMap<>();

        // Keys are lower-cased so the orgid and wprid checks match whatever case the URL used, for
        // example "OrgID" becomes "orgid". For a repeated parameter, getQueryParameter returns
        // only its first value. Keys that differ only in case overwrite each other.
        for (String key : arguments) {
            String value = details_uri.getQueryParameter(key);
            arguments_map.put(key.toLowerCase(), value);
        }

        // The details are valid only if both orgid and wprid are present
        if (arguments_map.containsKey("orgid") && arguments_map.containsKey("wprid")) {
            // Input the deep link feature ID and the deep link URL
            arguments_map.put("feature", host.toLowerCase());
            arguments_map.put("url", details_uri.toString());

            callback.onGetPushNotificationDetails(arguments_map);
        } else {
            callback.onFailToGetPushNotificationDetails();
        }
    }
    /**
     * Implement the IWPOnGetPushNotificationDetails interface to receive the result of getPushNotificationDetails.
     */
    public interface IWPOnGetPushNotificationDetails {
        /**
         * Called when the push notification details were retrieved.
         *
         * @param pushNotificationDetails The lower-cased query parameters of the deep link, plus its feature and url.
         */
        void onGetPushNotificationDetails(Map<String, String> pushNotificationDetails);

        /**
         * Called when the push notification details couldn't be retrieved.
         */
        void onFailToGetPushNotificationDetails();
    }

    /**
     * Implement the IWPDeepLinkActionListener interface to act upon deep link events.
     */
    public interface IWPDeepLinkActionListener {
        /**
         * Called when a deep link is invoked.
         *
         * @param deepLinkDescriptorFields A Map containing the properties that provide context for the deep link.
         *
         * @return The host app's answer to the deep link.
         */
        boolean onDeepLinkInvoked(Map<String, String> deepLinkDescriptorFields);
    }
}
