package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Error details parsed from the video visit information response
 *
 * <VideoError>
 * <errordescription>error.description</errordescription>
 * <errorid>4</errorid>
 * </VideoError>
 */
public class VideoError implements IParcelable
{
    //region Members
    private String errorDescription = "";
    /**
     * Undefined (-1) stays in place when no errorid tag is present or the value is not recognised.
     */
    private ErrorCode errorCode = ErrorCode.Undefined;
    //endregion

    //region Constructors
    public VideoError() {
    }

    public VideoError(Parcel in) {
        // Note: Order of reads below should match the order in which writes take place in writeToParcel
        errorDescription = in.readString();
        // getEnum maps any value it does not know to Undefined, so an unrecognised code survives
        // the parcel round trip only as -1.
        errorCode = ErrorCode.getEnum(in.readInt());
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

        // Advances past the opening tag; the loop stops at the matching end tag named by tagName.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, tagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String currentTag = XmlUtils.getLocalName(parser);
                // Tag names are matched ignoring case, so "ErrorID" and "errorid" both count.
                if (currentTag.equalsIgnoreCase("errordescription")) {
                    // Parse error description
                    setErrorDescription(parser.nextText());
                } else if (currentTag.equalsIgnoreCase("errorid")) {
                    // Parse error code
                    setErrorCode(Integer.valueOf(parser.nextText()));
                }
            }
            // Skips any tag it does not recognise, along with its text.
            eventType = parser.next();
        }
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
        out.writeString(errorDescription);
        out.writeInt(errorCode.getValue());
    }
    //endregion

    //region Set Methods
    /**
     * Set error description text.
     *
     * @param errorDescription The error description.
     */
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Returns this error's ID. This should correspond to a field in ErrorCode.
     *
     * @return The error ID.
     */
    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    /**
     * Set error ID. This should correspond to a field in ErrorCode.
     *
     * @param errorCode The error ID.
     */
    public void setErrorCode(int errorCode) {
        // Goes through getEnum so that any value outside 0 to 9 is stored as Undefined.
        setErrorCode(ErrorCode.getEnum(errorCode));
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Parcelable creator for this object.
     */
    public static final Parcelable.Creator<VideoError> CREATOR = new Parcelable.Creator<VideoError>()
    {
        @Override
        public VideoError createFromParcel(Parcel in) { return new VideoError(in); }

        @Override
        public VideoError[] newArray(int size) { return new VideoError[size]; }
    };
    //endregion

    /**
     * This lists specific error codes. Reference below:
     *
     * <table>
     * <tr><td>UnknownError</td><td>0</td></tr>
     * <tr><td>TelemedError</td><td>1</td></tr>
     * <tr><td>DeviceNotFound</td><td>2</td></tr>
     * <tr><td>SetConnectionStatusError</td><td>3</td></tr>
     * <tr><td>RoomError</td><td>4</td></tr>
     * <tr><td>MemberError</td><td>5</td></tr>
     * <tr><td>StreamStatusError</td><td>6</td></tr>
     * <tr><td>PatientAlreadyConnected</td><td>7</td></tr>
     * <tr><td>AppointmentNotAvailableToJoin</td><td>8</td></tr>
     * <tr><td>VideoHangupError</td><td>9</td></tr>
     * </table>
     */
    public enum ErrorCode {
        /**
         * Has no server code of its own; it marks a value that was missing or could not be mapped.
         */
        Undefined(-1),
        UnknownError(0),
        TelemedError(1),
        DeviceNotFound(2),
        SetConnectionStatusError(3),
        RoomError(4),
        MemberError(5),
        StreamStatusError(6),
        PatientAlreadyConnected(7),
        AppointmentNotAvailableToJoin(8),
        VideoHangupError(9);

        ErrorCode(int value) { this.value = value; }
        /**
         * The number used both in the parcel and in the server's errorid tag.
         */
        private int value;

        /**
         * Convert error code string into enum
         *
         * @param errorCode string value containing error code
         * @return corresponding enum, if any
         */
        public static ErrorCode getEnum(String errorCode) {
            try {
                int code = Integer.valueOf(errorCode);
                return getEnum(code);
            } catch (NumberFormatException ex) {
                // For example, "abc" or an empty string gives Undefined.
                return Undefined;
            }
        }

        /**
         * Convert error code value into enum
         *
         * @param code error code value
         * @return corresponding enum, if any
         */
        public static ErrorCode getEnum(int code) {
            // Keep these cases in step with the constants above; a code added only to the enum
            // would still come back as Undefined here.
            switch (code) {
                case 0:
                    return UnknownError;
                case 1:
                    return TelemedError;
                case 2:
                    return DeviceNotFound;
                case 3:
                    return SetConnectionStatusError;
                case 4:
                    return RoomError;
                case 5:
                    return MemberError;
                case 6:
                    return StreamStatusError;
                case 7:
                    return PatientAlreadyConnected;
                case 8:
                    return AppointmentNotAvailableToJoin;
                case 9:
                    return VideoHangupError;
                default:
                    return Undefined;
            }
        }

        /**
         * Retrieves the numeric value for this enum member
         *
         * @return The numeric value
         */
        public int getValue() {
            return this.value;
        }
    }
}
