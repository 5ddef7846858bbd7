/*
 * Holds one linked device's id, name, info and availability. The object is filled either by
 * parseXml from a server XML element or by the Parcel constructor, and writeToParcel writes it
 * back in the same field order. The CREATOR rebuilds it on the Android side, so the Parcel
 * constructor and writeToParcel must change together.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A device or service that is linked to the patient's account to send readings.
 */
public class LinkedDevice implements IParcelable {

    /**
     * Fields start as empty strings, so a device parsed from XML that lacks an element still
     * returns a non-null value from its getter.
     */
    private String id = "";
    private String name = "";
    private String info = "";
    /**
     * Whether the device can be managed from this platform. Other devices, such as iOS devices,
     * are shown with their own image and subtitle.
     */
    private boolean available;

    public LinkedDevice() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, info, then the int flag, where
     * any nonzero value means available.
     */
    public LinkedDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        info = in.readString();
        available = in.readInt() != 0;
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Steps past the current tag first, then reads events while XmlUtils.shouldContinueReading
        // allows, which is bounded by endTag.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased before matching, so "IsAvailable" and "isavailable"
                // both set the flag; unknown tags are skipped.
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "info":
                        info = parser.nextText();
                        break;
                    case "isavailable":
                        // Boolean.parseBoolean gives true only for "true" in any case, so a value
                        // such as "1" leaves the device unavailable.
                        available = Boolean.parseBoolean(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(info);
        // The boolean is stored as 1 or 0 for the Parcel constructor to read back.
        dest.writeInt(available ? 1 : 0);
    }

    public static final Parcelable.Creator<LinkedDevice> CREATOR = new Parcelable.Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel in) {
            return new LinkedDevice(in);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };
}
