/*
 * Holds the single success flag returned by an auto wait-list request, filled from XML by parseXml
 * or passed between Android components as a Parcelable. In the parcel it is a one-element boolean
 * array, which writeToParcel writes and the Parcel constructor, called by CREATOR, reads back in
 * the same shape.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListResponse implements IParcelable
{
    private boolean success;

    public AutoWaitListResponse() {}

    public boolean getSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        // Skip to the next event
        int eventType = parser.next();

        // Continue reading until we've reach the end of the outer most XML tag
        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            // Tag names match ignoring case, and Boolean.valueOf yields true only for the text
            // "true" in any case, so empty or other text leaves success false.
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("Success"))
            {
                setSuccess(Boolean.valueOf(parser.nextText()));
            }

            eventType = parser.next();
        }
    }

    public AutoWaitListResponse(Parcel in)
    {
        // The array length must match the one-element array written in writeToParcel, or the read
        // will not line up.
        boolean[] vals = new boolean[1];
        in.readBooleanArray(vals);
        success = vals[0];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeBooleanArray(new boolean[]{success});
    }

    /**
     * Lets Android rebuild instances and arrays of this type from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AutoWaitListResponse> CREATOR = new Parcelable.Creator<AutoWaitListResponse>()
    {
        @Override
        public AutoWaitListResponse createFromParcel(Parcel in)
        {
            return new AutoWaitListResponse(in);
        }

        @Override
        public AutoWaitListResponse[] newArray(int size)
        {
            return new AutoWaitListResponse[size];
        }
    };
}
