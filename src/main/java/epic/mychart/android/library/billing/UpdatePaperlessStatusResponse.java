/*
 * Parses and parcels the reply to a paperless-status change: the new sign-up status and an integer
 * result code, both read from server XML. In a Parcel the status travels as its enum constant name
 * followed by the result code, and the Parcel constructor reads them back in that order. A null
 * status is written as an empty name, which the constructor turns back into null.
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

public class UpdatePaperlessStatusResponse implements IParcelable
{
    private SignUpStatus newStatus;
    private int resultCode;

    /**
     * Empty constructor.
     */
    public UpdatePaperlessStatusResponse()
    {
    }

    /******
     * Following are functions necessary for the IParcelable interface.
     ******/

    public static final Parcelable.Creator<UpdatePaperlessStatusResponse> CREATOR  = new Parcelable.Creator<UpdatePaperlessStatusResponse>()
    {
        @Override
        public UpdatePaperlessStatusResponse createFromParcel(Parcel source)
        {
            return new UpdatePaperlessStatusResponse(source);
        }

        @Override
        public UpdatePaperlessStatusResponse[] newArray(int size)
        {
            return new UpdatePaperlessStatusResponse[size];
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
        // The constant's name is written, not a server code, because the constructor restores it
        // with valueOf, which matches constant names exactly.
        dest.writeString(newStatus == null ? "" : newStatus.name());
        dest.writeInt(resultCode);
    }

    /**
     * Reconstructs the response from a parcel.
     *
     * @param in The parcel to reconstruct the class from.
     */
    public UpdatePaperlessStatusResponse(Parcel in)
    {
        try
        {
            // valueOf throws IllegalArgumentException for a name that matches no constant,
            // including the empty name written for a null status, and that case maps back to null.
            newStatus = SignUpStatus.valueOf(in.readString());
        }
        catch (IllegalArgumentException ex)
        {
            newStatus = null;
        }
        resultCode = in.readInt();
    }

    @Override
    public void parseXml(XmlPullParser parser, String classTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while(XmlUtils.shouldContinueReading(parser, eventType, classTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String name = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                if (name.equals("newstatus"))
                {
                    // Server text goes through getEnum, unlike the Parcel path, which relies on
                    // constant names.
                    setNewStatus(SignUpStatus.getEnum(parser.nextText()));
                }
                else if (name.equals("resultcode"))
                {
                    // A result code that isn't an integer is ignored, leaving resultCode at 0 on a
                    // fresh object or at its previous value.
                    try
                    {
                        setResultCode(Integer.parseInt(parser.nextText()));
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

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    public SignUpStatus getNewStatus()
    {
        return newStatus;
    }

    public void setNewStatus(SignUpStatus newStatus)
    {
        this.newStatus = newStatus;
    }
}
