/*
 * Holds the result of a login token request: allowed hosts, whether the token must be sent by
 * POST, a redirect URL, SSO parameters and organization info. parseXml fills it by walking an XML
 * pull parser until the expected end tag. It can be passed between Android components as a
 * Parcelable; the parcel constructor reads fields back in the order writeToParcel writes them. The
 * LoginTokenData getters expose these values, and getSsoParamsString joins the SSO parameters into
 * one encoded string.
 */
package epic.mychart.android.library.webapp;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Models the GetMyChartLoginTokenResponse.
 */
public class GetLoginTokenResponse implements IParcelable, WebLoginHelper.LoginTokenData {
    private OrganizationInfo organizationInfo;
    private final List<String> allowedHosts = new ArrayList<String>();
    private boolean ssoPost;
    private String redirectUrl  ="";
    private final List<Parameter> ssoParams = new ArrayList<Parameter>();

    public GetLoginTokenResponse() {
    }

    /**
     * Reads must follow writeToParcel's order: host list, one-element boolean array, redirect URL,
     * then parameter list. Reordering either side shifts every later value.
     */
    public GetLoginTokenResponse(Parcel in) {
        in.readStringList(allowedHosts);
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        ssoPost = booleans[0];
        redirectUrl = in.readString();
        in.readList(ssoParams, Parameter.class.getClassLoader());
    }

    @Override
    public void parseXml(XmlPullParser xpp, String expectedEndTag) throws XmlPullParserException, IOException {
        // Advances before the first check, so the event at the parser's current position is never
        // examined.
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, expectedEndTag)) {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes tag matching case-insensitive without
                // locale-specific casing rules, so "AllowedHosts" and "allowedhosts" both reach
                // the first case.
                String localName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                switch (localName)
                {
                    case "allowedhosts":
                        // Cleared first so that a repeated AllowedHosts element replaces the
                        // earlier hosts instead of appending to them.
                        allowedHosts.clear();
                        XmlUtils.readStringsUntil(xpp, eventType, allowedHosts, "AllowedHosts");
                        break;
                    case "isssopost":
                        String isSsoPost = xpp.nextText();
                        // Null or empty text becomes false. Otherwise Boolean.valueOf is true only
                        // for "true" in any case, so "TRUE" gives true while "1" or "yes" give
                        // false.
                        setSsoPost(TextHelper.isNullOrEmpty(isSsoPost) ? false : Boolean.valueOf(isSsoPost));
                        break;
                    case "redirecturl":
                        String redirectUrlText = xpp.nextText();
                        // Keeps redirectUrl non-null by storing "" when the element has no text.
                        if (TextHelper.isNullOrEmpty(redirectUrlText)) {
                            redirectUrlText = "";
                        }
                        setRedirectUrl(redirectUrlText);
                        break;
                    case "ssoparams":
                        setSsoParams(XmlUtils.readTypedList(xpp, "Parameter", "SSOParams", Parameter.class).getObjects());
                        break;
                    case "organizationinfo": {
                        OrganizationInfo info = new OrganizationInfo();
                        // OrganizationInfo reads its own children up to the closing
                        // OrganizationInfo tag.
                        info.parseXml(xpp, "OrganizationInfo");
                        organizationInfo = info;
                    }
                }
            }

            // Also steps past any tag that no case matched.
            eventType = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(allowedHosts);
        boolean[] booleans = new boolean[1];
        booleans[0] = ssoPost;
        parcel.writeBooleanArray(booleans);
        parcel.writeString(redirectUrl);
        parcel.writeList(ssoParams);
    }

    /**
     * The certain hosts we are allowed to navigate to.
     */
    @Override
    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * A boolean indicating that we must do an HTTP POST on the token Url, or whether we should
     * transfer to a GET.
     */
    @Override
    public boolean isSsoPost() {
        return ssoPost;
    }

    private void setSsoPost(boolean ssoPost) {
        this.ssoPost = ssoPost;
    }

  /**
   * The redirect Url.
   */
    public String getRedirectUrlText() {
        return redirectUrl;
    }

    private void setRedirectUrl(String value) {
        this.redirectUrl = value;
    }

    /**
     * List of flattened SSO Parameters as key value pairs.
     */
    public List<Parameter> getSsoParams() {
        return ssoParams;
    }

    /**
     * Replaces the contents rather than the reference, so the final list keeps its identity and a
     * list returned earlier by getSsoParams sees the new values.
     */
    private void setSsoParams(List<Parameter> paramList) {
        ssoParams.clear();
        ssoParams.addAll(paramList);
    }

    /**
     * An encoded key value pair string that must be added to the post data on an HTTP POST.
     */
    @Override
    public String getSsoParamsString() {
        // An empty list gives "". Otherwise each parameter is URL-encoded as name=value and joined
        // with "&", so a=1 and b="x y" give "a=1&b=x%20y".
        return Parameter.joinParameters(getSsoParams());
    }

    @Override
    public String getRedirectUrl() {
        // Returns the same field as getRedirectUrlText.
        return redirectUrl;
    }

    /**
     * Organization information from the token response
     */
    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Android uses CREATOR to rebuild instances. createFromParcel and newArray delegate to
     * readParcel and newArrayOf.
     */
    public static final Parcelable.Creator<GetLoginTokenResponse> CREATOR = new Parcelable.Creator<GetLoginTokenResponse>() {
        public GetLoginTokenResponse readParcel(Parcel parcel) {
            return new GetLoginTokenResponse(parcel);
        }

        public GetLoginTokenResponse[] newArrayOf(int i) {
            return new GetLoginTokenResponse[i];
        }

        @Override
        public GetLoginTokenResponse[] newArray(int i) {
            return newArrayOf(i);
        }

        @Override
        public GetLoginTokenResponse createFromParcel(Parcel parcel) {
            return readParcel(parcel);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
