/*
 * Holds one health data type the organization allows to be synced, with its unit. The values are
 * filled either by parseXml from a server XML element or by the Parcel constructor. Until one of
 * those runs, the type is UNKNOWN and the unit is empty. writeToParcel writes the type's int value
 * and then the unit, and the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.HealthDataType;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A type of health data that the organization allows to be synced, with the unit it is stored in.
 */
public class AllowedRowInformation implements IParcelable {

    private HealthDataType type = HealthDataType.UNKNOWN;
    private String unit = "";

    public AllowedRowInformation() {
    }

    public AllowedRowInformation(Parcel in) {
        // The int is read first and the string second, matching writeToParcel; changing the order
        // in one place but not the other would read the unit bytes as the type.
        type = HealthDataType.toDataType(in.readInt());
        unit = in.readString();
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased before the switch, so "DataType" and "datatype" both
                // match; unknown tags are passed over.
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "datatype":
                        try {
                            type = HealthDataType.toDataType(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            // Text that is not a number, empty text included, leaves the type
                            // UNKNOWN instead of failing the whole parse.
                            type = HealthDataType.UNKNOWN;
                        }
                        break;
                    case "unit":
                        unit = parser.nextText();
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public HealthDataType getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is stored by its int value, which HealthDataType.toDataType turns back into the
        // enum when the parcel is read.
        dest.writeInt(type.getValue());
        dest.writeString(unit);
    }

    public static final Parcelable.Creator<AllowedRowInformation> CREATOR = new Parcelable.Creator<AllowedRowInformation>() {
        @Override
        public AllowedRowInformation createFromParcel(Parcel in) {
            return new AllowedRowInformation(in);
        }

        @Override
        public AllowedRowInformation[] newArray(int size) {
            return new AllowedRowInformation[size];
        }
    };
}
