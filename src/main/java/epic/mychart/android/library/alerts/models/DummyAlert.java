package epic.mychart.android.library.alerts.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A parcelable object that generically represents an alert as parsed from the server response. The specific alert
 * types are built from it afterwards.
 */
public class DummyAlert implements IParcelable
{
    ///
    /// Members
    ///
    
    private int count = 0;
    /**
     * Opaque string from the "Key" element; left null when the response has none.
     */
    private String key;
    private AlertType type = AlertType.NONE;
    /**
     * Not initialised, so it stays 0 until a "PatientIndex" element or setPatientIndex sets it.
     */
    private int patientIndex;
    /**
     * Final and created in the default constructor so "Options" parsing always has an object to
     * fill.
     */
    private final AlertInfo alertInfo;
    private boolean persistent = false;
    private int priority = 0;

    ///
    /// Constructors
    ///

    public DummyAlert()
    {
        alertInfo = new AlertInfo();
    }
    
    ///
    /// Parcelable Methods and Stuff
    ///

    public static final Parcelable.Creator<DummyAlert> CREATOR = new Parcelable.Creator<DummyAlert>()
    {
        @Override
        public DummyAlert createFromParcel(Parcel source)
        {
            return new DummyAlert(source);
        }

        @Override
        public DummyAlert[] newArray(int size)
        {
            return new DummyAlert[size];
        }
    };

    @Override
    public int describeContents()
    { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match the Parcel constructor exactly; Parcel has no field names,
        // so adding or reordering a field on one side only shifts every later read.
        dest.writeInt(count);
        dest.writeString(key);
        dest.writeInt(type.getTypeInt());
        dest.writeInt(patientIndex);
        // Written as a nested Parcelable; the Parcel constructor reads it back with AlertInfo's
        // class loader.
        dest.writeParcelable(alertInfo, flags);
        // Parcel has no boolean writer here, so the flag goes out as one byte, 1 or 0, and is read
        // back as non-zero.
        dest.writeByte(persistent?(byte)1:0);
        dest.writeInt(priority);
    }

    /**
     * Constructor which loads this object from a Parcel.
     */
    public DummyAlert(Parcel in)
    {
        count = in.readInt();
        key = in.readString();
        type = AlertType.fromInt(in.readInt());
        patientIndex = in.readInt();
        //noinspection ConstantConditions
        alertInfo = in.readParcelable(AlertInfo.class.getClassLoader());
        persistent = in.readByte()!=0;
        priority = in.readInt();
    }

    @Override
    public void parseXml(XmlPullParser xmlParser, String closingTag) throws XmlPullParserException, IOException
    {
        // Steps past the opening tag; the loop then reads children until shouldContinueReading
        // stops at closingTag.
        int xmlEvent = xmlParser.next();
        String namespaceUrl;
        while(XmlUtils.shouldContinueReading(xmlParser, xmlEvent, closingTag))
        {
            if(xmlEvent == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(xmlParser);
                // Tag names are matched in lower case, so "PatientIndex" and "patientindex" land
                // in the same case.
                switch (TextHelper.toLowerCase(localName))
                {
                    case "count":
                        {
                            String countStr = xmlParser.nextText();
                            // An empty or missing count means 0; any other non-numeric text makes
                            // parseInt throw NumberFormatException out of parseXml.
                            count = TextHelper.isNullOrEmpty(countStr) ? 0 : Integer.parseInt(countStr);
                        }
                        break;
                    case "key":
                        key = xmlParser.nextText();
                        break;
                    case "type":
                        // The namespace must be read before nextText(), which moves the parser off
                        // the start tag.
                        namespaceUrl = xmlParser.getNamespace();
                        String alertTypeXml = xmlParser.nextText();
    
                        // Outside the 2010 service namespace the type is sent as a number, inside it as a name.
                        if (!namespaceUrl.equals(XmlUtils.namespaceUri(ServiceTask.ServiceVersion.MyChart_2010_Service)))
                        {
                            // Integer.valueOf throws on empty or non-numeric text, so a missing
                            // type outside the 2010 namespace aborts parsing.
                            type = AlertType.fromInt(Integer.valueOf(alertTypeXml));
                        }
                        else
                        {
                            type = AlertType.fromString(alertTypeXml);
                        }
                        break;
                    case "patientindex":
                        // A missing or unparsable index falls back to the local user's index
                        // instead of 0.
                        patientIndex = TextHelper.parseIntOrDefault(xmlParser.nextText(), Session.getLocalUserIndex());
                        break;
                    case "options":
                        // AlertInfo consumes its own subtree up to the matching "Options" end tag,
                        // so the outer loop resumes after it.
                        alertInfo.parseXml(xmlParser, "Options");
                        break;
                    case "ispersistent":
                        // Boolean.valueOf gives true only for "true", ignoring case; anything
                        // else, including null, gives false.
                        persistent = Boolean.valueOf(xmlParser.nextText());
                        break;
                    case "priority":
                        // Unlike count, an empty priority is not guarded and throws
                        // NumberFormatException.
                        priority = Integer.valueOf(xmlParser.nextText());
                        break;
                    default:
                        break;
                }
            }
            // Advances after every event, including after nextText() and the nested parse have
            // already moved the parser.
            xmlEvent = xmlParser.next();
        }
    }

    ///
    /// Other Methods
    ///

    /**
     * Gets the number of alert items to be displayed.
     * (e.g. "3 New Lab Results" -- this would correspond to 3)
     */
    public int getCount()
    { return count; }

    /**
     * Gets the AlertType of this Alert.
     * (e.g. "3 New Lab Results" -- this would correspond to AlertType.NEW_OUTPATIENT_LAB)
     */
    public AlertType getType()
    { return type; }

    /**
     * The MyChart user index for this alert.
     */
    public int getPatientIndex()
    { return patientIndex; }
    
    /**
     * The MyChart user index for this alert.
     */
    public void setPatientIndex(int patientIndex)
    { this.patientIndex = patientIndex; }

    /**
     * The AlertInfo object for this alert.
     */
    public AlertInfo getAlertInfo()
    { return alertInfo; }

    /**
     * Priority of this alert.
     */
    public int getPriority()
    {
        return priority;
    }
}
