package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Video vendor details, holding the video room and member
 *
 * <VideoVendor>
 * <id>14</id>
 * <member>...</member>
 * <room>...</room>
 * </VideoVendor>
 */
public class VideoVendor implements IParcelable
{
    //region Members
    private String vendorId = "";
    /**
     * Final and created up front, so parse fills the same instances in place and the getters never
     * return null after the default constructor.
     */
    private final VideoRoom room;
    private final VideoUser member;
    //endregion

    //region Constructors
    public VideoVendor()
    {
        room = new VideoRoom();
        member = new VideoUser();
    }

    public VideoVendor(Parcel in)
    {
        vendorId = in.readString();
        // Each nested object is read with its own class loader, in the same order writeToParcel
        // writes them: room first, then member.
        room = in.readParcelable(VideoRoom.class.getClassLoader());
        member = in.readParcelable(VideoUser.class.getClassLoader());
    }
    //endregion

    //region Implemented Methods
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(vendorId);
        out.writeParcelable(room, flags);
        out.writeParcelable(member, flags);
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
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String currentTag = XmlUtils.getLocalName(parser);
                if (currentTag.equalsIgnoreCase("id"))
                {
                    setVendorId(parser.nextText());
                }
                else if (currentTag.equalsIgnoreCase("member"))
                {
                    // The nested parse consumes everything up to its own end tag before the outer
                    // loop calls next().
                    member.parseXml(parser, currentTag);
                }
                else if (currentTag.equalsIgnoreCase("room"))
                {
                    room.parseXml(parser, currentTag);
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    //region Set/Get Methods
    /**
     * Set vendor ID string.
     *
     * @param vendorId The vendor ID number.
     */
    public void setVendorId(String vendorId)
    {
        this.vendorId = vendorId;
    }

    /**
     * Get room object for vendor.
     *
     * @return Video room object.
     */
    public VideoRoom getRoom()
    {
        return this.room;
    }

    /**
     * Get member object for vendor.
     *
     * @return Video member object.
     */
    public VideoUser getMember()
    {
        return this.member;
    }

    /**
     * Verify vendor object is ready for use.  Verifies both room and
     * member objects contain required data.
     *
     * @return True if meets minimum requirement, false otherwise.
     */
    public boolean isReady()
    {
        return room.hasPortalAddress() && member.hasCredentials();
    }
    //endregion

    /**
     * Whether the app can join a video visit of the given vendor. Appointments without a vendor
     * carry -1, or 0 when the server's value could not be read.
     *
     * @param vendorId The vendor ID of the appointment.
     * @return True if a vendor is given.
     */
    public static boolean isSupported(int vendorId)
    {
        return vendorId > 0;
    }

    public static boolean isFatalError(int errorCode)
    {
        // Fatal means any negative code or code 5. This method uses raw integers rather than the
        // ErrorCode enum, where 5 is MemberError.
        return errorCode < 0 || errorCode == 5;
    }

    /**
     * Parcelable creator for this object.
     */
    public static final Parcelable.Creator<VideoVendor> CREATOR = new Parcelable.Creator<VideoVendor>()
    {
        @Override
        public VideoVendor createFromParcel(Parcel in) { return new VideoVendor(in); }

        @Override
        public VideoVendor[] newArray(int size) { return new VideoVendor[size]; }
    };
}
