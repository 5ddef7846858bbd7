/*
 * Holds one health advisory read from a server XML element, carries it between Android components
 * in a Parcel, and ranks advisories by a numeric priority key. parseXml fills the fields from
 * child elements, including a nested HealthAdvisoryUpdateInfo that it creates and parses itself.
 * The Parcel constructor and writeToParcel must keep the same field order, and dates travel as
 * epoch milliseconds with -1 standing for null. getStatus turns the raw status code into a Status
 * and caches it, but a pending update forces Pending. needsAction and compareTo are built on
 * getStatus and the priority field.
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
 * Retrieves information to present on the HealthAdvisories screen.
 */
public class HealthAdvisory implements IParcelable, Comparable {

    /**
     * Enumeration of the possible advisory statuses that an advisory could be in.
     */
    public enum Status {
        /**
         * Unknown is the fallback for a missing or unrecognised status code, while Pending never
         * comes from a code and is only set by getStatus when the update info reports a pending
         * update.
         */
        Unknown,
        Overdue,
        Due,
        DueSoon,
        Postponed,
        NotDue,
        Addressed,
        Completed,
        AgedOut,
        Excluded,
        Pending;
    }

    /**
     * Parcelable needs this creator to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<HealthAdvisory> CREATOR = new Parcelable.Creator<HealthAdvisory>() {
        @Override
        public HealthAdvisory createFromParcel(Parcel in) {
            return new HealthAdvisory(in);
        }

        @Override
        public HealthAdvisory[] newArray(int size) {
            return new HealthAdvisory[size];
        }
    };

    @Override
    public int compareTo(Object object) {
        // The argument is cast to HealthAdvisory, so another type throws ClassCastException and
        // null throws NullPointerException inside compareByPriority.
        return compareByPriority((HealthAdvisory) object);
    }

    public HealthAdvisory() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and changing one order
     * without the other shifts every later value. status is not in the Parcel, so it is worked out
     * again from statusCode on the first getStatus call.
     */
    public HealthAdvisory(Parcel in) {
        topicId = in.readString();
        name = in.readString();
        // Each readDate call consumes one long, and -1 becomes null.
        lastDoneDate = readDate(in);
        postponedDate = readDate(in);
        dueDate = readDate(in);
        statusCode = in.readString();
        statusText = in.readString();
        dueDateOverride = in.readString();
        priority = in.readInt();
        // The HealthAdvisoryUpdateInfo class loader lets the nested parcelable be instantiated
        // through its CREATOR.
        updateInfo = in.readParcelable(HealthAdvisoryUpdateInfo.class.getClassLoader());
    }

    //region XML element names
    private final static String ELEMENT_TOPIC_ID = "TopicId";
    /**
     * parseXml's switch matches these names case-sensitively, while its end-tag check for the
     * enclosing element ignores case.
     */
    private final static String ELEMENT_NAME = "Name";
    private final static String ELEMENT_LAST_DONE_DATE = "LastDoneDate";
    private final static String ELEMENT_POSTPONED_DATE = "PostponedDate";
    private final static String ELEMENT_DUE_DATE = "DueDate";
    private final static String ELEMENTS_STATUS_KEY = "Status";
    private final static String ELEMENTS_STATUS_TEXT = "StatusText";
    private final static String ELEMENT_UPDATE_INFO = "UpdateInformation";
    private final static String ELEMENT_DUE_DATE_OVERRIDE = "DueDateOverride";
    private final static String ELEMENT_PRIORITY = "PriorityKey";
    //endregion

    private final static String X_STATUS_CODE_OVERDUE = "100_OVERDUE";
    /**
     * Status codes as sent in the Status element, and getStatus maps each one to a single Status,
     * with SATISFIED becoming Completed.
     */
    private final static String X_STATUS_CODE_DUE = "200_DUE";
    private final static String X_STATUS_CODE_DUESOON = "300_DUESOON";
    private final static String X_STATUS_CODE_POSTPONED = "400_POSTPONED";
    private final static String X_STATUS_CODE_NOTDUE = "500_NOTDUE";
    private final static String X_STATUS_CODE_ADDRESED = "600_ADDRESSED";
    private final static String X_STATUS_CODE_SATISFIED = "700_SATISFIED";
    private final static String X_STATUS_CODE_AGED_OUT = "800_AGED_OUT";
    private final static String X_STATUS_CODE_EXCLUDED = "900_EXCLUDED";

    private String topicId;
    private String name;
    private Date lastDoneDate;
    private Date postponedDate;
    private Date dueDate;
    private String statusCode;
    private String statusText;
    private String dueDateOverride;
    /**
     * Lower keys rank first in compareByPriority. After parseXml, a key that is zero, missing or
     * unparseable has been replaced by Integer.MAX_VALUE.
     */
    private int priority;
    private HealthAdvisoryUpdateInfo updateInfo;
    /**
     * Cached result of getStatus, null until the first call and never parcelled.
     */
    private Status status;

    //region Getters

    public String getTopicId() {
        return topicId;
    }

    public String getName() {
        return name;
    }

    public Date getLastDoneDate() {
        return lastDoneDate;
    }

