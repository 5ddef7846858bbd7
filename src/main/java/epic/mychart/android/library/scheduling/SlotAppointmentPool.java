/*
 * Holds an index and a list of SlotAppointmentPoolOption entries for one pool under a
 * SlotAppointment, and converts between server XML, XML text and an Android Parcel. Each of
 * parseXml, appendXml and the Parcel methods delegates to the options for their part of the tree.
 * The Parcel constructor reads in the order writeToParcel writes: the index, then the options.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlotAppointmentPool implements IParcelable
{
    private int index;
    private ArrayList<SlotAppointmentPoolOption> options;

    public SlotAppointmentPool() {}

    public SlotAppointmentPool(Parcel in)
    {
        index = in.readInt();
        options = new ArrayList<>();
        // The list is always created before it is filled, so a parceled pool never holds a null
        // options list.
        in.readTypedList(options, SlotAppointmentPoolOption.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(index);
        dest.writeTypedList(options);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String containerName) throws XmlPullParserException, IOException
    {
        // Only the Index and Options start tags are used, and the loop stops when
        // XmlUtils.shouldContinueReading says the container has ended.
        for (int e = xpp.next(); XmlUtils.shouldContinueReading(xpp, e, containerName); e = xpp.next())
        {
            if (e == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(xpp);
                if (localName.equals(INDEX_ELEM))
                {
                    setIndex(xpp.nextText());
                }
                else if (localName.equals(OPTIONS_ELEM))
                {
                    // Each SlotAppointmentPoolOption parses its own element, found by its XML_ROOT
                    // tag name, inside Options.
                    options = XmlUtils.readTypedList(xpp, SlotAppointmentPoolOption.XML_ROOT, OPTIONS_ELEM, SlotAppointmentPoolOption.class).getObjects();
                }
            }
        }
        // Without an Options element the list would stay null, and appendXml would fail when it
        // iterates, so an empty list is set.
        if (options == null)
        {
            options = new ArrayList<>(0);
        }
    }

    private void setIndex(String str)
    {
        // Integer.parseInt throws NumberFormatException on non-numeric text, which leaves parseXml
        // unfinished.
        index = Integer.parseInt(str);
    }

    public ArrayList<SlotAppointmentPoolOption> getOptions()
    {
        return options;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SlotAppointmentPool> CREATOR = new Parcelable.Creator<SlotAppointmentPool>()
    {
        @Override
        public SlotAppointmentPool createFromParcel(Parcel in)
        {
            return new SlotAppointmentPool(in);
        }

        @Override
        public SlotAppointmentPool[] newArray(int size)
        {
            return new SlotAppointmentPool[size];
        }
    };

    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlUtils.formatOpenTag(XML_ROOT));
        sb.append(XmlUtils.formatElement(INDEX_ELEM, Integer.toString(index)));
        // Options are written inside an Options element in list order, matching what parseXml
        // reads back.
        sb.append(XmlUtils.formatOpenTag(OPTIONS_ELEM));
        for (SlotAppointmentPoolOption option : options)
        {
            option.appendXml(sb);
        }
        sb.append(XmlUtils.formatCloseTag(OPTIONS_ELEM));
        sb.append(XmlUtils.formatCloseTag(XML_ROOT));
    }

    /**
     * Public so that SlotAppointment can name the list items when it calls XmlUtils.readTypedList.
     */
    public static final String XML_ROOT  = "SlotAppointmentPool";
    private static final String INDEX_ELEM   = "Index";
    private static final String OPTIONS_ELEM = "Options";
}
