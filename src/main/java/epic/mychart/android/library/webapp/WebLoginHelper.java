package epic.mychart.android.library.webapp;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.mychartweb.CookieWhiteListManager;
import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static facade over the cookie whitelist, HTTP header managers and login token requests.
 */
public final class WebLoginHelper {
    /**
     * Add a cookie name to the white list of allowed cookies
     *
     * @param cookieName name of the cookie to add to the white list
     */
    public static void addCookieToWhiteList(String cookieName) {
        CookieWhiteListManager.getInstance().addCookie(cookieName);
    }

    /**
     * Remove a cookie name from the white list of allowed cookies
     *
     * @param cookieName name of the cookie to remove from the white list
     */
    public static void removeCookieFromWhiteList(String cookieName) {
        CookieWhiteListManager.getInstance().removeCookie(cookieName);
    }

    /**
     * Clear the cookie white list
     */
    public static void clearCookieWhiteList() {
        CookieWhiteListManager.getInstance().clearCookies();
    }

    /**
     * Get a list of cookie names that we support
     *
     * @return Array of cookie names
     */
    public static Set<String> getCookieWhiteList() {
        return CookieWhiteListManager.getInstance().getCookies();
    }

    /**
     * Checks mobile optimized web enabled
     */
    public static boolean isMobileOptimizedWebEnabled() {
        return Session.hasFeature2015(AuthenticateResponse.MobileFlags.MobileOptimizedWeb);
    }

