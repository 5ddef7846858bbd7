/*
 * Represents a plain acknowledgement from the server: a status that is either OK or Undefined plus
 * a VideoError. parseXml fills both from XML, the Parcel constructor restores them, and
 * writeToParcel writes them back in the same order they are read, status as its int value first
 * and then the error.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class used to communicate the result of a server call to a MyChart server.
 *
 */
public class OkResponse implements IParcelable {

    /**
     * Enum describing the status of an OkResponse
     */
    public enum OkStatus {
        /**
         * Only 1 means OK; every other code, 0 included, collapses to Undefined.
         */
        Undefined(-1), OK(1);

        private int value;

        OkStatus(int value) {
            this.value = value;
        }

        /**
         * Non-numeric text, null included, returns Undefined; "1" returns OK and "2" returns
         * Undefined through the int overload.
         */
        public static OkResponse.OkStatus getEnum(String sVal) {
            try {
                return getEnum(Integer.valueOf(sVal));
            } catch (NumberFormatException ex) {
                return Undefined;
            }
        }

        public static OkResponse.OkStatus getEnum(int val) {
            switch (val) {
                case 1:
                    return OK;
                default:
                    return Undefined;
            }
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Stays Undefined if no status tag is parsed.
     */
    private OkStatus status = OkStatus.Undefined;
    private final VideoError error;

    public OkResponse() {
        error = new VideoError();
    }

    /**
     * Status then error, the order writeToParcel uses; reordering either side breaks the round
     * trip.
     */
    public OkResponse(Parcel in) {
        status = OkStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
    }

    @Override
    public void parseXml(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, name)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp);
                // Matching is case-insensitive, so Status or STATUS also count; an error element
                // is handed to the existing VideoError to parse in place.
                if (tagName.equalsIgnoreCase("status")) {
                    String okStatus = xpp.nextText();
                    setStatus(OkStatus.getEnum(okStatus));
                } else if (tagName.equalsIgnoreCase("error")) {
                    error.parseXml(xpp, tagName);
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status.getValue());
        dest.writeParcelable(error, flags);
    }

    public OkStatus getStatus() {
        return status;
    }


    public void setStatus(OkStatus value) {
        status = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OkResponse> CREATOR = new Parcelable.Creator<OkResponse>() {
        @Override
        public OkResponse createFromParcel(Parcel in) {
            return new OkResponse(in);
        }

        @Override
        public OkResponse[] newArray(int size) {
            return new OkResponse[size];
        }
    };
}
