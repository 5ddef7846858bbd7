/*
 * Holds the update state of one advisory, read from an UpdateInformation XML element and carried
 * in a Parcel. That state is whether the advisory can be marked complete, its earliest completion
 * and entered dates, and whether an update is pending. HealthAdvisory.parseXml creates and fills
 * one, and HealthAdvisory.getStatus reads isUpdatePending to report Pending. In the Parcel both
 * booleans are packed into one two-element array ahead of the two dates, and the Parcel
 * constructor reads them back in that same order.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieve information about an update regarding an advisory.
 */
public class HealthAdvisoryUpdateInfo implements IParcelable{

    private boolean canMarkAsComplete;
    private Date earliestCompletionDate;
    private Date enteredDate;
    /**
     * When true, HealthAdvisory.getStatus returns Pending whatever the status code says.
     */
    private boolean updatePending;

    public boolean getCanMarkAsComplete() {
        return canMarkAsComplete;
    }

    public Date getEnteredDate() {
        return enteredDate;
    }

    public boolean isUpdatePending() {
        return updatePending;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index 0 holds canMarkAsComplete and index 1 holds updatePending. The Parcel constructor
        // allocates an array of exactly this length and reads the same indexes.
        dest.writeBooleanArray(new boolean[]{canMarkAsComplete, updatePending});
        dest.writeLong(earliestCompletionDate == null ? -1 : earliestCompletionDate.getTime());
        dest.writeLong(enteredDate == null ? -1 : enteredDate.getTime());
    }

    /**
     * Parcelable needs this creator to rebuild instances, and it delegates to the package-private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<HealthAdvisoryUpdateInfo> CREATOR
            = new Parcelable.Creator<HealthAdvisoryUpdateInfo>() {
        public HealthAdvisoryUpdateInfo createFromParcel(Parcel in) {
            return new HealthAdvisoryUpdateInfo(in);
        }

        public HealthAdvisoryUpdateInfo[] newArray(int size) {
            return new HealthAdvisoryUpdateInfo[size];
        }
    };

    //region XML elements
    private final static String ELEMENT_MARK_COMPLETE = "CanMarkAsComplete";
    private final static String ELEMENT_EARLIEST = "EarliestCompletionDateISO";
    private final static String ELEMENT_ENTERED = "EnteredDateISO";
    private final static String ELEMENT_UPDATE_PENDING = "IsUpdatePending";
    //endregion

    @Override
    public void parseXml(XmlPullParser parser, String localName) throws XmlPullParserException, IOException {
        int ev = parser.next();
        // Reading stops when XmlUtils.shouldContinueReading, given the current event and
        // localName, returns false.
        while (XmlUtils.shouldContinueReading(parser, ev, localName)) {
            if (ev == XmlPullParser.START_TAG) {
                switch (XmlUtils.getLocalName(parser)) {
                    case ELEMENT_MARK_COMPLETE:
                        // Boolean.valueOf gives true only for the text "true", in any case, and
                        // any other text gives false.
                        canMarkAsComplete = Boolean.valueOf(parser.nextText());
                        break;
                    case ELEMENT_EARLIEST:
                        earliestCompletionDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case ELEMENT_ENTERED:
                        enteredDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case ELEMENT_UPDATE_PENDING:
                        updatePending = Boolean.valueOf(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
            ev = parser.next();
        }
    }

    /**
     * This package-private constructor is used by HealthAdvisory.parseXml, and the fields stay
     * false or null until parseXml fills them.
     */
    HealthAdvisoryUpdateInfo() {

    }

    HealthAdvisoryUpdateInfo(Parcel in) {
        boolean[] boolArray = new boolean[2];
        // The array length must match the two values written by writeToParcel for this read to
        // succeed.
        in.readBooleanArray(boolArray);
        canMarkAsComplete = boolArray[0];
        earliestCompletionDate = readDate(in);
        enteredDate = readDate(in);
        // updatePending is assigned after the dates but comes from index 1 of the array, which was
        // read before them.
        updatePending = boolArray[1];
    }

    private Date readDate(Parcel in) {
        long val = in.readLong();
        return val != -1 ? new Date(val) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
