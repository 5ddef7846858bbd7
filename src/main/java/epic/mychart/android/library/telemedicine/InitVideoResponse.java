/*
 * Carries the outcome of starting a video visit: response status, streaming status, vendor
 * details, visit key, error, whether joining is allowed and the reason if not. parseXml fills it
 * from the server's XML, handing the vendor and error elements to their own parsers, while the
 * Parcel constructor and writeToParcel move the same fields between components in one fixed order.
 * isJoinable combines status, vendor readiness and the visit key into the single check a caller
 * makes before joining.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object initialized from a MyChart web server's response when starting a video visit.
 *
 */
public class InitVideoResponse implements IParcelable {
    /**
     * Server codes map here through getEnum; anything other than 0 or 1 becomes Undefined.
     */
    public enum ResponseStatus {
        Undefined(-1), Unsuccessful(0), Successful(1);

        private int value;

        ResponseStatus(int value) {
            this.value = value;
        }
        /**
         * Non-numeric text, null included, throws NumberFormatException and maps to Undefined: "1"
         * gives Successful, "abc" gives Undefined, and "7" reaches the int overload and also gives
         * Undefined.
         */
        public static ResponseStatus getEnum(String sVal) {
            try {
                return getEnum(Integer.valueOf(sVal));
            } catch (NumberFormatException ex) {
                return Undefined;
            }
        }

        public static ResponseStatus getEnum(int val) {
            ResponseStatus status;

            switch(val) {
                case 0:
                    status = Unsuccessful;
                    break;

                case 1:
                    status = Successful;
                    break;

                default:
                    status = Undefined;
                    break;
            }

            return status;
        }

        public int getValue() {
            return value;
        }

    }

    public enum CannotJoinReason {
        NONE(0), OUTSIDE_WINDOW(1), ECHECK_IN_INCOMPLETE(2), CONFERENCE_FULL(3), HAS_DENY_JOINING_VISIT_SECURITY_POINT(4), RULE_PREVENTING_JOINING_VIDEO_VISIT(5), UNDEFINED(-1);

        private int value;
        CannotJoinReason(int value) {
            this.value = value;
        }

        public static CannotJoinReason getEnum(String sVal) {
            try {
                return getEnum(Integer.valueOf(sVal));
            } catch(NumberFormatException ex) {
                return UNDEFINED;
            }
        }

        /**
         * Scans every constant for a matching value: 3 gives CONFERENCE_FULL, -1 matches UNDEFINED
         * itself, and an unlisted number such as 9 falls out of the loop to UNDEFINED.
         */
        public static CannotJoinReason getEnum(int iVal) {
            for (CannotJoinReason reason : CannotJoinReason.values() ) {
                if (reason.value == iVal) return reason;
            }
            return UNDEFINED;
        }

        public int getValue() { return value; }

    }

    /**
     * These defaults hold when the response lacks the matching tag; status has no default and
     * stays null until a Status tag or a Parcel sets it.
     */
    private StreamingStatus streamingStatus = StreamingStatus.Undefined;
    /**
     * Vendor and error are final and, in the no-argument constructor, created up front so parseXml
     * fills the existing objects in place.
     */
    private final VideoVendor vendor;
    private String videoVisitKey = "";
    private ResponseStatus status;
    private final VideoError error;
    private boolean canJoinVideoVisit = false;
    private CannotJoinReason cannotJoinReason = CannotJoinReason.UNDEFINED;

    public InitVideoResponse() {
        vendor = new VideoVendor();
        error = new VideoError();
    }

    public InitVideoResponse(Parcel in) {
        // Reads in exactly the order writeToParcel writes; changing one side without the other
        // misreads every later field.
        vendor = in.readParcelable(VideoVendor.class.getClassLoader());
        videoVisitKey = in.readString();
        status = ResponseStatus.getEnum(in.readInt());
        streamingStatus = StreamingStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
        boolean[] can = {false};
        in.readBooleanArray(can);
        canJoinVideoVisit = can[0];
        cannotJoinReason = CannotJoinReason.getEnum(in.readInt());
    }

    @Override
    public void parseXml(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, name)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tags are matched case-insensitively and unknown ones are stepped over; nextText
                // consumes an element's text, and the next() at the bottom moves past its end tag.
                String tagName = XmlUtils.getLocalName(xpp);
                if (tagName.equalsIgnoreCase("StreamingStatus")) {
                    String value = xpp.nextText();
                    setStreamingStatus(StreamingStatus.getEnum(value));
                } else if (tagName.equalsIgnoreCase("vendor")) {
                    // The nested element is parsed by VideoVendor itself, starting from its start
                    // tag.
                    vendor.parseXml(xpp, tagName);
                } else if (tagName.equalsIgnoreCase("VideoVisitKey")) {
                    setVideoVisitKey(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("Status")) {
                    String value = xpp.nextText();
                    setStatus(ResponseStatus.getEnum(value));
                } else if (tagName.equalsIgnoreCase("error")) {
                    error.parseXml(xpp, tagName);
                } else if (tagName.equalsIgnoreCase("CanJoinVideoVisit")) {
                    String value = xpp.nextText();
                    // Only the text true, in any case, sets the flag.
                    setCanJoinVideoVisit(Boolean.parseBoolean(value));
                } else if (tagName.equalsIgnoreCase("CannotJoinReason")) {
                    String value = xpp.nextText();
                    setCannotJoinReason(CannotJoinReason.getEnum(value));
                }

            }
           eventType = xpp.next();
        }
    }
    public void setVideoVisitKey(String value) {
        videoVisitKey = value;
    }

    private void setCanJoinVideoVisit(Boolean value) {
        canJoinVideoVisit = value;
    }

    private void setCannotJoinReason(CannotJoinReason reason) {
        cannotJoinReason = reason;
    }

    public CannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }

    public String getVideoVisitKey() {
        return videoVisitKey;
    }

    public void setStatus(ResponseStatus value) {
        status = value;
    }

    public boolean isJoinable() {
        // All three must hold: a Successful status with an empty or null key still returns false,
        // and a null status simply compares unequal to Successful.
        return ((status == ResponseStatus.Successful) && vendor.isReady() && !StringUtils.isNullOrEmpty(videoVisitKey));
    }

    public void setStreamingStatus(StreamingStatus value) {
        streamingStatus = value;
    }

    public VideoVendor getVendor() {
        return vendor;
    }

    public VideoError getError() {
        return error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(vendor, flags);
        dest.writeString(videoVisitKey);
        // Enums travel as their int values and are mapped back through getEnum on read.
        dest.writeInt(status.getValue());
        dest.writeInt(streamingStatus.getValue());
        dest.writeParcelable(error, flags);
        // Stored as a one-element array, matching the read in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{canJoinVideoVisit});
        dest.writeInt(cannotJoinReason.getValue());
    }

    public static final Parcelable.Creator<InitVideoResponse> CREATOR = new Parcelable.Creator<InitVideoResponse>() {
        @Override
        public InitVideoResponse createFromParcel(Parcel in) {
            return new InitVideoResponse(in);
        }

        @Override
        public InitVideoResponse[] newArray(int size) {
            return new InitVideoResponse[size];
        }
    };
}
