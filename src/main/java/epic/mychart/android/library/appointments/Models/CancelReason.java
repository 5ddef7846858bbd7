package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
* A possible reason for cancelling an appointment.
*/
public class CancelReason implements IParcelable {
    private String objectId;
    private String name;

    public CancelReason() {

    }

    /**
     * Parcel order is name, then object id, matching writeToParcel.
     */
    public CancelReason(Parcel parcel) {
        setName(parcel.readString());
        setObjectId(parcel.readString());
    }

    public static final Parcelable.Creator<CancelReason> CREATOR = new Parcelable.Creator<CancelReason>() {
        @Override
        public CancelReason createFromParcel(Parcel in) {
            return new CancelReason(in);
        }

        @Override
        public CancelReason[] newArray(int size) {
            return new CancelReason[size];
        }
    };

    /**
    * Gets the name of the cancellation reason.
    */
    public String getName() {
        return name;
    }

   /**
    * Sets the name of the cancellation reason.
    * @param name The name of the cancellation reason.
    */
    public void setName(String name) {
        this.name = name;
    }

    /**
    * Gets the Object ID of the cancellation reason.
    */
    public String getObjectId() {
        return objectId;
    }

    /**
    * Sets the Object ID of the cancellation reason.
    * @param objectId The Object ID of the cancellation reason.
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    // region XML Parsing
   /**
     * Parses CancelReason data from the specified element.
     * <p>
     *     NOTE: The name of the element isn't checked here, so this means it will parse any xml element into
     *     a CancelReason object as long as the child tags are what this class expects (i.e., "Name" and "ObjectID").
     * </p>
     * <p>
     *     Sub-elements: Name, ObjectID
     * </p>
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
                // Tag names are matched case-insensitively; other children are skipped.
                if (elementName.equalsIgnoreCase("Name")) {
                    setName(parser.nextText());
                } else if (elementName.equalsIgnoreCase("ObjectID")) {
                    setObjectId(parser.nextText());
                }
            }
        }
    }
    // endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getName());
        parcel.writeString(getObjectId());
    }

    @Override
    public String toString() {
        return getName();
    }
}
