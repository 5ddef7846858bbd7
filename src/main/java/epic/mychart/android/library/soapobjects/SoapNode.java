/*
 * Holds one string taken from a SOAP element and moves it through Android parcels as a single
 * string. parseXml scans the element's descendants up to the given end tag. The text of a Value or
 * Text element becomes the value, and an element whose name contains "fault" contributes its own
 * name instead. SoapFault keeps one of these nodes for each part of a fault.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representing a general SOAP node
 */
public class SoapNode implements IParcelable
{
    /**
     * Stays null until parseXml finds a match or setValue is called. writeString and readString
     * carry a null value through the parcel.
     */
    private String value;

    /**
     * Default constructor
     */
    public SoapNode()
    {
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        while (XmlUtils.shouldContinueReading(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String localName = XmlUtils.getLocalName(parser);

                // Each match overwrites the previous one, so the last qualifying element before
                // the end tag wins. For example, <Value>Sender</Value> followed by <Text>Bad
                // input</Text> leaves "Bad input".
                if (localName.equalsIgnoreCase("Value") || localName.equalsIgnoreCase("Text")) {
                    setValue(parser.nextText());
                }
                else if (localName.toLowerCase(Locale.US).contains("fault")) {
                    setValue(localName);
                }
            }

            event = parser.next();
        }
    }

    /////// PARCELABLE ///////
    public SoapNode(Parcel source)
    {
        value = source.readString();
    }

    public static final Parcelable.Creator<SoapNode> CREATOR = new Parcelable.Creator<SoapNode>() {

        @Override
        public SoapNode createFromParcel(Parcel source)
        {
            return new SoapNode(source);
        }

        @Override
        public SoapNode[] newArray(int size)
        {
            return new SoapNode[size];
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
        dest.writeString(value);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
