/*
 * Holds a provider visit type's id, name and index strings, read from XML and passed as a Parcel.
 * parseXml matches the id, name and index child tags, ignoring case, until the given end tag. The
 * Parcel constructor reads the strings in the order writeToParcel writes them.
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
 * VisitType represents the visit type for a provider.
 */
public class VisitType implements IParcelable {
    //region Members
    private String id = "";
    /**
     * Each field starts empty, so a tag missing from the XML leaves an empty string rather than
     * null.
     */
    private String name = "";
    private String index = "";
    //endregion

    //region Basic Methods
    public VisitType() {
        //Default Constructor
    }

    /**
     * Parcel Constructor
     *
     * @param in Source Parcel Object
     */
    public VisitType(Parcel in) {
        // Must follow the write order id, name, index.
        id = in.readString();
        name = in.readString();
        index = in.readString();
    }
    //endregion

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        // Stops at the end tag named by endTag and looks only at start tags.
        for (int event = xpp.next(); XmlUtils.shouldContinueReading(xpp, event, endTag); event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            // Lower-casing makes the match ignore case; other tags are skipped without change.
            String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
            if (tagName.equals("id")) {
                id = xpp.nextText();
            } else if (tagName.equals("name")) {
                name = xpp.nextText();
            } else if (tagName.equals("index")) {
                index = xpp.nextText();
            }
        }
    }

    public static final Creator<VisitType> CREATOR = new Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
    // endregion
}
