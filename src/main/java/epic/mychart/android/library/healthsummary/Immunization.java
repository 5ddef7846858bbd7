/*
 * Holds one immunization, its name and the dates it was given, filled by parseXml from a feed
 * element or rebuilt from a parcel. The dates go into the parcel as a count followed by an array
 * of millisecond times, and the Parcel constructor reads them back in that order.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Immunization extends HealthSummaryItem implements IParcelable {
    private List<Date> dates;
    private String name;

    public Immunization() {
        // Starts empty so a feed element with no Dates tag still gives a list.
        dates = new ArrayList<>(0);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public List<Date> getDates() {
        return dates;
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        String tag;
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = XmlUtils.getLocalName(parser);
                // Tag names are compared without regard to case; other tags are skipped.
                if (tag.equalsIgnoreCase("Name")) {
                    setName(parser.nextText());
                } else if (tag.equalsIgnoreCase("Dates")) {
                    List<Date> dates = new ArrayList<>();
                    // The inner loop walks the events of the Dates element with the same eventType
                    // and adds one date per dateTime child in feed order, so a Dates tag with no
                    // dateTime children gives an empty list.
                    while (XmlUtils.shouldContinueReading(parser, eventType, "Dates")) {
                        if (eventType == XmlPullParser.START_TAG) {
                            tag = XmlUtils.getLocalName(parser);
                            if (tag.equalsIgnoreCase("dateTime")) {
                                dates.add(DateUtil.parseServer(parser.nextText()));
                            }
                        }
                        eventType = parser.next();
                    }
                    // Replaces any dates set earlier.
                    setDates(dates);
                }
            }
            eventType = parser.next();
        }
    }

    public static final Parcelable.Creator<Immunization> CREATOR = new Parcelable.Creator<Immunization>() {
        @Override
        public Immunization createFromParcel(Parcel parcel) {
            return new Immunization(parcel);
        }

        @Override
        public Immunization[] newArray(int i) {
            return new Immunization[i];
        }
    };

    public Immunization(Parcel parcel) {
        name = parcel.readString();
        // The count written by writeToParcel sizes the array, since readLongArray needs an array
        // of exactly the stored length.
        long[] datesArray = new long[parcel.readInt()];
        parcel.readLongArray(datesArray);
        dates = new ArrayList<>(datesArray.length);
        for (long time : datesArray) {
            dates.add(new Date(time));
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(dates.size());
        // Turns each date into milliseconds so the list goes into the parcel as one long array,
        // keeping the order of the dates.
        long[] datesArray = new long[dates.size()];
        int i = 0;
        for (Date date : dates) {
            datesArray[i] = date.getTime();
            i++;
        }
        out.writeLongArray(datesArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
