/*
 * Holds one option within a pool: a line number, a visit type ID, a date, a time, a length and a
 * Resource. It converts between server XML, XML text and an Android Parcel. Unlike its parents it
 * has no child list. The Resource object is created by the no-argument constructor and reads and
 * writes its own XML. The Parcel constructor reads in the order writeToParcel writes: line, visit
 * type ID, date ticks, time ticks, length, then the resource.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlotAppointmentPoolOption implements IParcelable
{
    private int    line;
    private String visitTypeId;
    private Date   date;
    private Date   time;
    private int    length;
    /**
     * Final, so each constructor assigns it once. parseXml fills the existing object rather than
     * replacing it, which is why the no-argument constructor must create it.
     */
    private final Resource resource;

    public SlotAppointmentPoolOption() { resource = new Resource(); }

    public SlotAppointmentPoolOption(Parcel in)
    {
        line = in.readInt();
        visitTypeId = in.readString();
        long ticks = in.readLong();
        // Negative ticks mean a null date was written, so date stays null. The same check applies
        // to time below.
        if (ticks >= 0) { date = new Date(ticks); }
        ticks = in.readLong();
        if (ticks >= 0) { time = new Date(ticks); }
        length = in.readInt();
        // Uses the class loader of Resource so that the parceled object can be rebuilt from the
        // Parcel.
        resource = in.readParcelable(Resource.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(line);
        dest.writeString(visitTypeId);
        // A null date or time is written as -1, which the Parcel constructor reads back as null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeLong(time == null ? -1 : time.getTime());
        dest.writeInt(length);
        dest.writeParcelable(resource, flags);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String containerName) throws XmlPullParserException, IOException
    {
        // Reads until XmlUtils.shouldContinueReading ends the loop for the given container. Tags
        // with other names are ignored, and a repeated tag overwrites the earlier value.
        for (int e = xpp.next(); XmlUtils.shouldContinueReading(xpp, e, containerName); e = xpp.next())
        {
            if (e == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(xpp);
                if (localName.equals(LINE_ELEM))
                {
                    setLine(xpp.nextText());
                }
                else if (localName.equals(VISIT_TYPE_ELEM))
                {
                    setVisitTypeId(xpp.nextText());
                }
                else if (localName.equals(DATE_ELEM))
                {
                    setDate(xpp.nextText());
                }
                else if (localName.equals(TIME_ELEM))
                {
                    setTime(xpp.nextText());
                }
                else if (localName.equals(LENGTH_ELEM))
                {
                    setLength(xpp.nextText());
                }
                else if (localName.equals(RESOURCE_ELEM))
                {
                    // Passes the parser and the Resource element name to the existing Resource,
                    // which reads the nested content itself.
                    resource.parseXml(xpp, RESOURCE_ELEM);
                }
            }
        }
    }

    private void setLine(String str)
    {
        // A bad line number does not stop parsing: "7" gives 7, while "abc" is caught and stored
        // as -1.
        try
        {
            line = Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
            line = -1;
        }
    }

    private void setVisitTypeId(String str)
    {
        visitTypeId = str;
    }

    private void setDate(String str)
    {
        date = DateUtil.parse(str, DateUtil.DateStyle.SERVER_DATE);
    }

    private void setTime(String str)
    {
        time = DateUtil.parse(str, DateUtil.DateStyle.SERVER_TIME);
    }

    private void setLength(String str)
    {
        // Unlike setLine, non-numeric text here throws NumberFormatException out of parseXml.
        length = Integer.parseInt(str);
    }

    public Resource getResource()
    {
        return resource;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SlotAppointmentPoolOption> CREATOR = new Parcelable.Creator<SlotAppointmentPoolOption>()
    {
        @Override
        public SlotAppointmentPoolOption createFromParcel(Parcel in)
        {
            return new SlotAppointmentPoolOption(in);
        }

        @Override
        public SlotAppointmentPoolOption[] newArray(int size)
        {
            return new SlotAppointmentPoolOption[size];
        }
    };

    /**
     * Writes line, visit type, date, time and length using the element names and server styles
     * that parseXml reads. The Resource then appends its own XML to the same builder, before this
     * element is closed.
     */
    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlUtils.formatOpenTag(XML_ROOT));
        sb.append(XmlUtils.formatElement(LINE_ELEM, Integer.toString(line)));
        sb.append(XmlUtils.formatElement(VISIT_TYPE_ELEM, visitTypeId));
        sb.append(XmlUtils.formatElement(DATE_ELEM, DateUtil.formatStyled(null, date, DateUtil.DateStyle.SERVER_DATE)));
        sb.append(XmlUtils.formatElement(TIME_ELEM, DateUtil.formatStyled(null, time, DateUtil.DateStyle.SERVER_TIME)));
        sb.append(XmlUtils.formatElement(LENGTH_ELEM, Integer.toString(length)));
        resource.appendTo(sb);
        sb.append(XmlUtils.formatCloseTag(XML_ROOT));
    }


    /**
     * Public because SlotAppointmentPool uses it as the tag name of each item in its Options list.
     */
    public static final String XML_ROOT        = "SlotAppointmentPoolOption";
    private static final String LINE_ELEM      = "Line";
    private static final String VISIT_TYPE_ELEM = "VisitTypeID";
    private static final String DATE_ELEM      = "Date";
    private static final String TIME_ELEM      = "Time";
    private static final String LENGTH_ELEM    = "Length";
    private static final String RESOURCE_ELEM  = "Resource";
}
