/*
 * Holds one appointment parsed from XML — its csn, date and time, visit type, providers and time
 * zone — and passes it between Android components as a Parcelable. parseXml fills the fields from
 * child elements. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order: csn, time in milliseconds, visit type, provider list, time zone ID. getTimeZone prefers
 * the first provider's department time zone over the one taken from the date text.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListAppointment implements IParcelable {
    private String csn;
    private Date dateTime;
    private Category visitType;
    private final ArrayList<Provider> providers = new ArrayList<>();
    /**
     * Taken from the offset in the DateTime text. It stays null if that text had no usable zone or
     * the element was absent.
     */
    private TimeZone timeZone;

    public AutoWaitListAppointment() {
    }

    @SuppressWarnings("ConstantConditions")
    public AutoWaitListAppointment(Parcel parcel) {
        setCsn(parcel.readString());
        // writeToParcel stores -1 for a missing date, so any value that is not positive leaves
        // dateTime null. A stored epoch value of 0 is also read back as null.
        long ms = parcel.readLong();
        if (ms > 0L) {
            setDateTime(new Date(ms));
        }
        visitType = parcel.readParcelable(Category.class.getClassLoader());
        parcel.readTypedList(providers, Provider.CREATOR);
        // An empty ID marks a null zone on the writing side, so timeZone stays null in that case
        // as well.
        String timeZoneId = parcel.readString();
        if(!TextHelper.isNullOrEmpty(timeZoneId)){
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }
    }

    public static final Parcelable.Creator<AutoWaitListAppointment> CREATOR = new Parcelable.Creator<AutoWaitListAppointment>() {
        @Override
        public AutoWaitListAppointment createFromParcel(Parcel in) {
            return new AutoWaitListAppointment(in);
        }

        @Override
        public AutoWaitListAppointment[] newArray(int size) {
            return new AutoWaitListAppointment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(csn);
        // -1 marks a null date. The constructor checks for values greater than 0.
        parcel.writeLong(dateTime == null ? -1L : dateTime.getTime());
        parcel.writeParcelable(visitType, i);
        parcel.writeTypedList(providers);
        // Writes "" rather than null for a missing zone. The constructor treats an empty string as
        // "no zone".
        parcel.writeString(timeZone == null ? "" : timeZone.getID());
    }

    @Override
    public void parseXml(XmlPullParser xmlParser, String endElement) throws XmlPullParserException, IOException {
        for (int eventType = xmlParser.next(); XmlUtils.shouldContinueReading(xmlParser, eventType, endElement); eventType = xmlParser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing the element name makes the case labels below match whatever casing
                // the XML uses.
                String elementName = TextHelper.toLowerCase(XmlUtils.getLocalName(xmlParser));
                switch (elementName) {
                    case "visittype":
                        visitType = new Category();
                        visitType.parseXml(xmlParser, "VisitType");
                        break;
                    case "csn":
                        String csnVal = xmlParser.nextText();
                        setCsn(csnVal);
                        break;
                    case "datetime":
                        String dateTimeVal = xmlParser.nextText();
                        // The same text is read twice: once for the instant and once for its zone.
                        // For example, "2020-01-01T09:00:00-05:00" gives both a Date and a -05:00
                        // zone.
                        Date dateTimeDate = DateUtil.parse(dateTimeVal, DateUtil.DateStyle.ISO_8601);
                        setDateTime(dateTimeDate);
                        timeZone = DateUtil.parseTimeZone(dateTimeVal);
                        break;
                    case "providers":
                        // addAll appends, so several Providers elements in one parse build up into
                        // one list.
                        providers.addAll(XmlUtils.readTypedList(xmlParser, "Provider", "Providers", Provider.class).getObjects());
                        break;
                    default:
                        // Unknown tag, it has been ignored
                        break;
                }
            }
        }
    }

    public String getCsn() {
        return csn;
    }

    private void setCsn(String csn) {
        this.csn = csn;
    }

    public Date getDateTime() {
        return dateTime;
    }

    private void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getVisitTypeName() {
        return visitType.getName();
    }

    /**
     * Returns null when no providers were parsed or unparcelled.
     */
    public Provider getFirstProvider() {
        if (!providers.isEmpty()) {
            return providers.get(0);
        }

        return null;
    }

    /**
     * The department zone wins when present. Without providers, or when the department has no
     * zone, the zone parsed from DateTime is returned, and that may be null.
     */
    public TimeZone getTimeZone(){
        Provider firstProvider = getFirstProvider();
        TimeZone deptTimeZone = null;
        if(firstProvider != null){
            deptTimeZone = firstProvider.getDepartment().getTimeZone();
        }

        return deptTimeZone == null ? timeZone : deptTimeZone;
    }
}
