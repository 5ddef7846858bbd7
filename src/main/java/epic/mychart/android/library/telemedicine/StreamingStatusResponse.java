/*
 * Holds a streaming status and a VideoError from the server's streaming status reply. parseXml
 * fills them from XML, the Parcel constructor restores them, and writeToParcel writes them back in
 * the same order, status as its int value and then the error.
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
 * An object initialized from a MyChart web server's streaming status response.
 *
 */
public class StreamingStatusResponse implements IParcelable {
    /**
     * Undefined until a StreamingStatus tag is parsed; the tag's text is converted by
     * StreamingStatus.getEnum.
     */
    private StreamingStatus streamingStatus = StreamingStatus.Undefined;
    /**
     * Created once in the no-argument constructor so an error element can be parsed into it in
     * place.
     */
    private final VideoError error;

    public StreamingStatusResponse() {
        error = new VideoError();
    }

    /**
     * Reads status before error, the order writeToParcel uses; reordering either side breaks the
     * round trip.
     */
    public StreamingStatusResponse(Parcel in) {
        streamingStatus = StreamingStatus.getEnum(in.readInt());
        error = in.readParcelable(VideoError.class.getClassLoader());
    }

    @Override
    public void parseXml(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        // Only StreamingStatus and error, matched case-insensitively, are read; other tags are
        // stepped over until XmlUtils.shouldContinueReading ends the loop.
        while (XmlUtils.shouldContinueReading(xpp, eventType, name)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp);
                if (tagName.equalsIgnoreCase("StreamingStatus")) {
                    String value = xpp.nextText();
                    setStreamingStatus(StreamingStatus.getEnum(value));
                } else if (tagName.equalsIgnoreCase("error")) {
                    error.parseXml(xpp, tagName);
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(streamingStatus.getValue());
        dest.writeParcelable(error, flags);
    }

    public void setStreamingStatus(StreamingStatus status) {
        streamingStatus = status;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<StreamingStatusResponse> CREATOR = new Parcelable.Creator<StreamingStatusResponse>() {
        @Override
        public StreamingStatusResponse createFromParcel(Parcel in) {
            return new StreamingStatusResponse(in);
        }

        @Override
        public StreamingStatusResponse[] newArray(int size) {
            return new StreamingStatusResponse[size];
        }
    };
}
