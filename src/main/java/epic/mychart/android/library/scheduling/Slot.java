/*
 * Holds one appointment slot, made of a date, a time, a length and a list of SlotAppointment
 * entries, and moves it between three forms: server XML read by parseXml, XML text built by
 * appendXml, and an Android Parcel through writeToParcel and the Parcel constructor. Each
 * SlotAppointment handles its own part in each form, so one call on a Slot walks the whole tree
 * below it.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains information about a single appointment slot returned from the server.
 */
public class Slot implements IParcelable
{
    /**
     * Date and time are separate Date values, parsed with the server date and server time styles.
     */
    private Date           date;
    private Date           time;
    private int            length;
    private ArrayList<SlotAppointment> appointments;

    public Slot() {}

    /**
     * Reads fields in the order writeToParcel writes them: date ticks, time ticks, length, then
     * the appointment list. Changing one side without the other misreads every later field.
     */
    public Slot(Parcel in)
    {
        long ticks = in.readLong();
        // A negative value means a null date was written, so the field stays null. For example, -1
        // leaves date null, while 1000 gives new Date(1000).
        if (ticks >= 0) { date = new Date(ticks); }

        ticks = in.readLong();
        if (ticks >= 0) { time = new Date(ticks); }

        length = in.readInt();
        // The list is created before it is filled, so a parceled Slot never has a null
        // appointments list.
        appointments = new ArrayList<>();
        in.readTypedList(appointments, SlotAppointment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Null dates are written as -1, the marker the Parcel constructor checks for.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeLong(time == null ? -1 : time.getTime());
        dest.writeInt(length);
        dest.writeTypedList(appointments);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String containerName) throws XmlPullParserException, IOException
    {
        // Reads events until XmlUtils.shouldContinueReading, given the container name, ends the
        // loop. Start tags with other names are skipped, and a repeated element overwrites the
        // earlier value.
        for (int e = xpp.next(); XmlUtils.shouldContinueReading(xpp, e, containerName); e = xpp.next())
        {
            if (e == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(xpp);
                if (localName.equals(DATE_ELEM))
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
                else if (localName.equals(APPOINTMENTS_ELEM))
                {
                    // Hands the Appointments element to XmlUtils.readTypedList with the child root
                    // tag name, so each SlotAppointment parses its own subtree.
                    appointments = XmlUtils.readTypedList(xpp, SlotAppointment.XML_ROOT, APPOINTMENTS_ELEM, SlotAppointment.class).getObjects();
                }
            }
        }
        // Sets a non-null list when the XML had no Appointments element, which appendXml needs
        // when it iterates.
        if (appointments == null)
        {
            appointments = new ArrayList<>(0);
        }
    }

    private void setDate(String str)
    {
        date = DateUtil.parse(str, DateUtil.DateStyle.SERVER_DATE);
    }

    public Date getTime()
    {
        return time;
    }


    private void setTime(String str)
    {
        time = DateUtil.parse(str, DateUtil.DateStyle.SERVER_TIME);
    }

    private void setLength(String str)
    {
        // Text such as "30" gives 30. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException out of parseXml.
        length = Integer.parseInt(str);
    }

    public ArrayList<SlotAppointment> getAppointments()
    {
        return appointments;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>()
    {
        @Override
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };

    /**
     * Writes the element names that parseXml reads, with the matching server date and time styles,
     * so the output can be parsed back. Each appointment appends its own element inside
     * Appointments.
     */
    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlUtils.formatOpenTag(XML_ROOT));
        sb.append(XmlUtils.formatElement(DATE_ELEM, DateUtil.formatStyled(null, date, DateUtil.DateStyle.SERVER_DATE)));
        sb.append(XmlUtils.formatElement(TIME_ELEM, DateUtil.formatStyled(null, time, DateUtil.DateStyle.SERVER_TIME)));
        sb.append(XmlUtils.formatElement(LENGTH_ELEM, Integer.toString(length)));
        sb.append(XmlUtils.formatOpenTag(APPOINTMENTS_ELEM));
        for (SlotAppointment appt : appointments)
        {
            appt.appendXml(sb);
        }
        sb.append(XmlUtils.formatCloseTag(APPOINTMENTS_ELEM));
        sb.append(XmlUtils.formatCloseTag(XML_ROOT));
    }

    private static final String XML_ROOT = "Slot";
    private static final String DATE_ELEM = "Date";
    private static final String TIME_ELEM = "Time";
    private static final String LENGTH_ELEM = "Length";
    private static final String APPOINTMENTS_ELEM = "Appointments";
}
