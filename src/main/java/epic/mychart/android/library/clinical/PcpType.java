/*
 * Holds a provider's PCP type values, read from XML and passed between components as a Parcel.
 * parseXml reads the pcpgeneral, name and value child tags, ignoring case, until the given end
 * tag. The Parcel constructor reads the three strings in the same order writeToParcel writes them.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PcpType represents the PCP Type metadata for a provider.
 */
public class PcpType implements IParcelable {
    //region Members
    private String pcpGeneral = "";
    /**
     * All three strings start empty, so a tag missing from the XML leaves an empty string rather
     * than null.
     */
    private String name = "";
    private String value = "";
    //endregion

    //region Basic Methods
    public PcpType() {
        //Default Constructor
    }

    /**
     * Parcel Constructor
     *
     * @param in Source Parcel Object
     */
    public PcpType(Parcel in) {
        // Must follow the write order pcpGeneral, name, value, or the values land in the wrong
        // fields.
        pcpGeneral = in.readString();
        name = in.readString();
        value = in.readString();

    }
    //endregion

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pcpGeneral);
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        // Stops at the end tag named by endTag and looks only at start tags inside it.
        for (int event = xpp.next(); XmlUtils.shouldContinueReading(xpp, event, endTag); event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            // Lower-casing the local name makes matching ignore case; any other tag is skipped and
            // leaves the fields unchanged.
            String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
            if (tagName.equals("pcpgeneral")) {
                pcpGeneral = xpp.nextText();
            } else if (tagName.equals("name")) {
                name = xpp.nextText();
            } else if (tagName.equals("value")) {
                value = xpp.nextText();
            }
        }
    }

    public static final Creator<PcpType> CREATOR = new Creator<PcpType>() {
        @Override
        public PcpType createFromParcel(Parcel in) {
            return new PcpType(in);
        }

        @Override
        public PcpType[] newArray(int size) {
            return new PcpType[size];
        }
    };

    // endregion

    //region Accessors

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
    //endregion
}
