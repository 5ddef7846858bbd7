package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Model class for an appointment diagnosis.
 */
public class Diagnosis implements IParcelable {
    private String name;
    private String objectId;

    public Diagnosis() {

    }

    /**
     * Parcel order is name, then object id, and must match writeToParcel.
     */
    public Diagnosis(Parcel parcel) {
        this.name = parcel.readString();
        this.objectId = parcel.readString();
    }

    public static final Parcelable.Creator<Diagnosis> CREATOR = new Parcelable.Creator<Diagnosis>() {
        @Override
        public Diagnosis createFromParcel(Parcel parcel) {
            return new Diagnosis(parcel);
        }

        @Override
        public Diagnosis[] newArray(int i) {
            return new Diagnosis[i];
        }
    };

    // Setters
    public void setName(String name) {
        this.name = name;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    // region XML Parsing
    /**
     * Parses Diagnosis data from the specified element and all sub-elements until the end tag is
     * reached.
     *
     * Sub-elements: ObjectID, Name
     *
     * @param parser The XML parser to use when parsing XML.
     * @param endElement The ending XML element to stop parsing at. Must be on the same level as START_TAG.
     * @throws XmlPullParserException If any parse errors occur.
     * @throws IOException If any I/O errors occur.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endElement) throws XmlPullParserException, IOException {
        // Get the first eventType based on the current point in the parser.
        for (int eventType = parser.next(); XmlUtils.shouldContinueReading(parser, eventType, endElement); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = XmlUtils.getLocalName(parser);
                // Matching is case-insensitive, and unknown children are ignored.
                if (elementName.equalsIgnoreCase("Name")) {
                    setName(parser.nextText());
                } else if (elementName.equalsIgnoreCase("ObjectID")) {
                    setObjectId(parser.nextText());
                }
            }
        }
    }
    // endregion

    // region Parcelable Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(objectId);
    }
    // endregion

    @Override
    public String toString() {
        // This returns null when no Name element was parsed.
        return name;
    }
}
