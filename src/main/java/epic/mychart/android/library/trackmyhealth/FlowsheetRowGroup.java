package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for the TMH FlowsheetRowGroup model.
 */
public class FlowsheetRowGroup implements IParcelable{

    // Obey general java conventions by separating out fields and methods.
    // Group methods by sections (methods with the same section name can be moved within the section without breaking other code)
    //region private/protected members

    // Fields
    private String groupId;
    private String groupName;
    /**
     * Final and filled by parse and the parcel constructor, so getRowIds never returns null.
     */
    private final List<String> rowIds = new ArrayList<>();

    //endregion

    //region Constructors

    public FlowsheetRowGroup() { }

    /**
     * Constructor for a {@link FlowsheetRowGroup} object.
     *
     * @param parcel A {@link Parcel} to parse data from.
     */
    public FlowsheetRowGroup(Parcel parcel) {
        super();

        this.groupId = parcel.readString();
        this.groupName = parcel.readString();
        // The read order must match writeToParcel: id, name, then row ids.
        parcel.readStringList(this.rowIds);
    }

    //endregion

    @Override
    public void parseXml(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException {
        int currentEvent;
        do {
            currentEvent = parser.next();
            if (currentEvent == XmlPullParser.START_TAG) {
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "id":
                        setGroupId(parser.nextText());
                        break;
                    case "name":
                        setGroupName(parser.nextText());
                        break;
                    case "rowids":
                        // Row ids are appended, so parsing into the same group twice duplicates
                        // them.
                        XmlUtils.readStringsUntil(parser, currentEvent, rowIds, "RowIDs");
                        break;
                    default:
                        break;
                }
            }
        } while (XmlUtils.shouldContinueReading(parser, currentEvent, endingTag));
    }

    //region Parcelable Methods

    /**
     * Describe the kinds of special objects in the Parcel.
     *
     * @return The content descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten <strong>&#42;this&#42;</strong> object in to a Parcel.
     *
     * @param dest The {@link Parcel} in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.groupId);
        dest.writeString(this.groupName);
        dest.writeStringList(this.rowIds);
    }

    /** Parcelable.Creator<FlowsheetRowGroup> for recreating a {@link FlowsheetRowGroup}. */
    public static final Parcelable.Creator<FlowsheetRowGroup> CREATOR = new Parcelable.Creator<FlowsheetRowGroup>() {
        @Override
        public FlowsheetRowGroup createFromParcel(Parcel source) {
            return new FlowsheetRowGroup(source);
        }

        @Override
        public FlowsheetRowGroup[] newArray(int size) {
            return new FlowsheetRowGroup[size];
        }
    };

    //endregion

    //region Boolean Checkers

    /**
     * The row is ungrouped.
     *
     * @return {@code true} if it is ungrouped; otherwise {@code false}.
     */
    boolean isUngrouped(){
        // A group id of "-1" marks ungrouped rows; a null group id throws here.
        return getGroupId().equals("-1");
    }

    //endregion

    //region Getters/Setters

    /**
     * Get the row's group id.
     *
     * @return The row's group id.
     */
    String getGroupId() {
        return this.groupId;
    }

    /**
     * Set the row's group id.
     *
     * @param groupId The group id to set.
     */
    void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Get the row's group name.
     *
     * @return The row's group name.
     */
    String getGroupName() {
        return this.groupName;
    }

    /**
     * Set the row's group name.
     *
     * @param groupName The group name to set.
     */
    void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Get the row's row ids.
     *
     * @return The row's row ids.
     */
    List<String> getRowIds() {
        return this.rowIds;
    }

    //endregion

}
