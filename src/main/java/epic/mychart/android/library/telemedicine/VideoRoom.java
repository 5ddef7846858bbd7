package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Video room details parsed from the video visit information response
 *
 * <VideoRoom>
 * <RoomPin>1711661177</RoomPin>
 * <IsOccupied>true</IsOccupied>
 * <RoomID>1234567</RoomID>
 * <PortalAddress>portal.example</PortalAddress>
 * </VideoRoom>
 */
public class VideoRoom implements IParcelable
{
    //region Members
    private boolean occupied;
    private String roomId = "";
    private String portalAddress = "";
    private String serviceEndpoint = "";
    /**
     * Default used when the response has no ServiceNamespace tag.
     */
    private String serviceNamespace = "http://portal.vidyo.com/user";
    private String roomPin = "";
    //endregion

    //region Constructors
    public VideoRoom() {
    }

    /**
     * Fields are read in writeToParcel order, which differs from the order they are declared in.
     */
    public VideoRoom(Parcel in) {
        // Note: Order of reads below should match the order in which writes take place in writeToParcel
        occupied = in.readByte() != 0;
        portalAddress = in.readString();
        roomId = in.readString();
        roomPin = in.readString();
        serviceEndpoint = in.readString();
        serviceNamespace = in.readString();
    }
    //endregion

    //region Implemented Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Note: Order of writes below should match the order for reads in Parcel constructor
        out.writeByte((byte) (occupied ? 1 : 0));
        out.writeString(portalAddress);
        out.writeString(roomId);
        out.writeString(roomPin);
        out.writeString(serviceEndpoint);
        out.writeString(serviceNamespace);
    }
    //endregion

    //region Parsing Methods
    /**
     * Parse this object's response XML
     *
     * @param parser A pull parser initialized to parse this segment from the XML document
     * @param tagName The current tag being parsed
     */
    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {

        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String currentTag = XmlUtils.getLocalName(parser);
                if (currentTag.equalsIgnoreCase("RoomPin")) {
                    setRoomPin(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("IsOccupied")) {
                    // Boolean.valueOf is true only for the text "true", ignoring case; "1" gives
                    // false.
                    setOccupied(Boolean.valueOf(parser.nextText()));
                } else if (currentTag.equalsIgnoreCase("RoomID")) {
                    setRoomId(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("PortalAddress")) {
                    setPortalAddress(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("ServiceEndpoint")) {
                    setServiceEndpoint(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("ServiceNamespace")) {
                    setServiceNamespace(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    //region Set Methods
    /**
     * Set room occupied flag.
     *
     * @param occupied True if room is occupied, false otherwise.
     */
    public void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }

    /**
     * Set roomId string.
     *
     * @param roomId The room id number.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Get roomId string.
     *
     * @return The room id number.
     */
    public String getRoomId() {
        return this.roomId;
    }

    /**
     * Set the portal address.  When no endpoint url is set yet, this method also
     * sets one based on the portal address.
     *
     * @param portalAddress The string portal address.
     */
    public void setPortalAddress(String portalAddress) {

        // Throws NullPointerException if the address is null. The address is lowercased with
        // Locale.US so a device locale such as Turkish does not change the letters.
        this.portalAddress = portalAddress.toLowerCase(Locale.US);

        // A derived endpoint is kept only until a ServiceEndpoint tag is parsed, since that tag
        // overwrites it. For example, "Portal.Example" gives
        // "portal.example/services/VidyoPortalUserService".
        if (TextHelper.isNullOrEmpty(serviceEndpoint))
            serviceEndpoint = this.portalAddress + "/services/VidyoPortalUserService";
    }

    /**
     * Get the portal address.
     *
     * @return The string portal address.
     */
    public String getPortalAddress() {
        return this.portalAddress;
    }

    /**
     * Set room PIN code for entry.
     *
     * @param roomPin The string room PIN code.
     */
    public void setRoomPin(String roomPin) {
        this.roomPin = roomPin;
    }

    /**
     * Get the room PIN code
     *
     * @return The string room PIN code
     */
    public String getRoomPin() {
        return roomPin;
    }

    /**
     * Checks the internal address value.
     *
     * @return True if a portal address exists, false otherwise.
     */
    public boolean hasPortalAddress() {
        // isReady depends on this; the endpoint and the room id are not checked.
        return !TextHelper.isNullOrEmpty(portalAddress);
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public String getServiceNamespace() {
        return serviceNamespace;
    }

    public void setServiceNamespace(String serviceNamespace) {
        this.serviceNamespace = serviceNamespace;
    }
    //endregion

    /**
     * Parcelable creator for this object.
     */
    public static final Parcelable.Creator<VideoRoom> CREATOR = new Parcelable.Creator<VideoRoom>()
    {
        @Override
        public VideoRoom createFromParcel(Parcel in) { return new VideoRoom(in); }

        @Override
        public VideoRoom[] newArray(int size) { return new VideoRoom[size]; }
    };
}
