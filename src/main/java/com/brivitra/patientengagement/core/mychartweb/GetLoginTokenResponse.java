package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class is used to represent the information obtained in the response of the {@link IWebSessionWebServiceAPI#getLoginToken} service call.
 */
public class GetLoginTokenResponse {

    /**
     * Fields are filled by Gson from the JSON response, using the names in the annotations.
     */
    @SerializedName("RedirectURL")
    private String redirectUrl;

    /**
     * Tells the caller whether to send the SSO parameters as a POST body rather than a plain
     * redirect.
     */
    @SerializedName("IsSSOPost")
    private boolean ssoPost;

    @SerializedName("SSOParams")
    private List<Parameter> ssoParams;

    @SerializedName("AllowedHosts")
    private List<String> allowedHosts;

    /**
     * Defaults to false when the response omits the field.
     */
    @SerializedName("LaunchOutsideApp")
    private boolean launchOutsideApp = false;

    /**
     * The redirect url obtained from the service response.
     * @return The redirect url obtained from the service response.
     */
    String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * If the result from the service was a post request.
     * @return If the result from the service was a post request.
     */
    boolean isSsoPost() {
        return ssoPost;
    }

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Builds the encoded url query from the SSO parameters of the service response.
     * @return The built query from the parameters in the service response. If no parameters, then returns "".
     */
    String buildSsoQuery() {
        // Both null and empty parameter lists give "" rather than null, so callers can append the
        // result directly.
        if (ssoParams == null || ssoParams.isEmpty()) return "";
        else {
            Uri.Builder uriBuilder = new Uri.Builder();
            for (Parameter param : ssoParams) {
                // The Uri builder percent-encodes each name and value. Duplicate names are kept as
                // repeated keys.
                uriBuilder.appendQueryParameter(param.getName(), param.getValue());
            }
            return uriBuilder.build().getEncodedQuery();
        }
    }

    public boolean isLaunchOutsideApp() { return launchOutsideApp; }

}
