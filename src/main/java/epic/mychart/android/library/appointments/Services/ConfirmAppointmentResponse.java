/*
 * Holds the success flag from a confirm-appointment call, read from XML by parseXml and passed
 * between components as a Parcelable. The parcel carries one boolean in a one-element array, and
 * the Parcel constructor must read it back in that same shape.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfirmAppointmentResponse implements IParcelable
{
    private boolean success;
    public boolean getSuccess() { return success; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeBooleanArray(new boolean[]{success}); }

    public ConfirmAppointmentResponse(){}

    public ConfirmAppointmentResponse(Parcel in)
    {
        boolean[] vals = new boolean[1];
        in.readBooleanArray(vals);
        success = vals[0];
    }

    public static final Parcelable.Creator<ConfirmAppointmentResponse> CREATOR = new Parcelable.Creator<ConfirmAppointmentResponse>()
    {
        @Override
        public ConfirmAppointmentResponse createFromParcel(Parcel source) { return new ConfirmAppointmentResponse(source); }
        @Override
        public ConfirmAppointmentResponse[] newArray(int size) { return new ConfirmAppointmentResponse[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void parseXml(XmlPullParser parser, String rootTagName) throws XmlPullParserException, IOException
    {
        // Unlike the sibling responses, reading starts with the event the parser is already on
        // rather than the next one, so the current tag is itself checked before advancing.
        int eventType = (parser.getEventType());

        while (XmlUtils.shouldContinueReading(parser, eventType, rootTagName))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    // Lower-casing with Locale.US makes the switch match "Success" in any letter
                    // case, whatever the device locale.
                    String localName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                    switch (localName)
                    {
                        case "success":
                            // nextText leaves the parser on the element's end tag, so
                            // parser.next() below moves on to whatever follows it.
                            success = Boolean.valueOf(parser.nextText());
                            break;
                    }
                }
                // Leaves the outer switch; other event types go straight to advancing the parser.
                break;
            }

            eventType = parser.next();
        }
    }
}
