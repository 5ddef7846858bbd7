/*
 * Wraps a SOAP fault element as four child nodes (code, reason, detail and actor) and carries them
 * through Android parcels. parseXml walks the events that follow the fault's start tag. It hands
 * each recognized child element to its own SoapNode, which consumes events up to that child's end
 * tag before control comes back to this loop. The parcel constructor reads the nodes back in the
 * same order that writeToParcel writes them, so the two methods must change together.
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
 * An object representation of a SOAP fault node in a SOAP response. This is used to handle any errors returned by the server.
 */
public class SoapFault implements IParcelable
{
    /**
     * The default constructor creates each node empty, so the getters return a node even when
     * nothing was parsed. The parcel constructor instead keeps whatever readParcelable returns.
     */
    private final SoapNode code;
    private final SoapNode reason;
    private final SoapNode detail;
    private final SoapNode actor;

    /**
     * Default constructor
     */
    public SoapFault()
    {
        this.code = new SoapNode();
        this.reason = new SoapNode();
        this.detail = new SoapNode();
        this.actor = new SoapNode();
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // Reading starts at the event after the current one, so the parser is expected to sit on
        // the fault's own start tag when this is called.
        int event = parser.next();
        while (XmlUtils.shouldContinueReading(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                // Names are matched ignoring case, and children with any other name are skipped. A
                // repeated child parses into the same node again, so a later value can replace an
                // earlier one.
                if (name.equalsIgnoreCase("Code"))
                    code.parseXml(parser, "Code");
                else if (name.equalsIgnoreCase("Reason"))
                    reason.parseXml(parser, "Reason");
                else if (name.equalsIgnoreCase("Detail"))
                    detail.parseXml(parser, "Detail");
                else if (name.equalsIgnoreCase("Actor"))
                    actor.parseXml(parser, "Actor");
            }

            event = parser.next();
        }
    }

    /////// PARCELABLE ///////
    public SoapFault(Parcel source)
    {
        // The read order must match writeToParcel exactly: code, reason, detail, actor.
        code = source.readParcelable(SoapNode.class.getClassLoader());
        reason = source.readParcelable(SoapNode.class.getClassLoader());
        detail = source.readParcelable(SoapNode.class.getClassLoader());
        actor = source.readParcelable(SoapNode.class.getClassLoader());
    }

    public static final Parcelable.Creator<SoapFault> CREATOR = new Parcelable.Creator<SoapFault>() {

        @Override
        public SoapFault createFromParcel(Parcel source)
        {
            return new SoapFault(source);
        }

        @Override
        public SoapFault[] newArray(int size)
        {
            return new SoapFault[size];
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
        dest.writeParcelable(code, flags);
        dest.writeParcelable(reason, flags);
        dest.writeParcelable(detail, flags);
        dest.writeParcelable(actor, flags);
    }

    /**
     * The code and reason nodes are exposed; detail and actor are parsed and parcelled but never
     * returned.
     */
    public SoapNode getCode()
    {
        return code;
    }

    public SoapNode getReason()
    {
        return reason;
    }
}
