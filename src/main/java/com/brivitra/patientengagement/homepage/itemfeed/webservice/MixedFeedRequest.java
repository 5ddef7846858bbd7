/*
 * Request body for the mixed item feed, serialized under its JSON names, that tells the server
 * what this client supports. Only the passcode and fingerprint flags, the contexts string and the
 * website name come from arguments. The constructor fixes the other flags and samples the time
 * zone block from the device while the request is built.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class MixedFeedRequest {

    @SerializedName("PasscodeAvailable")
    private boolean passcodeAvailable;

    @SerializedName("FingerprintAvailable")
    private boolean fingerprintAvailable;

    @SerializedName("TouchIdAvailable")
    private boolean touchIdAvailable;

    @SerializedName("FaceIdAvailable")
    private boolean faceIdAvailable;

    @SerializedName("AvailableMyChartNowContexts")
    private String availableMyChartNowContexts;

    @SerializedName("CareCompanionCompatible")
    private boolean careCompanionCompatible;

    @SerializedName("ClientTimeZoneInfo")
    private ClientTimeZoneInfo clientTimeZoneInfo;

    @SerializedName("SupportWebOnlyVideoVisit")
    private boolean supportWebOnlyVideoVisit;

    @SerializedName("SupportMobileOnlyVideoVisit")
    private boolean supportMobileOnlyVideoVisit;

    @SerializedName("WebSiteName")
    private String webSiteName;

    @SerializedName("CanArriveWithoutLocation")
    private boolean canArriveWithoutLocation;

    /**
     * The context is used only to read the device's time zone and 24-hour clock setting.
     */
    public MixedFeedRequest(Context context, boolean passcodeAvailable, boolean fingerprintAvailable, String availableMyChartContexts, String webSiteName) {
        this.passcodeAvailable = passcodeAvailable;
        this.fingerprintAvailable = fingerprintAvailable;
        // Both the touch-unlock and face-unlock flags are always sent as false by this
        // constructor.
        this.touchIdAvailable = false;
        this.faceIdAvailable = false;
        this.availableMyChartNowContexts = availableMyChartContexts;
        // Care companion compatibility and arriving without location are always reported as
        // supported.
        this.careCompanionCompatible = true;
        // Sampled now, so a request built before a change of time zone still sends the old offset
        // and name.
        this.clientTimeZoneInfo = new ClientTimeZoneInfo(context);
        this.supportWebOnlyVideoVisit = false;
        // Video visits are reported as mobile-only: web-only false and mobile-only true.
        this.supportMobileOnlyVideoVisit = true;
        this.webSiteName = webSiteName;
        this.canArriveWithoutLocation = true;
    }
}
