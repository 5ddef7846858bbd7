/*
 * Parses and parcels a response carrying one integer status, read from the "status" element of
 * server XML. The Parcel holds just that int, written by writeToParcel and read back by the Parcel
 * constructor.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatementViewedStatusResponse implements IParcelable
{
    private int status;

    /**
     * Empty constructor.
     */
    public StatementViewedStatusResponse()
    {
    }

    /******
     * Following are functions necessary for the IParcelable interface.
     ******/

    public static final Parcelable.Creator<StatementViewedStatusResponse> CREATOR  = new Parcelable.Creator<StatementViewedStatusResponse>()
    {
        @Override
        public StatementViewedStatusResponse createFromParcel(Parcel source)
        {
            return new StatementViewedStatusResponse(source);
        }

        @Override
        public StatementViewedStatusResponse[] newArray(int size)
        {
            return new StatementViewedStatusResponse[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(status);
    }

    /**
     * Reconstructs the response from a parcel.
     *
     * @param in The parcel to reconstruct the class from.
     */
    public StatementViewedStatusResponse(Parcel in)
    {
        setStatus(in.readInt());
    }

    @Override
    public void parseXml(XmlPullParser parser, String classTag) throws XmlPullParserException, IOException
    {
        // Reading starts at the event after the current one and loops until shouldContinueReading
        // stops it for classTag.
        int eventType = parser.next();
        while(XmlUtils.shouldContinueReading(parser, eventType, classTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes "Status" and "STATUS" both match; any other tag
                // is skipped.
                String name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                if (name.equals("status"))
                {
                    // Text that isn't an integer, e.g. "ok", is ignored, leaving status at 0 on a
                    // fresh object or at its previous value.
                    try
                    {
                        setStatus(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException ex)
                    {
                        //No need for an error, we can gracefully move on
                    }
                }
            }
            eventType = parser.next();
        }
    }

    /******
     * The following are generic getters and setters.
     ******/

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
