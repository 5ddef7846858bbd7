package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Class to help fetch the webservice to launch a deep link
 */
public final class DeepLinkHelper {
    public static void fetchDeepLink(String pushNotificationId, final DeepLinkCallback callback) {
        // With no callback there is nothing to report to, so no request is made.
        if (callback == null) {
            return;
        }

        // A disabled feature or a missing id reports null right away, so callers always get
        // exactly one onComplete call.
        if (!isDeepLinkEnabled() || TextHelper.isNullOrEmpty(pushNotificationId)) {
            callback.onComplete(null);
            return;
        }

        PushNotificationServiceFactory.getService().requestDetails(Session.getUserContext(),pushNotificationId)
                .setOnCompleteListener(new OnWebServiceCompleteListener<PushNotificationResponse>() {
                    @Override
                    public void onWebServiceComplete(PushNotificationResponse response) {
                        handleResponse(response);
                    }

                    public void handleResponse(PushNotificationResponse response) {
                        // A response without a PushNotification gives the callback null, just as
                        // an error does.
                        callback.onComplete(response.getPushNotification());
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        callback.onComplete(null);
                    }
                })
                .execute();
    }

    /**
     * Whether push notification deep links are enabled
     * @return is it enabled
     */
    public static boolean isDeepLinkEnabled() {
        return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PushNotificationDeepLink);
    }

    /**
     * @param compositeOrgId The customer id from a push notification
     * @return Whether the destination server matches the current server
     */
    public static boolean matchesCurrentServer(String compositeOrgId) {
        WebServer server = Session.getServer();
        if (server == null) {
            return false;
        }

        String orgId = Session.getServer().getOrgId();
        // Matches the same id, or an id that starts with it followed by a dash: "123" matches
        // "123-4" but not "1234".
        return orgId.equals(compositeOrgId) || orgId.startsWith(compositeOrgId + "-");
    }

    /**
     * @return whether a deep link is available and the pending destination matches the current server
     */
    public static boolean isPendingDeepLink() {
        if(!DeepLinkManager.isDeepLinkAvailable()) {
            return false;
        }

        // check if destination matches server
        return matchesCurrentServer(PushNotificationData.getInstance().getDestination());
    }

    /**
     * @return whether the current patient account matches the push notification destination account
     */
    public static boolean isCurrentAccount() {
        if (!DeepLinkManager.isDeepLinkAvailable()) {
            return false;
        }

        // check if there is a current account
        if (Session.getCurrentPatientAccess() == null)
        {
            return false;
        }

        //Check if the current account is the push notification's account
        return PushNotificationData.getInstance().getWprId().equals(Session.getCurrentPatientAccess().getAccountId());
    }

    public interface DeepLinkCallback {
        void onComplete(PushNotificationDetails response);
    }
}
