/*
 * Holds the patient's Google Fit settings from the server, plus the enabled rows, which are set
 * only on the client. parseXml fills the fields from the response's child elements, matching names
 * without regard to case. The Parcel constructor and writeToParcel move every field in the same
 * fixed order. The nested LinkInformation holds this device's two link flags, which parseXml sets
 * from the IsLinked and IsActive elements. The two lists are final and are refilled in place, so a
 * list returned by a getter stays the object this info holds.
 */
package epic.mychart.android.library.googlefit;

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

/**
 * The patient's Google Fit settings as returned by the server: whether linking is allowed, the
 * rows that may be synced, the other linked devices and this device's link state.
 */
public class GoogleFitInfo implements IParcelable {

    /**
     * Whether this device is linked to the patient's account and whether that link is active.
     */
    public static class LinkInformation implements Parcelable {
        private boolean linked;
        private boolean active;

        public LinkInformation() {
        }

        LinkInformation(Parcel in) {
            // Each boolean travels as an int, 1 for true and 0 for false; any nonzero value reads
            // back as true.
            linked = in.readInt() != 0;
            active = in.readInt() != 0;
        }

        public boolean isLinked() {
            return linked;
        }

        public void setLinked(boolean linked) {
            this.linked = linked;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(linked ? 1 : 0);
            dest.writeInt(active ? 1 : 0);
        }

        public static final Parcelable.Creator<LinkInformation> CREATOR = new Parcelable.Creator<LinkInformation>() {
            @Override
            public LinkInformation createFromParcel(Parcel in) {
                return new LinkInformation(in);
            }

            @Override
            public LinkInformation[] newArray(int size) {
                return new LinkInformation[size];
            }
        };
    }

    private boolean allowExternalAccountLinking;
    private int maxSyncDays;
    private final List<AllowedRowInformation> allowedRows = new ArrayList<>();
    private final List<LinkedDevice> devices = new ArrayList<>();
    /**
     * Starts non-null so that parseXml can set the IsLinked and IsActive flags on it directly.
     */
    private LinkInformation linkInformation = new LinkInformation();
    /**
     * The data types of the allowed rows that the patient tracks. Set on the client, never parsed.
     */
    private int[] enabledRows = new int[0];

    public GoogleFitInfo() {
    }

    public GoogleFitInfo(Parcel in) {
        // Fields are read in the order writeToParcel writes them: the linking flag, the maximum
        // sync days, the allowed rows, the devices, the link information and the enabled rows.
        allowExternalAccountLinking = in.readInt() != 0;
        maxSyncDays = in.readInt();
        // readTypedList fills the final, still-empty list in place, using each element type's
        // CREATOR.
        in.readTypedList(allowedRows, AllowedRowInformation.CREATOR);
        in.readTypedList(devices, LinkedDevice.CREATOR);
        // The LinkInformation class loader lets readParcelable find the nested type's CREATOR.
        linkInformation = in.readParcelable(LinkInformation.class.getClassLoader());
        enabledRows = in.createIntArray();
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "allowexternalaccountlinking":
                        // Boolean.parseBoolean gives true only for the text "true", in any case;
                        // any other text, empty included, gives false.
                        allowExternalAccountLinking = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "maxsyncdays":
                        try {
                            maxSyncDays = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException e) {
                            // A non-numeric MaxSyncDays value becomes 0 rather than ending the
                            // parse.
                            maxSyncDays = 0;
                        }
                        break;
                    case "allowedrows":
                        // The list is cleared first, so a second AllowedRows element replaces the
                        // rows instead of adding to them.
                        allowedRows.clear();
                        // XmlUtils.readTypedList is given the item tag and the closing list tag,
                        // and its parsed objects are copied into the held list.
                        allowedRows.addAll(XmlUtils.readTypedList(parser, "AllowedRowInformation", "AllowedRows", AllowedRowInformation.class).getObjects());
                        break;
                    case "linkeddevices":
                        devices.clear();
                        devices.addAll(XmlUtils.readTypedList(parser, "LinkedDevice", "LinkedDevices", LinkedDevice.class).getObjects());
                        break;
                    case "islinked":
                        // The link flags arrive as plain child elements of the response and are
                        // written into the nested LinkInformation.
                        linkInformation.setLinked(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "isactive":
                        linkInformation.setActive(Boolean.parseBoolean(parser.nextText()));
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public boolean getAllowExternalAccountLinking() {
        return allowExternalAccountLinking;
    }

    public int getMaxSyncDays() {
        return maxSyncDays;
    }

    public List<AllowedRowInformation> getAllowedRows() {
        return allowedRows;
    }

    /**
     * The other devices linked to the patient's account. The list is the one held here, so
     * removing from it changes this info.
     */
    public List<LinkedDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<LinkedDevice> devices) {
        // The argument must be a different list from the one held here. The held list is cleared
        // before the copy, so passing the result of getDevices would leave it empty.
        this.devices.clear();
        this.devices.addAll(devices);
    }

    public LinkInformation getLinkInformation() {
        return linkInformation;
    }

    public int[] getEnabledRows() {
        return enabledRows;
    }

    public void setEnabledRows(int[] enabledRows) {
        // Null is stored as an empty array, so getEnabledRows and writeToParcel always see an
        // array.
        this.enabledRows = enabledRows == null ? new int[0] : enabledRows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor above.
        dest.writeInt(allowExternalAccountLinking ? 1 : 0);
        dest.writeInt(maxSyncDays);
        dest.writeTypedList(allowedRows);
        dest.writeTypedList(devices);
        // writeParcelable records the object's class before its contents, so readParcelable can
        // rebuild the same type.
        dest.writeParcelable(linkInformation, flags);
        // writeIntArray writes the length before the values, and createIntArray uses that length
        // to rebuild the array.
        dest.writeIntArray(enabledRows);
    }

    public static final Parcelable.Creator<GoogleFitInfo> CREATOR = new Parcelable.Creator<GoogleFitInfo>() {
        @Override
        public GoogleFitInfo createFromParcel(Parcel in) {
            return new GoogleFitInfo(in);
        }

        @Override
        public GoogleFitInfo[] newArray(int size) {
            return new GoogleFitInfo[size];
        }
    };
}
