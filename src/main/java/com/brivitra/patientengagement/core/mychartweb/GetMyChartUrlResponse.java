package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to represent the information obtained in the response of the
 * {@link IWebSessionWebServiceAPI#getMyChartUrl} service call.
 */
public class GetMyChartUrlResponse {

    /**
     * Initialized so callers never see null when the response leaves the list out.
     */
    @SerializedName("AllowedHosts")
    private final List<String> allowedHosts = new ArrayList<>();

    /**
     * Defaults to "" rather than null when the response has no redirect URL.
     */
    @SerializedName("RedirectURL")
    private String redirectUrl = "";

    @SerializedName("LaunchOutsideApp")
    private boolean launchOutsideApp = false;

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * The redirect url obtained from the service response.
     *
     * @return The redirect url.
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isLaunchOutsideApp() {
        return launchOutsideApp;
    }

}
