package epic.mychart.android.library.api.webview;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This static class allows a developer to interact with the web view, specifically the allowed cookies and allowed headers
 */
public final class WPAPIWebViewManager {
    private WPAPIWebViewManager() {
        //prevent instantiation
    }

    /**
     * Adds a cookie pattern to the whitelist of cookies.
     *
     * @param cookie the cookie pattern to add
     */
    @SuppressWarnings("unused")
    public static void addCookieToWhiteList(String cookie) {
        // The whitelist is held by WebLoginHelper, so changes here apply to every web view that
        // uses that helper.
        WebLoginHelper.addCookieToWhiteList(cookie);
    }

    /**
     * Removes a cookie pattern from the whitelist of cookies.
     *
     * @param cookie the cookie pattern to remove
     */
    @SuppressWarnings("unused")
    public static void removeCookieFromWhiteList(String cookie) {
        WebLoginHelper.removeCookieFromWhiteList(cookie);
    }

    /**
     * Removes all of the cookies from the whitelist.
     */
    @SuppressWarnings("unused")
    public static void clearAllCookiesFromWhiteList() {
        WebLoginHelper.clearCookieWhiteList();
    }

    /**
     * @return The cookie whitelist
     */
    @SuppressWarnings("unused")
    public static Set<String> getAllCookiesFromWhiteList() {
        // Returns the set WebLoginHelper gives back; this method makes no copy of it.
        return WebLoginHelper.getCookieWhiteList();
    }

    /**
     * Adds a new whitelisted http header field and data, to be sent to the server.
     *
     * @param headerField the name of the field to be whitelisted.
     * @param headerData  the value of the header field
     * @return True if the header field is allowed to be whitelisted, otherwise false.
     */
    @SuppressWarnings("unused")
    public static boolean setHttpHeaderField(String headerField, String headerData) {
        return WebLoginHelper.addHttpHeader(headerField, headerData);
    }

    /**
     * Removes the header field and data from the whitelist.
     *
     * @param headerField the name of the field to be removed from the whitelist.
     */
    @SuppressWarnings("unused")
    public static void removeHttpHeaderField(String headerField) {
        WebLoginHelper.removeHttpHeader(headerField);
    }

    /**
     * Removes all http header fields.
     */
    @SuppressWarnings("unused")
    public static void removeAllHttpHeaderFields() {
        WebLoginHelper.clearHttpHeaders();
    }

    /**
     * @return The header whitelist
     */
    @SuppressWarnings("unused")
    public static Map<String, String> getAllHttpHeaderFields() {
        // Returns the map WebLoginHelper gives back; this method makes no copy of it.
        return WebLoginHelper.getHttpHeaders();
    }

    /**
     * Determines if a given field name can be added to the whitelisted header fields.
     *
     * @param headerField the name of the field to query.
     * @return true if the field can be added to the whitelist, otherwise false.
     */
    public static boolean isHttpHeaderFieldAllowed(String headerField) {
        return WebLoginHelper.containsHttpHeader(headerField);
    }


    /**
     * Creates the url to the specified mode with a single sign on token and returns the url and a list of allowed hosts. Fails if MyChart is not mobile optimized.
     *
     * @param mode     The mode to create the url for.
     * @param parameters A Map containing the parameters to include in the url with the key being the parameter name and the value being its corresponding value.
     * @param callback  The callback to run once a url is created.
     * @return The AsyncTask that will handle the retrieval of the MyChartUrl.  This can be
     * cancelled by calling cancel on the Task.
     */
    @SuppressWarnings("unused")
    public static AsyncTask createCustomMyChartUrlForMode(String mode,
                                                          Map<String, String> parameters,
                                                          final IWPCreateMyChartUrlCallback callback) {
        // Checks run in this order: mode, then login, then server support. On any failure the
        // callback is called at once, on the caller's thread, and null is returned instead of a
        // task.
        if (StringUtils.isNullOrEmpty(mode)) {
            callback.onUrlCreationFailed(new WPError("Must include a mode.", WPError.WPErrorType.GENERIC_FAILURE));
            return null;
        }

        if (!CurrencyFormatter.isLoggedIn()) {
            callback.onUrlCreationFailed(new WPError("User must be logged in.", WPError.WPErrorType.NOT_AUTHENTICATED));
            return null;
        }

        // Custom mode URLs need the mobile optimized web feature on the server; without it the
        // failure is reported as MISSING_SERVER_UPDATE.
        if (!WebLoginHelper.isMobileOptimizedWebEnabled()) {
            callback.onUrlCreationFailed(new WPError("Mobile optimized feature is not available.", WPError.WPErrorType.MISSING_SERVER_UPDATE));
            return null;
        }

        // The returned task comes from WebLoginHelper and may be cancelled by the caller.
        return WebLoginHelper.createCustomModeLoginUrl(mode, parameters, new WebLoginHelper.UrlCreationCallback() {
            @Override
            public void onUrlCreated(final WebLoginHelper.LoginTokenData tokenData) {
                // Wraps the token data in the public response type, so callers see only these four
                // fields and each getter reads the token data when it is called.
                callback.onUrlCreated(new IWPMyChartUrlResponse() {
                    @Override
                    public List<String> getAllowedHosts() {
                        return tokenData.getAllowedHosts();
                    }

                    @Override
                    public String getMyChartUrl() {
                        return tokenData.getRedirectUrl();
                    }

                    @Override
                    public boolean isSsoPost() {
                        return tokenData.isSsoPost();
                    }

                    @Override
                    public String getUriEncodedSsoPostData() {
                        return tokenData.getSsoParamsString();
                    }
                });
            }

            @Override
            public void onUrlCreationFailed(ServiceResult error) {
                // The ServiceResult detail is dropped; callers always get the same generic failure
                // message.
                callback.onUrlCreationFailed(new WPError("An error occurred when making the request", WPError.WPErrorType.GENERIC_FAILURE));
            }
        });
    }

    /**
     * An interface that contains the callback for when the myChartUrl for the mode has been created.
     */
    public interface IWPCreateMyChartUrlCallback {
        /**
         * This callback is called when a MyChart url is created successfully.  It will tell you whether or not it's an SSO POST or a GET, a list of hosts the URL is allowed to redirect to, and the MyChart Url to be opened.
         *
         * @param myChartUrlResponse A response object for the myChartUrl request.
         */
        void onUrlCreated(IWPMyChartUrlResponse myChartUrlResponse);

        /**
         * This callback is called when the MyChart URL creation fails.
         *
         * @param error The error describing the failure.
         */
        void onUrlCreationFailed(WPError error);
    }

    /**
     * An interface for getting the MyChart Url from the server.
     */
    public interface IWPMyChartUrlResponse {
        /**
         * Gets the MyChart Url used to launch the web view.
         *
         * @return A string which is the MyChart Url
         */
        String getMyChartUrl();

        /**
         * Determines whether the redirect URL should be sent via a GET or a POST SSO
         *
         * @return True if it should be sent via a POST, False if via a GET
         */
        boolean isSsoPost();

        /**
         * Gets the complete Uri encoded content to be included in the body of the POST SSO.
         *
         * @return A string containing any query parameters to be included in a POST SSO.
         */
        String getUriEncodedSsoPostData();

        /**
         * Gets a list of hosts that this particular redirect URL should be allowed to redirect to.
         *
         * @return A list of strings representing allowed hosts to redirect to.
         */
        List<String> getAllowedHosts();
    }
}
