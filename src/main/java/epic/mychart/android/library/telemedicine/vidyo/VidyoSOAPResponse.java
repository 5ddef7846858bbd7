/*
 * Parses a SOAP reply into a fault part and a join-conference part, and can write both into an
 * Android Parcel and read them back. parseXml fills the two objects made by the no-argument
 * constructor, and isSuccess then reads only the join-conference part.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.soapobjects.SoapFault;
import epic.mychart.android.library.soapobjects.SoapResponse;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VidyoSOAPResponse implements IParcelable {
    private final SoapFault fault;
    private final SoapResponse response;

    public VidyoSOAPResponse() {
        fault = new SoapFault();
        response = new SoapResponse();
    }

    @Override
    public void parseXml(XmlPullParser parser, String endingTag)
            throws XmlPullParserException, IOException {
        // Advances past the current event before looping, and stops once
        // XmlUtils.shouldContinueReading returns false for endingTag.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endingTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(parser);
                // Tag names are matched ignoring case, and tags other than Fault and
                // JoinConferenceResponse are stepped over without being parsed.
                if (tagName.equalsIgnoreCase("Fault")) {
                    fault.parseXml(parser, "Fault");
                } else if (tagName.equalsIgnoreCase("JoinConferenceResponse")) {
                    response.parseXml(parser, "JoinConferenceResponse");
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fault is written before the response, and the Parcel constructor must read them in
        // this same order.
        dest.writeParcelable(fault, flags);
        dest.writeParcelable(response, flags);
    }

    public VidyoSOAPResponse(Parcel in) {
        fault = in.readParcelable(SoapFault.class.getClassLoader());
        response = in.readParcelable(SoapResponse.class.getClassLoader());
    }

    public static final Parcelable.Creator<VidyoSOAPResponse> CREATOR = new Parcelable.Creator<VidyoSOAPResponse>() {
        public VidyoSOAPResponse createFromParcel(Parcel in) {
            return new VidyoSOAPResponse(in);
        }

        public VidyoSOAPResponse[] newArray(int size) {
            return new VidyoSOAPResponse[size];
        }
    };

    /**
     * @return The SoapFault associated with this response.
     */
    public SoapFault getFault() { return fault; }

    /**
     * @return If the call was successful or not.
     */
    public boolean isSuccess() {
        // Success is decided only by the response part, so a parsed fault does not change this
        // result.
        return response.isOk();
    }
}
