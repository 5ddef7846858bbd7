package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Video user details parsed from the video visit information response
 *
 * <VideoUser>
 * <MemberID>12345</MemberID>
 * <IsOnline>0</IsOnline>
 * <Username>plain.username</Username>
 * <Password>pa$$w0rd</Password>
 * </VideoUser>
 */
public class VideoUser implements IParcelable
{
    //region Members
    private boolean online;
    private String memberId = "";
    private String password = "";
    private String username = "";
    //endregion

    //region Constructors
    public VideoUser() {
    }

    /**
     * Fields are read in writeToParcel order, which differs from the order they are declared in.
     */
    public VideoUser(Parcel in) {
        // Note: Order of reads below should match the order in which writes take place in writeToParcel
        online = in.readByte() != 0;
        memberId = in.readString();
        password = in.readString();
        username = in.readString();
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
        out.writeByte((byte) (online ? 1 : 0));
        out.writeString(memberId);
        out.writeString(password);
        out.writeString(username);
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
                if (currentTag.equalsIgnoreCase("MemberID")) {
                    setMemberId(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("IsOnline")) {
                    // Boolean.valueOf accepts only "true", ignoring case, so a numeric value such
                    // as "0" or "1" always parses as false.
                    setOnline(Boolean.valueOf(parser.nextText()));
                } else if (currentTag.equalsIgnoreCase("Password")) {
                    setPassword(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("Username")) {
                    setUsername(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    //region Set/Get Methods
    /**
     * Set user online status.
     *
     * @param online The user online status.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Set member id for room entry.
     *
     * @param memberId The string member Id.
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Get password for room entry.
     *
     * @return The string password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set password for room entry.
     *
     * @param password The string password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get username for room entry.
     *
     * @return The string username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set username for room entry.
     *
     * @param username The string username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Checks the username and password values.
     *
     * @return True if a username and password exists, false otherwise.
     */
    public boolean hasCredentials() {
        // Both values must be non-empty; isReady relies on this check.
        return !TextHelper.isNullOrEmpty(username) && !TextHelper.isNullOrEmpty(password);
    }
    //endregion

    /**
     * Parcelable creator for this object.
     */
    public static final Parcelable.Creator<VideoUser> CREATOR = new Parcelable.Creator<VideoUser>()
    {
        @Override
        public VideoUser createFromParcel(Parcel in) { return new VideoUser(in); }

        @Override
        public VideoUser[] newArray(int size) { return new VideoUser[size]; }
    };
}
