/*
 * Holds a link read from XML: its URL, how it should be opened, and a list of allowed domains.
 * parseXml fills the fields by walking parser events until XmlUtils reports the end of the parent
 * tag, and the object can then travel between components as a Parcelable. Unknown or missing
 * launch modes become External when parsed and when written to a parcel.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetExtensibleLinkResponse implements IParcelable {
    private LaunchMode launchMode;
    private String url;
    private List<String> whitelistedDomains;

    /**
     * Rebuilds instances through the Parcel constructor; newArray supplies typed arrays for the
     * platform.
     */
    public static final Parcelable.Creator<GetExtensibleLinkResponse> CREATOR = new Parcelable.Creator<GetExtensibleLinkResponse>() {
        @Override
        public GetExtensibleLinkResponse createFromParcel(Parcel in) {
            return new GetExtensibleLinkResponse(in);
        }

        @Override
        public GetExtensibleLinkResponse[] newArray(int size) {
            return new GetExtensibleLinkResponse[size];
        }
    };

    public GetExtensibleLinkResponse(){

    }

    /**
     * Reads fields in the exact order writeToParcel writes them (url, launch mode int, domain
     * list); changing one side without the other misreads the parcel.
     */
    public GetExtensibleLinkResponse(Parcel in){
        url = in.readString();
        launchMode = LaunchMode.getEnum(in.readInt());
        whitelistedDomains = new ArrayList<>();
        in.readStringList(whitelistedDomains);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        // If launchMode was never set, for example when the XML had no launchmode tag
        // or it was empty, External is written.
        dest.writeInt(this.launchMode == null ? LaunchMode.External.getValue() : this.launchMode.getValue());
        dest.writeStringList(this.whitelistedDomains);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String parentTagName)
            throws XmlPullParserException, IOException
    {

        int eventType = xpp.getEventType();

        // Only START_TAG events are inspected, so unrecognised tags are skipped; xpp.next()
        // advances one event per pass.
        while (XmlUtils.shouldContinueReading(xpp, eventType, parentTagName))
        {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                if (tagName.equals("url")) {
                    this.url = xpp.nextText().trim();
                } else if (tagName.equals("launchmode")){
                    String launchModeString = xpp.nextText().trim();
                    if (!launchModeString.isEmpty()) {
                        // Integer.valueOf throws NumberFormatException on non-numeric text, which
                        // leaves parseXml with that exception; a number with no matching mode,
                        // such as 7, becomes External through getEnum.
                        this.launchMode = LaunchMode.getEnum(Integer.valueOf(launchModeString));
                    }
                } else if (tagName.equals("whitelisteddomains")) {
                    // A fresh list replaces any earlier one, so a repeated whitelisteddomains tag
                    // keeps only the last tag's entries.
                    this.whitelistedDomains = new ArrayList<>();
                    XmlUtils.readStringsUntil(xpp, eventType, this.whitelistedDomains, "whitelistedDomains");
                }
            }
            eventType = xpp.next();
        }

    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns null when no launchmode value was parsed, unlike an object rebuilt from a parcel,
     * which always has a mode.
     */
    public LaunchMode getLaunchMode() {
        return launchMode;
    }

    public List<String> getWhitelistedDomains() {
        // This returns a copy, so callers cannot change the stored list. It returns an empty list if
        // the list was never set.
        return whitelistedDomains == null ? new ArrayList<String>() : new ArrayList<>(whitelistedDomains);
    }

    enum LaunchMode
    {
        Internal(1),
        External(2),
        Popup(3);
        /**
         * Integer code shared by the XML launchmode value and the parcel form.
         */
        int mValue;

        LaunchMode(int value)
        {
            mValue = value;
        }

        int getValue()
        {
            return mValue;
        }

        /**
         * Linear search over the modes; any unmatched code, for example 0, returns External
         * instead of null.
         */
        static LaunchMode getEnum(int value)
        {
            for (LaunchMode launchMode : LaunchMode.values())
            {
                if (launchMode.getValue() == value)
                {
                    return launchMode;
                }
            }
            return LaunchMode.External;
        }
    }
}
