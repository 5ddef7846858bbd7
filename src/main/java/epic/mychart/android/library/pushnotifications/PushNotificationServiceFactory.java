/*
 * Builds the web service request that fetches one push notification record by id. getService
 * lazily creates a single shared PushDetailsService and reuses it on later calls. Each
 * requestDetails call returns a new, unexecuted WebService that already carries the URL,
 * authorization, headers, JSON processors and the id parameter. The caller attaches listeners and
 * calls execute.
 */
package epic.mychart.android.library.pushnotifications;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * Creates the push notification details web service requests
 */
public class PushNotificationServiceFactory {
    private static PushNotificationApi service;

    /**
     * Get an instance of the Push notification web service request api
     *
     * @return the push notification web service api
     */
    public static PushNotificationApi getService() {
        // Created on first use and then kept for the life of the process, so every caller shares
        // this one instance.
        if (service == null) {
            service = new PushDetailsService();
        }

        return service;
    }

    private static class PushDetailsService implements PushNotificationApi {

        @Override
        public IWebService<PushNotificationResponse> requestDetails(final UserContext userContext, String notificationId) {
            WebService<PushNotificationResponse> service = new WebService<>(false);
            // The user's Interconnect URL is used when the context has a user; otherwise the URL
            // falls back to the shared UrlProvider value.
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }
            Uri.Builder uriBuilder = new Uri.Builder();
            String brandedUrl = StringUtils.isNullOrEmpty(baseUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl;
            // The path is set encoded, so nothing is escaped. A base of "B" gives
            // "B_2019/pushnotification/pushnotificationDetails".
            uriBuilder.encodedPath(brandedUrl + "_2019");
            uriBuilder.appendEncodedPath("pushnotification/pushnotificationDetails");

            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            // From here on, userContext, its user and its organization are dereferenced without
            // checks, so all three must be non-null.
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));

            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor parses JSON into PushNotificationResponse, so callers receive
            // the wrapper and read getPushNotification from it.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PushNotificationResponse.class, userContext));

            // The id is sent as the "PushNotificationID" request parameter.
            service.addParameter("PushNotificationID", notificationId);

            return service;
        }
    }
}
