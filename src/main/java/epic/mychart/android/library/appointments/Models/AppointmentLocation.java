package epic.mychart.android.library.appointments.Models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Address;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppointmentLocation implements IParcelable {

    private String locationId = "";
    private String name = "";
    private Address address = new Address();
    private final ArrayList<String> instructions = new ArrayList<>();
    private String timeZone = "";

    public AppointmentLocation() {
    }

    /**
     * The read order must match writeToParcel exactly: id, name, instructions, time zone, then
     * address.
     */
    public AppointmentLocation(Parcel parcel) {
        locationId = parcel.readString();
        name = parcel.readString();
        parcel.readStringList(instructions);
        timeZone = parcel.readString();
        // address is still the default Address at this point, so its class supplies the class
        // loader.
        address = parcel.readParcelable(address.getClass().getClassLoader());
    }

    // region XML Parsing
    /**
     * Parses AppointmentLocation data from the specified element and all sub-elements until the end tag is
     * reached.
     * <p>
     *     Sub-elements: ID, Instructions, Name, Address, TimeZone
     * </p>
     * @param parser    The XML parser to use when parsing XML.
     * @param endTag    The ending XML element to stop parsing at. Must be on the same level as START_TAG.
     * @throws XmlPullParserException   If any parse errors occur.
     * @throws IOException              If any I/O errors occur.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Element names are lowercased with Locale.US, so tag case does not matter.
        for (int eventType = parser.next(); XmlUtils.shouldContinueReading(parser, eventType, endTag); eventType = parser.next()) {
            String elementName;
            if (eventType == XmlPullParser.START_TAG) {
                elementName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                switch (elementName) {
                    case "id":
                        locationId = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "instructions":
                        // Instruction strings are appended to the existing list, so parsing twice
                        // leaves duplicates.
                        XmlUtils.readStringsUntil(parser, eventType, instructions, "Instructions");
                        break;
                    case "address":
                        // A new Address is made each time so that a repeated Address element
                        // replaces the old data and does not merge with it.
                        address = new Address();
                        address.parseXml(parser, "Address");
                        break;
                    case "timezone":
                        timeZone = parser.nextText();
                        break;
                    default:
                        // Unknown tag, it has been ignored
                        break;
                }
            }
        }
    }
    // endregion

    // region Parcelable Methods
    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>() {
        @Override
        public AppointmentLocation createFromParcel(Parcel parcel) {
            return new AppointmentLocation(parcel);
        }

        @Override
        public AppointmentLocation[] newArray(int i) {
            return new AppointmentLocation[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(locationId);
        parcel.writeString(name);
        parcel.writeStringList(instructions);
        parcel.writeString(timeZone);
        parcel.writeParcelable(address, i);
    }
    // endregion

    // region Getters and Setters
    public String getName() {
        return name;
    }

    /**
     * Formats a complete address as a string.
     *
     * @return A formatted address
     */
    public String getFormattedAddress() {
        // This returns an empty string when address is null, which can happen after a parcel read.
        if (address == null) {
            return "";
        }
        String formattedAddress;
        // Call String.join if the API level is 26 or more
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            formattedAddress = String.join("\n", address.getLines());
        } else {
            formattedAddress = TextHelper.joinWithSeparator(address.getLines(), ", ");
        }
        return formattedAddress;
    }

    public String getTimeZone() {
        return timeZone;
    }
    // endregion

}
