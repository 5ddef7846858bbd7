/*
 * Holds the result of posting an appointment: a success flag, a timeout flag and the new CSN
 * string. parseXml reads them from child elements of the root tag in any order. writeToParcel and
 * the Parcel constructor move them between components as a two-element boolean array followed by
 * the string.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PostAppointmentResponse implements IParcelable
{
    private boolean success;
    /**
     * Parsed independently of success, so the two flags hold whatever combination the response
     * sends.
     */
    private boolean didTimeout;
    private String csn;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getCsn() { return csn; }
    public void setCsn(String csn) { this.csn = csn; }

    public boolean getDidTimeout() { return didTimeout; }
    public void setDidTimeout(boolean didTimeout) { this.didTimeout = didTimeout; }

    public PostAppointmentResponse(){}

    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        // Parsing starts at the event after the one current on entry and stops at the closing
        // tagName.
        int eventType = parser.next();

        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String kind = XmlUtils.getLocalName(parser);

                // Tag names match ignoring case, and a tag repeated in the response overwrites the
                // earlier value.
                if (kind.equalsIgnoreCase("CSN"))
                {
                    setCsn(parser.nextText());
                }
                else if (kind.equalsIgnoreCase("DidTimeout"))
                {
                    // Boolean.valueOf gives true only for "true" in any case, so a missing or
                    // other value leaves the flag false.
                    setDidTimeout(Boolean.valueOf(parser.nextText()));
                }
                else if (kind.equalsIgnoreCase("Success"))
                {
                    setSuccess(Boolean.valueOf(parser.nextText()));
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
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order matters: both booleans go first as one array, then the CSN, which may be null, and
        // the Parcel constructor reads in this exact order.
        dest.writeBooleanArray(new boolean[]{success, didTimeout});
        dest.writeString(csn);
    }

    public PostAppointmentResponse(Parcel in)
    {
        // Length must stay 2 to match the write, with vals[0] as success and vals[1] as
        // didTimeout.
        boolean[] vals = new boolean[2];
        in.readBooleanArray(vals);
        success = vals[0];
        didTimeout = vals[1];
        csn = in.readString();
    }

    public static final Parcelable.Creator<PostAppointmentResponse> CREATOR = new Parcelable.Creator<PostAppointmentResponse>()
    {
        @Override
        public PostAppointmentResponse createFromParcel(Parcel in)
        {
            return new PostAppointmentResponse(in);
        }

        @Override
        public PostAppointmentResponse[] newArray(int size)
        {
            return new PostAppointmentResponse[size];
        }
    };
}
