/*
 * Holds one server reply to a flowsheet readings request: a success flag, whether more data is
 * waiting, the instant to use as the end of the next page, and the string lists dates and instants
 * along with the readings. parseXml fills it tag by tag through its private setters, and the
 * Parcel constructor and writeToParcel carry it between components. The fields must be written and
 * read in the same order: dates, then both flags as one array, then instants, the next end time
 * and the readings. Callers read it through package-private getters only.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The data retrieved when you request flowsheet readings from the server
 */
public class GetReadingsResponse implements IParcelable {

    private boolean succeeded;
    private boolean hasMoreData;
    private Date nextEndInstant;
    private final List<String> dates = new ArrayList<>();
    private final List<String> instants = new ArrayList<>();
    /**
     * Final, so setReadings and the Parcel constructor fill this same list instead of replacing
     * it.
     */
    private final List<FlowsheetReading> readings;

    public GetReadingsResponse() {
        readings = new ArrayList<>();
    }

    /**
     * Reads the readings response from its xml representation.
     *
     * @param xml         The xml data being deserialized
     * @param rootTagName The tag name of the root tag of the xml file
     */
    @Override
    public void parseXml(XmlPullParser xml, String rootTagName) throws XmlPullParserException, IOException {
        // Tag name
        String localName;

        // Iterator
        int eventType;

        // Reads one event per pass until XmlUtils.shouldContinueReading reports the end of the
        // root tag, and acts only on start tags.
        do {
            // Iterate to the next node
            eventType = xml.next();

            // Special case: Child nodes
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased first, so "HasMoreData" and "hasmoredata" both match
                // the cases below.
                localName = TextHelper.toLowerCase(XmlUtils.getLocalName(xml));

                // Unknown tags keep -1, match no case in the second switch and are skipped.
                int type = -1;
                switch (localName) {
                    case "status":
                        type = 0;
                        break;
                    case "hasmoredata":
                        type = 2;
                        break;
                    case "readings":
                        type = 5;
                        break;
                    case "nextendinstant":
                        type = 4;
                        break;
                    case "dates":
                        type = 1;
                        break;
                    case "instants":
                        type = 3;
                        break;
                }

                switch (type) {
                    case 0:
                        // Any status text other than SUCCESS, in any case, leaves succeeded false.
                        setSucceeded("SUCCESS".equalsIgnoreCase(xml.nextText()));
                        break;
                    case 1:
                        XmlUtils.readStringsUntil(xml, eventType, dates, "Dates");
                        break;
                    case 2:
                        // Boolean.valueOf is true only for "true" ignoring case; "yes" or "1" give
                        // false.
                        setHasMoreData(Boolean.valueOf(xml.nextText()));
                        break;
                    case 3:
                        XmlUtils.readStringsUntil(xml, eventType, instants, "Instants");
                        break;
                    case 4:
                        String next = xml.nextText();
                        // An empty or absent value leaves nextEndInstant unchanged, which is null
                        // on a new object.
                        if (!StringUtils.isNullOrEmpty(next)) {
                            setNextEndInstant(DateUtil.parseServer(next));
                        }
                        break;
                    case 5:
                        // The parsed readings replace any earlier contents of the list.
                        setReadings(XmlUtils.readTypedList(xml, "FlowsheetReading", "Readings", FlowsheetReading.class).getObjects());
                        break;
                }
            }
        } while (XmlUtils.shouldContinueReading(xml, eventType, rootTagName));

    }

    public GetReadingsResponse(Parcel in) {
        // Reading from a Parcel gives a LinkedList here, while the no-argument constructor uses an
        // ArrayList.
        this.readings = new LinkedList<>();
        in.readList(this.dates, String.class.getClassLoader());
        // The length must equal the two flags written in writeToParcel, in the order succeeded
        // then hasMoreData.
        boolean[] array = new boolean[2];
        in.readBooleanArray(array);
        this.succeeded = array[0];
        this.hasMoreData = array[1];
        in.readList(this.instants, String.class.getClassLoader());
        // Long.MIN_VALUE marks a missing next end instant
        long nextEndTime = in.readLong();
        this.nextEndInstant = nextEndTime != Long.MIN_VALUE ? new Date(nextEndTime) : null;
        in.readList(this.readings, FlowsheetReading.class.getClassLoader());
    }

    /**
     * Writes the GetReadingsResponse object to a Parcel object
     *
     * @param out The Parcel object to write to
     * @param i   Unused
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeList(dates);
        out.writeBooleanArray(new boolean[]{succeeded, hasMoreData});
        out.writeList(instants);
        // Long.MIN_VALUE stands for a null instant, so a Date holding exactly that time would come
        // back as null.
        out.writeLong(nextEndInstant != null ? nextEndInstant.getTime() : Long.MIN_VALUE);
        out.writeList(readings);
    }

    public static final Parcelable.Creator<GetReadingsResponse> CREATOR = new Parcelable.Creator<GetReadingsResponse>() {
        public GetReadingsResponse createFromParcel(Parcel in) {
            return new GetReadingsResponse(in);
        }

        public GetReadingsResponse[] newArray(int size) {
            return new GetReadingsResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    boolean isSucceeded() {
        return succeeded;
    }

    /**
     * The setters are private, so only parsing can change these values after construction.
     */
    private void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    boolean hasMoreData() {
        return hasMoreData;
    }

    private void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    Date getNextEndInstant() {
        return nextEndInstant;
    }

    private void setNextEndInstant(Date dateTime) {
        this.nextEndInstant = dateTime;
    }

    /**
     * Returns the list of flowsheet readings in this response
     *
     * @return A list of FlowsheetReadings
     */
    List<FlowsheetReading> getReadings() {
        // The live list is returned, so a caller that changes it changes this response.
        return readings;
    }

    private void setReadings(List<FlowsheetReading> list) {
        readings.clear();
        readings.addAll(list);
    }

}
