/*
 * Holds the success flag of a cancel-appointment call. It is parsed from a response whose body is
 * plain text and carried between components as a Parcelable one-element boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CancelAppointmentResponse implements IParcelable
{
    private boolean success;

    public CancelAppointmentResponse() {}

    public boolean getSuccess() { return success; }
    /**
     * Private, so after construction the flag changes only through parseXml or the parcel
     * constructor.
     */
    private void setSuccess(boolean success) { this.success = success; }

    public CancelAppointmentResponse(Parcel in)
    {
        boolean[] vals = new boolean[1];
        in.readBooleanArray(vals);
        success = vals[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeBooleanArray(new boolean[]{success}); }

    public static final Parcelable.Creator<CancelAppointmentResponse> CREATOR = new Parcelable.Creator<CancelAppointmentResponse>()
    {
        @Override
        public CancelAppointmentResponse createFromParcel(Parcel in) { return new CancelAppointmentResponse(in); }

        @Override
        public CancelAppointmentResponse[] newArray(int size) { return new CancelAppointmentResponse[size]; }
    };

    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        // The response body is a single text value
        if(parser.next() == XmlPullParser.TEXT)
        {
            // Boolean.parseBoolean gives true only for "true", ignoring case, so "True" sets the
            // flag and "1" does not.
            setSuccess(Boolean.parseBoolean(parser.getText()));
        }
    }
}
