/*
 * Holds an index and a list of SlotAppointmentPool entries for one appointment inside a Slot, and
 * converts between server XML, XML text and an Android Parcel. parseXml, appendXml and the Parcel
 * methods each delegate to the pool objects for their part of the tree. The Parcel constructor
 * reads in the order writeToParcel writes: the index, then the pools.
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

public class SlotAppointment implements IParcelable
{
    private int index;
    private ArrayList<SlotAppointmentPool> pools;

    public SlotAppointment() {}

    public SlotAppointment(Parcel in)
    {
        index = in.readInt();
        pools = new ArrayList<>();
        // The list is created first, so a parceled appointment always has a non-null pools list.
        in.readTypedList(pools, SlotAppointmentPool.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(index);
        dest.writeTypedList(pools);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String containerName) throws XmlPullParserException, IOException
    {
        // Elements with other names are skipped, and the loop ends when
        // XmlUtils.shouldContinueReading reports the end for the given container name.
        for (int e = xpp.next(); XmlUtils.shouldContinueReading(xpp, e, containerName); e = xpp.next())
        {
            if (e == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(xpp);
                if (localName.equals(INDEX_ELEM))
                {
                    setIndex(xpp.nextText());
                }
                else if (localName.equals(POOLS_ELEM))
                {
                    // Each pool in the Pools element parses its own subtree through
                    // XmlUtils.readTypedList.
                    pools = XmlUtils.readTypedList(xpp, SlotAppointmentPool.XML_ROOT, POOLS_ELEM, SlotAppointmentPool.class).getObjects();
                }
            }
        }
        // A missing Pools element leaves pools null, so an empty list is set here for appendXml
        // and for callers of getPools.
        if (pools == null)
        {
            pools = new ArrayList<>(0);
        }
    }

    private void setIndex(String str)
    {
        // Non-numeric text throws NumberFormatException out of parseXml, while "2" gives 2.
        index = Integer.parseInt(str);
    }

    public ArrayList<SlotAppointmentPool> getPools()
    {
        return pools;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SlotAppointment> CREATOR = new Parcelable.Creator<SlotAppointment>()
    {
        @Override
        public SlotAppointment createFromParcel(Parcel in) {
            return new SlotAppointment(in);
        }

        @Override
        public SlotAppointment[] newArray(int size) {
            return new SlotAppointment[size];
        }
    };


    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlUtils.formatOpenTag(XML_ROOT));
        sb.append(XmlUtils.formatElement(INDEX_ELEM, Integer.toString(index)));
        sb.append(XmlUtils.formatOpenTag(POOLS_ELEM));
        for (SlotAppointmentPool pool : pools)
        {
            pool.appendXml(sb);
        }
        sb.append(XmlUtils.formatCloseTag(POOLS_ELEM));
        sb.append(XmlUtils.formatCloseTag(XML_ROOT));
    }

    /**
     * Public because Slot passes it to XmlUtils.readTypedList as the tag name of each list item.
     */
    public static final String XML_ROOT = "SlotAppointment";
    private static final String INDEX_ELEM = "Index";
    private static final String POOLS_ELEM = "Pools";
}