    public Date getPostponedDate() {
        return postponedDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Status getStatus() {
        // This check runs before the cache test, so it overrides a status that was cached earlier.
        // Once Pending is set it stays, even if updateInfo later changes, because the cache is
        // never cleared.
        if(updateInfo != null && updateInfo.isUpdatePending()) {
            status = Status.Pending;
        }
        if (status == null) {
            // A missing statusCode is treated as an empty code, which maps to Unknown.
            switch (statusCode == null ? "" : statusCode) {
                // String switch cases are case-sensitive, so "300_DUESOON" gives DueSoon while
                // "300_duesoon" falls to the default and gives Unknown.
                case X_STATUS_CODE_OVERDUE:
                    status = Status.Overdue;
                    break;
                case X_STATUS_CODE_DUE:
                    status = Status.Due;
                    break;
                case X_STATUS_CODE_DUESOON:
                    status = Status.DueSoon;
                    break;
                case X_STATUS_CODE_POSTPONED:
                    status = Status.Postponed;
                    break;
                case X_STATUS_CODE_NOTDUE:
                    status = Status.NotDue;
                    break;
                case X_STATUS_CODE_ADDRESED:
                    status = Status.Addressed;
                    break;
                case X_STATUS_CODE_SATISFIED:
                    status = Status.Completed;
                    break;
                case X_STATUS_CODE_AGED_OUT:
                    status = Status.AgedOut;
                    break;
                case X_STATUS_CODE_EXCLUDED:
                    status = Status.Excluded;
                    break;
                default:
                    status = Status.Unknown;
                    break;
            }
        }
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getDueDateOverride() {
        return dueDateOverride;
    }

    public HealthAdvisoryUpdateInfo getUpdateInfo() {
        return updateInfo;
    }
    //endregion

    public void setUpdateInfo(HealthAdvisoryUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * Only Overdue, Due, DueSoon and Postponed need action. A pending update makes getStatus
     * return Pending, so this returns false in that case.
     */
    public boolean needsAction() {
        switch (getStatus()) {
            case Overdue:
            case Due:
            case DueSoon:
            case Postponed:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void parseXml(XmlPullParser parser, String localName) throws XmlPullParserException, IOException {
        // The parser is expected on the start tag of the localName element, and events are read
        // until its matching end tag. nextText leaves the parser on each child's end tag, and the
        // next() at the bottom of the loop moves past it.
        int ev = parser.next();
        String curName = XmlUtils.getLocalName(parser);
        while (!(ev == XmlPullParser.END_TAG && curName.equalsIgnoreCase(localName))) {
            // Unknown start tags are ignored, but the loop still walks their content, so a nested
            // descendant that carries a known name would set that field.
            if (ev == XmlPullParser.START_TAG) {
                switch (curName) {
                    case ELEMENT_TOPIC_ID:
                        topicId = parser.nextText();
                        break;
                    case ELEMENT_NAME:
                        name = parser.nextText();
                        break;
                    case ELEMENT_LAST_DONE_DATE:
                        lastDoneDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case ELEMENT_POSTPONED_DATE:
                        postponedDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case ELEMENT_DUE_DATE:
                        dueDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case ELEMENTS_STATUS_KEY:
                        statusCode = parser.nextText();
                        break;
                    case ELEMENTS_STATUS_TEXT:
                        statusText = parser.nextText();
                        break;
                    case ELEMENT_DUE_DATE_OVERRIDE:
                        dueDateOverride = parser.nextText();
                        break;
                    case ELEMENT_PRIORITY:
                        // nextText has already consumed the text before parseInt can throw, so a
                        // non-numeric key leaves priority unchanged and the loop carries on
                        // normally.
                        try {
                            priority = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException ignore) {
                        }
                        break;
                    case ELEMENT_UPDATE_INFO:
                        // The nested parse consumes events through the UpdateInformation end tag,
                        // so the outer loop resumes after it.
                        HealthAdvisoryUpdateInfo info = new HealthAdvisoryUpdateInfo();
                        info.parseXml(parser, ELEMENT_UPDATE_INFO);
                        setUpdateInfo(info);
                        break;
                    default:
                        break;
                }
            }
            ev = parser.next();
            // curName is refreshed after every event because the loop condition needs it.
            curName = XmlUtils.getLocalName(parser);
        }
        // A zero key is pushed to Integer.MAX_VALUE so that it sorts after every keyed advisory.
        // For example, keys 3, missing and 1 order as 1, 3, then the missing one.
        if (priority == 0) {
            priority = Integer.MAX_VALUE;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topicId);
        dest.writeString(name);
        dest.writeLong(lastDoneDate == null ? -1 : lastDoneDate.getTime());
        dest.writeLong(postponedDate == null ? -1 : postponedDate.getTime());
        // -1 marks a null date, and readDate reverses this.
        dest.writeLong(dueDate == null ? -1 : dueDate.getTime());
        dest.writeString(statusCode);
        dest.writeString(statusText);
        dest.writeString(dueDateOverride);
        // This writes the priority after the MAX_VALUE replacement, so a parcelled copy keeps that
        // ordering.
        dest.writeInt(priority);
        dest.writeParcelable(updateInfo, flags);
    }

    /**
     * Compare the priority of the current advisory with another and returns a value based on that comparison.
     *
     * @param advisory The advisory being compared with the current one.
     * @return the difference of the priority keys: negative if this advisory's key is lower, zero if they are equal, positive if it is higher
     */
    public int compareByPriority(HealthAdvisory advisory) {
        // The result is the plain difference. For example, priorities 2 and 5 give -3, so this
        // advisory sorts first, and MAX_VALUE against 5 is positive, so it sorts last.
        return priority - advisory.priority;
    }

    private Date readDate(Parcel in) {
        // Reads the long written by writeToParcel and maps -1 back to null.
        long val = in.readLong();
        return val != -1 ? new Date(val) : null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
}