    /**
     * Checks mobile optimized jump enabled
     *
     * @return If jumpIsLocalUserUrl, true only if mobile optimized jump and mobile optimized web
     * are both enabled; otherwise whether mobile optimized web is enabled
     */
    public static boolean isMobileOptimizedJumpEnabled(boolean jumpIsLocalUserUrl) {
        if (jumpIsLocalUserUrl) {
            // For a local-user URL, both the jump feature and mobile optimized web must be
            // enabled.
            return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.NPP_MOBILE_OPTIMIZED_JUMP) && isMobileOptimizedWebEnabled();
        } else {
            return isMobileOptimizedWebEnabled();
        }
    }

    public static AsyncTask fetchLoginToken(String mode, List<Parameter> params,
                                            boolean addLangParam, final int userIndex, final TokenCallback callback) throws IOException {
        // Passes a null activity to the service task.
        return fetchLoginTokenForActivity(null, mode, params, addLangParam, userIndex, callback);
    }

    /**
     * Fetch a sso token
     *
     * @param mode          mode of mychart navigation
     * @param params        parameters for the get login token request
     * @param addLangParam  whether to add the language parameters
     * @param userIndex     the index of the user to use
     * @param callback      callback for the results of the login url/token request
     * @throws IOException  thrown if there's an issue with serialization of the login token request
     */
    private static AsyncTask fetchLoginTokenForActivity(MyChartActivity myChartActivity, String mode, List<Parameter> params,
                                                        boolean addLangParam, final int userIndex,
                                                        final TokenCallback callback) throws IOException {
        // Defaults to a non-external org with an empty orgTag.
        return fetchLoginTokenWithOptions(myChartActivity, mode, params, addLangParam, userIndex, callback, false, "");
    }

    /**
     * Fetch a sso token
     *
     * @param myChartActivity
     * @param mode          mode of mychart navigation
     * @param params        parameters for the get login token request
     * @param addLangParam  whether to add the language parameters
     * @param userIndex     the index of the user to use
     * @param callback      callback for the results of the login url/token request
     * @param isExternal    whether or not the org is external
     * @param orgTag        org tag of the external org
     * @throws IOException  thrown if there's an issue with serialization of the login token request
     */
    public static AsyncTask fetchLoginTokenWithOptions(MyChartActivity myChartActivity,
                                                        String mode, List<Parameter> params, boolean addLangParam,
                                                        final int userIndex, final TokenCallback callback,
                                                        final boolean isExternal, final String orgTag) throws IOException {
        // No request without a mode, or when login tokens cannot be requested
        if (mode == null || !CurrencyFormatter.canRequestLoginToken()) return null;

        // Reached only when mode is non-null and a login token can be requested; otherwise the
        // caller gets null and no request is sent. The isExternal value of the request is
        // forwarded on success.
        ServiceCallback<String> respCallback = new ServiceCallback<String>() {

            @Override
            public void onSuccess(String response) {
                // Dispatch to request's callback
                if (callback != null) {
                    callback.onSuccess(response, isExternal);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                // Dispatch to request's callback
                if (callback != null) {
                    callback.onError(result);
                }
            }
        };
        ServiceTask serviceTask = new ServiceTask<>(myChartActivity, respCallback);

        // Access source for the request
        String accessSrc = "2";
        // The access source defaults to "2" and is "7" only when mode is exactly
        // "localeawaremainpage"; the match is case-sensitive.
        if (mode.equals("localeawaremainpage")) {
            accessSrc = "7";
        }

        // If user index is not valid, get the current index.
        final String method;
        // An invalid userIndex is replaced by the local user index. An index of -1 then means
        // there is no local user.
        final int index = Session.isValidIndex(userIndex) ? userIndex : Session.getLocalUserIndex();
        // Without a valid user index, use the 2018 NPP method when mobile optimized web is enabled
        if (index == -1 && isMobileOptimizedWebEnabled()) {
            // The 2018 NPP method is used only when there is no user index and mobile optimized
            // web is on. Every other case uses the 2015 method.
            serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2018_Service);
            method = "GetMyChartLoginTokenForNpp";
        } else {
            serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2015_Service);
            method = "GetMyChartLoginToken";
        }
        // The body is built the same way for both methods.
        String body = buildLoginTokenRequest(mode, params, addLangParam, accessSrc, isExternal, orgTag);
        serviceTask.post(method, body, index);
        return serviceTask;
    }


    /**
     * Build request body for get login token
     */
    private static String buildLoginTokenRequest(String mode, List<Parameter> params, boolean addLangParam, String accessSrc, boolean isExternal, String orgTag) throws IOException {
        // Generate request body
        XmlWriter xmlWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2015_Service);
        xmlWriter.startUtf8Document();
        xmlWriter.startElement("GetMyChartLoginTokenRequest");

        // Add the mode to the request
        xmlWriter.writeElement("Mode", mode);

        // Add params to the request
        xmlWriter.startElement("Parameters");
        // A null or empty params list produces an empty Parameters element.
        if (params != null && params.size() != 0) {
            for (Parameter param : params) {
                xmlWriter.startElement("Parameter");
                xmlWriter.writeElement("Name", param.getName());
                xmlWriter.writeElement("Value", param.getValue());
                xmlWriter.endElement("Parameter");
            }
        }

        // Add language param if needed
        if (addLangParam) {
            // The lang param comes after the caller's params, so a caller-supplied "lang" appears
            // twice.
            xmlWriter.startElement("Parameter");
            xmlWriter.writeElement("Name", "lang");
            String locale = LocaleUtil.getLocaleTag();
            // Any locale tag containing "mn", ignoring case, is replaced.
            if (locale.toLowerCase().contains("mn")) {
                locale = "zz-Epic";
            }
            xmlWriter.writeElement("Value", locale);
            xmlWriter.endElement("Parameter");
        }
        xmlWriter.endElement("Parameters");

        // Add access source to the request
        xmlWriter.writeElement("Access", accessSrc);

        // Add the website name
        xmlWriter.writeElement("WebsiteName", Session.getWebsiteName());

        // Add external info
        xmlWriter.writeElement("IsExternal", Boolean.toString(isExternal));
        // orgTag is written as given and is empty by default.
        xmlWriter.writeElement("OrgID", orgTag);

        // End request
        xmlWriter.endElement("GetMyChartLoginTokenRequest");

        xmlWriter.endDocument();

        return xmlWriter.toString();
    }

    /**
     * Create a url with the mode and encrypted token.
     */
    public static AsyncTask createLoginUrl(final String mode, final String modeValue,
                                            Map<String,String> parameters, final int userIndex,
                                            final UrlCreationCallback callback) {
        try {
            // Set mode param, if any
            List<Parameter> params = new ArrayList<>();

            // The mode param, when present, always comes before the map entries.
            if (!StringUtils.isNullOrEmpty(modeValue)) {
                params.add(new Parameter("mode", modeValue));
            }

            // parameters must not be null. Entries follow the map's iteration order.
            for (String keyName : parameters.keySet()) {
                params.add(new Parameter(keyName, parameters.get(keyName)));
            }

            // Call off to get our token
            return fetchLoginToken(mode, params, true, userIndex, new TokenCallback() {

                @Override
                public void onSuccess(String response, boolean isExternal) {
                    GetLoginTokenResponse loginTokenResponse = XmlUtils.parseObject(
                            response, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);

                    callback.onUrlCreated(loginTokenResponse);
                }

                @Override
                public void onError(ServiceResult serviceResult) {
                    callback.onUrlCreationFailed(serviceResult);
                }
            });
        }
        catch (IOException ex)
        {
            // An IOException from building the body is reported synchronously through the
            // callback, and no task is returned.
            ServiceResult result = new ServiceResult();
            result.setError(ex);

            callback.onUrlCreationFailed(result);
            return null;
        }
    }

    /**
     * Create url for emrs
     *
     * @param modeValue     mode value of login website
     * @param parameters    parameters for the get login token request
     * @param callback      callback for the result of login url/token request
     */
    public static AsyncTask createCustomModeLoginUrl(String modeValue, Map<String, String> parameters, UrlCreationCallback callback) {
        // Always uses the local user index.
        return createLoginUrl("custommode", modeValue, parameters, Session.getLocalUserIndex(), callback);
    }

    /**
     * Add a header field to the http headers
     *
     * @param headerName name of the header
     * @param headerValue value for the header fields
     * @return          true if successfully added header, false otherwise
     */
    public static boolean addHttpHeader(String headerName, String headerValue) {
        return HttpHeaderFieldsManager.getInstance().addHeader(headerName, headerValue);
    }

    /**
     * Remove a header field from the http headers
     */
    public static void removeHttpHeader(String header) {
        HttpHeaderFieldsManager.getInstance().removeHeader(header);
    }

    /**
     * Clear http header fields
     */
    public static void clearHttpHeaders() {
        HttpHeaderFieldsManager.getInstance().clearHeaders();
    }

    /**
     * Get http header fields
     */
    public static Map<String, String> getHttpHeaders() {
        return HttpHeaderFieldsManager.getInstance().getHeaders();
    }

    /**
     * Check HTTP header field exists in a list of allowed header fields
     */
    public static boolean containsHttpHeader(String header) {
        return HttpHeaderFieldsManager.getInstance().isAllowedHeader(header);
    }

    /**
     * Interface for holding relevant login token response information
     */
    public interface LoginTokenData {
        /**
         * Data the caller needs to open the login URL: the allowed hosts, whether to POST, the
         * POST body and the target URL.
         */
        List<String> getAllowedHosts();
        boolean isSsoPost();
        String getSsoParamsString();
        String getRedirectUrl();
    }

    /**
     * Interface for receiving the result of a generate login url task
     */
    public interface UrlCreationCallback {
        void onUrlCreated(LoginTokenData loginTokenData);
        void onUrlCreationFailed(ServiceResult serviceResult);
    }

    /**
     * Interface for receiving the result of a request in getting login token
     */
    public interface TokenCallback {
        void onSuccess(String response, boolean isExternal);
        void onError(ServiceResult serviceResult);
    }
}
