/*
 * Holds one option of a custom-list flowsheet row. It is filled either from an XML element by
 * parseXml or from a Parcel, and writeToParcel writes it back. The Parcel constructor and
 * writeToParcel must handle the three strings in the same order: abbreviation, value, then
 * patient-friendly name. getName and getDisplayName return the patient-friendly name when it has
 * non-whitespace text, and the value otherwise.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Named;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an option for Custom List type flowsheet rows. Each option has an abbreviation and a value. If
 * defined, a patient-friendly name is displayed in place of the value.
 */
public class CustomListOption implements IParcelable, Named
{
    /**
     * Every field starts as an empty string, so a tag missing from the XML leaves an empty string
     * rather than null.
     */
    private String abbreviation = "";
    private String value = "";
    private String patientFriendlyName = "";

    public static final Parcelable.Creator<CustomListOption> CREATOR = new Parcelable.Creator<CustomListOption>()
    {
        // createFromParcel and newArray simply delegate to these two helpers.
        public CustomListOption fromParcel(Parcel in) 
        {
            return new CustomListOption(in);
        }

        public CustomListOption[] newOptionArray(int size)
        {
            return new CustomListOption[size];
        }

        @Override
        public CustomListOption createFromParcel(Parcel source)
        {
            return fromParcel(source);
        }

        @Override
        public CustomListOption[] newArray(int size)
        {
            return newOptionArray(size);
        }
    };

    public static final Map<String, String> cache = new HashMap<>();

    public CustomListOption() {}

    public CustomListOption(Parcel in)
    {
        // The read order must match the write order in writeToParcel, or the fields are swapped.
        this.abbreviation = in.readString();
        this.value = in.readString();
        this.patientFriendlyName = in.readString();
    }

    @Override
    public void parseXml(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        // Events are read until XmlUtils.shouldContinueReading stops at the end of nodeName. Tag
        // names are lowercased, so their case does not matter. Unknown tags are skipped, and if a
        // tag repeats, its last text wins.
        int eventType;
        do
        {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                switch (tag)
                {
                    case "abbreviation":
                        setAbbreviation(XmlUtils.convertXmlEntities(xpp.nextText(), true));
                        break;

                    case "value":
                        setValue(XmlUtils.convertXmlEntities(xpp.nextText(), true));
                        break;

                    case "patientfriendlyname":
                        setPatientFriendlyName(XmlUtils.convertXmlEntities(xpp.nextText(), true));
                        break;
                }
            }
        }
        while (XmlUtils.shouldContinueReading(xpp, eventType, nodeName));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the order read in the Parcel constructor.
        dest.writeString(abbreviation);
        dest.writeString(value);
        dest.writeString(patientFriendlyName);
    }

    @Override
    public String getName()
    {
        // The name exposed through Named is the display name, so lists show the friendly name when
        // there is one.
        return getDisplayName();
    }

    private void setAbbreviation(String abbreviation)
    {
        this.abbreviation = abbreviation;
    }

    public String getValue()
    {
        return value;
    }

    private void setValue(String value)
    {
        this.value = value;
    }

    public String getDisplayName()
    {
        // Example: a friendly name of "  " counts as blank, so the value is returned instead.
        if (!StringUtils.isNullOrWhiteSpace(patientFriendlyName))
        {
            return patientFriendlyName;
        }
        else
        {
            return value;
        }
    }

    private void setPatientFriendlyName(String patientFriendlyName)
    {
        this.patientFriendlyName = patientFriendlyName;
    }
}
