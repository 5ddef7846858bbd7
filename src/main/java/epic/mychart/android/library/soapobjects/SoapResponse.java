/*
 * Reads a SOAP response body and records a single flag: whether an "ok" element held the text
 * "ok". parseXml scans events up to the given end tag and sets the flag from that element. The
 * parcel methods store the flag as one byte, 1 for true and 0 for false.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representation of a SOAP response.
 */
public class SoapResponse implements IParcelable
{
    /**
     * False by default, so a response with no ok element reads as not ok.
     */
    private boolean ok;

    /**
     * Default constructor
     */
    public SoapResponse()
    {
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtils.getLocalName(parser);

                if (localName.equalsIgnoreCase("ok")) {
                    // Both the element name and its text are compared ignoring case. <OK>Ok</OK>
                    // gives true, while <ok>error</ok> or an empty element gives false. A later ok
                    // element overwrites an earlier one.
                    setOk(parser.nextText().equalsIgnoreCase("ok"));
                }
            }

            eventType = parser.next();
        }
    }

    /////// PARCELABLE ///////
    public SoapResponse(Parcel source)
    {
        // Any nonzero byte reads as true, which matches the 1 written by writeToParcel.
        ok = source.readByte() != 0;
    }

    public static final Parcelable.Creator<SoapResponse> CREATOR = new Parcelable.Creator<SoapResponse>() {

        @Override
        public SoapResponse createFromParcel(Parcel source)
        {
            return new SoapResponse(source);
        }

        @Override
        public SoapResponse[] newArray(int size)
        {
            return new SoapResponse[size];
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
        dest.writeByte((byte)(ok ? 1 : 0));
    }

    public boolean isOk()
    {
        return ok;
    }

    public void setOk(boolean ok)
    {
        this.ok = ok;
    }
}
