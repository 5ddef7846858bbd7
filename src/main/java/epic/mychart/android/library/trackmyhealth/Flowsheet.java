package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a Track My Health flowsheet with its rows and row groups.
 */

public class Flowsheet implements IParcelable
{
    private Date endDate;
    private EntryMode entryMode;
    private EntryType entryType;
    private String episodeId;
    private String instructions;
    private String name;
    /**
     * Built lazily from rows by buildRowMap and never rebuilt once non-null, so rows set
     * afterwards are not reflected in it.
     */
    private Map<String, FlowsheetRow> rowMap;
    /**
     * Cache for getDisplayRowGroups. It is null until the first call and is not parcelled, so it
     * is recomputed after unparcelling.
     */
    private List<FlowsheetRowGroup> displayRowGroups;
    private final List<FlowsheetRowGroup> rowGroups = new ArrayList<>();
    private final List<FlowsheetRow> rows = new ArrayList<>();
    /**
     * pairFound only has meaning once pairChecked is true. Both cache hasRowPair and are not
     * parcelled.
     */
    private boolean pairFound = false;
    private boolean pairChecked = false;
    private Date startDate;
    private FlowsheetStatus status;

    //region General
    /**
     * Constructs a new instance of Flowsheet.
     */
    @SuppressWarnings("unused")
    public Flowsheet() {}

    /**
     * Constructs a new Flowsheet from a Parcel.
     * @param src Parcel to construct from.
     */
    public Flowsheet(Parcel src)
    {
        // Fields are read in exactly the order writeToParcel writes them. Any change to one side
        // must be made to the other, or every later field is read from the wrong bytes.
        endDate = DateUtil.dateFromMillis(src.readLong());
        entryMode = EntryMode.toEntryMode(src.readInt());
        entryType = EntryType.toEntryType(src.readInt());
        episodeId = src.readString();
        instructions = src.readString();
        name = src.readString();
        //noinspection unchecked
        src.readList(rowGroups, FlowsheetRowGroup.class.getClassLoader());
        //noinspection unchecked
        src.readList(rows, FlowsheetRow.class.getClassLoader());
        startDate = DateUtil.dateFromMillis(src.readLong());
        status = FlowsheetStatus.toStatus(src.readInt());
    }
    //endregion

    //region XML
    /**
     * Generates this Flowsheet from XML content.
     *
     * @param parentNodeName The name of the node being parsed.
     */
    @Override
    public void parseXml(final XmlPullParser parser, final String parentNodeName) throws XmlPullParserException, IOException
    {
        // Reads child elements until shouldContinueReading stops at the end of parentNodeName. Tag
        // names are lower-cased before matching, so case does not matter, and unknown tags fall
        // through the switch.
        int event;
        do
        {
            event = parser.next();
            if (event == XmlPullParser.START_TAG)
            {
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser)))
                {
                    case "enddate":
                        String dateString = parser.nextText();
                        // An empty date leaves endDate as it was (null on a fresh instance)
                        // instead of parsing an empty string.
                        if (!StringUtils.isNullOrEmpty(dateString))
                        {
                            setEndDate(DateUtil.parse(dateString, DateUtil.DateStyle.SERVER_DATE));
                        }
                        break;

                    case "entrymode":
                        setEntryMode(EntryMode.toEntryMode(TrackMyHealthHelper.parseIntSafe(parser.nextText())));
                        break;

                    case "entrytype":
                        setEntryType(EntryType.toEntryType(TrackMyHealthHelper.parseIntSafe(parser.nextText())));
                        break;

                    case "episodeid":
                        setEpisodeId(parser.nextText());
                        break;

                    case "instructions":
                        setInstructions(parser.nextText());
                        break;

                    case "name":
                        setName(parser.nextText());
                        break;

                    case "rowgroups":
                        // readTypedList consumes the whole RowGroups element. setRowGroups
                        // replaces any groups parsed earlier rather than appending.
                        setRowGroups(XmlUtils.readTypedList(parser, "FlowsheetRowGroup", "RowGroups", FlowsheetRowGroup.class).getObjects());
                        break;

                    case "rows":
                        setRows(XmlUtils.readTypedList(parser, "FlowsheetRow", "Rows", FlowsheetRow.class).getObjects());
                        break;

                    case "startdate":
                        dateString = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(dateString))
                        {
                            setStartDate(DateUtil.parse(dateString, DateUtil.DateStyle.SERVER_DATE));
                        }
                        break;

                    case "status":
                        setStatus(FlowsheetStatus.toStatus(TrackMyHealthHelper.parseIntSafe(parser.nextText())));
                        break;

                }
            }
        } while (XmlUtils.shouldContinueReading(parser, event, parentNodeName));
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Must stay in the same order as the Parcel constructor. getValue is called on entryMode,
        // entryType and status, so they are expected to be set before parcelling.
        parcel.writeLong(DateUtil.toMillis(endDate));
        parcel.writeInt(entryMode.getValue());
        parcel.writeInt(entryType.getValue());
        parcel.writeString(episodeId);
        parcel.writeString(instructions);
        parcel.writeString(name);
        // Only the source lists are written. rowMap, displayRowGroups and the pair cache are
        // derived and rebuilt on demand after unparcelling.
        parcel.writeList(rowGroups);
        parcel.writeList(rows);
        parcel.writeLong(DateUtil.toMillis(startDate));
        parcel.writeInt(status.getValue());
    }

    /**
     * Required by Parcelable and delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Flowsheet> CREATOR = new Parcelable.Creator<Flowsheet>()
    {
        @Override
        public Flowsheet createFromParcel(Parcel parcel)
        {
            return new Flowsheet(parcel);
        }

        @Override
        public Flowsheet[] newArray(int i)
        {
            return new Flowsheet[i];
        }
    };
    //endregion

    /**
     * Determines whether the row groups of this Flowsheet can be shown as regular flowsheet details.
     * @return False if there is a single row group, or if there are two row groups and one of them holds
     * exactly a systolic and a diastolic row; otherwise true.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean hasValidRowGroups()
    {
        // An empty list falls to the default branch and counts as valid.
        switch (rowGroups.size())
        {
            // A single row group is not valid.
            case 1:
                return false;
            // Not valid if a row group of two rows contains both a systolic and a diastolic row.
            case 2:
                // Ensures the row lookup exists before resolving row IDs below.
                buildRowMap();
                for (FlowsheetRowGroup rowGroup : rowGroups)
                {
                    // Only groups of exactly two row IDs are examined. For example, a group of two
                    // systolic rows has no diastolic row and keeps the flowsheet valid.
                    if (rowGroup.getRowIds().size() == 2)
                    {
                        boolean systolicRowFound = false;
                        boolean diastolicRowFound = false;
                        FlowsheetRow row;
                        for (String rowId : rowGroup.getRowIds())
                        {
                            row = getRowMap().get(rowId);
                            if (row.isSystolic())
                            {
                                systolicRowFound = true;
                            }
                            if (row.isDiastolic())
                            {
                                diastolicRowFound = true;
                            }
                        }
                        if (systolicRowFound && diastolicRowFound)
                        {
                            return false;
                        }
                    }
                }
                return true;
            // Any other number of row groups is valid.
            default:
                return true;
        }
    }

    /**
     * Determines whether a displayed row group holds exactly one systolic and one diastolic row.
     * The result is computed once and then cached.
     */
    boolean hasRowPair()
    {
        // Computed once. Later calls return the cached answer even if rows change.
        if (pairChecked)
        {
            return pairFound;
        }

        pairChecked = true;
        buildRowMap();
        // Uses the display groups, so duplicate systolic or diastolic rows are already filtered
        // and a merged pair group is counted as part of the ungrouped group.
        for (FlowsheetRowGroup rowGroup : getDisplayRowGroups())
        {
            int systolicRowCount = 0;
            int diastolicRowCount = 0;
            FlowsheetRow row;
            for (String rowId : rowGroup.getRowIds())
            {
                row = getRowMap().get(rowId);
                // The else-if means a row flagged as both systolic and diastolic counts only as
                // systolic.
                if (row.isSystolic())
                {
                    systolicRowCount++;
                }
                else if (row.isDiastolic())
                {
                    diastolicRowCount++;
                }
            }

            // For example, a group [systolic, diastolic, pulse] counts 1 and 1 and qualifies. A
            // group with only a systolic row does not.
            if (systolicRowCount == 1 && diastolicRowCount == 1)
            {
                pairFound = true;
                return true;
            }
        }

        pairFound = false;
        return false;
    }

    boolean isActive()
    {
        return getStatus() == FlowsheetStatus.ACTIVE;
    }

    boolean isDaily()
    {
        return getEntryMode() == EntryMode.DAY;
    }

    boolean isDeviceSynced()
    {
        return getEntryType() == EntryType.DEVICE_SYNCED;
    }

    boolean isActiveNotSynced()
    {
        return isActive() && !isDeviceSynced();
    }

    Map<String, FlowsheetRow> getRowMap()
    {
        buildRowMap();
        return rowMap;
    }

    /*
     * Builds the Map mapping Row IDs to Rows
     */
    private void buildRowMap()
    {
        // When two rows share a row ID, the later one in rows wins because put overwrites.
        if (rowMap == null)
        {
            rowMap = new HashMap<>();
            for (FlowsheetRow row : getRows())
            {
                rowMap.put(row.getRowId(), row);
            }
        }
    }

    /**
     * Filters out the duplicate Flowsheet Rows in the Row Groups so only one systolic and one diastolic row is displayed.
     *
     * @param rowGroups Row Groups containing the Rows to filter.
     * @return The list of row groups, filtered to only contain one systolic and one diastolic row.
     */
    private List<FlowsheetRowGroup> filterDuplicateRows(List<FlowsheetRowGroup> rowGroups)
    {
        List<FlowsheetRowGroup> newRowGroups = new ArrayList<>();
        FlowsheetRowGroup group;
        List<String> rowIds;
        FlowsheetRow row;
        String rowId;
        // Declared outside the group loop, so the kept systolic and diastolic rows are the first
        // found across all groups, not one per group.
        boolean systolicRowFound = false;
        boolean diastolicRowFound = false;
        for (FlowsheetRowGroup rowGroup : rowGroups)
        {
            // New group objects are built so the source rowGroups are left untouched.
            group = new FlowsheetRowGroup();
            rowIds = rowGroup.getRowIds();
            int rowCount = rowIds.size();
            // Walking backwards and inserting at index 0 keeps the original row order, but within
            // one group the last systolic or diastolic row is the one kept. For example, [S1, D1,
            // S2] becomes [D1, S2].
            for (int i = rowCount - 1; i >= 0; i--)
            {
                rowId = rowIds.get(i);
                // Reads rowMap directly, so buildRowMap must have run first; getDisplayRowGroups
                // does this.
                row = rowMap.get(rowId);
                if (row.isSystolic())
                {
                    if (!systolicRowFound)
                    {
                        group.getRowIds().add(0, rowId);
                        systolicRowFound = true;
                    }
                }
                else if (row.isDiastolic())
                {
                    if (!diastolicRowFound)
                    {
                        group.getRowIds().add(0, rowId);
                        diastolicRowFound = true;
                    }
                }
                else
                {
                    group.getRowIds().add(0, rowId);
                }
            }
            // Groups left empty after filtering are dropped. ID and name are copied only for
            // groups that are kept.
            if (group.getRowIds().size() > 0)
            {
                group.setGroupId(rowGroup.getGroupId());
                group.setGroupName(rowGroup.getGroupName());
                newRowGroups.add(group);
            }
        }
        return newRowGroups;
    }

    //region Get/set functions
    Date getEndDate()
    {
        return endDate;
    }

    private void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    EntryMode getEntryMode()
    {
        return entryMode;
    }

    private void setEntryMode(EntryMode entryMode)
    {
        this.entryMode = entryMode;
    }

    EntryType getEntryType()
    {
        return entryType;
    }

    private void setEntryType(EntryType entryType)
    {
        this.entryType = entryType;
    }

    String getEpisodeId()
    {
        return episodeId;
    }

    private void setEpisodeId(String episodeId)
    {
        this.episodeId = episodeId;
    }

    @SuppressWarnings("deprecation")
    String getInstructions()
    {
        return instructions;
    }

    @SuppressWarnings("deprecation")
    private void setInstructions(String instructions)
    {
        if (!StringUtils.isNullOrEmpty(instructions))
        {
            // Markup is stripped to plain text. Null or empty input is stored as an empty string.
            // The single-argument fromHtml is deprecated, hence the suppression.
            this.instructions = Html.fromHtml(instructions).toString();
        }
        else
        {
            this.instructions = "";
        }
    }

    String getName()
    {
        return name;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the row groups to display, where there are no duplicate rows and where a group holding only one systolic
     * row and one diastolic row is merged into the ungrouped group.
     * @return The row groups to display for the flowsheet.
     */
    List<FlowsheetRowGroup> getDisplayRowGroups()
    {
        // We have already done this once - just return the stored value.
        if (displayRowGroups != null)
        {
            return displayRowGroups;
        }
        // filterDuplicateRows uses rowMap directly and needs it built first.
        buildRowMap();
        List<FlowsheetRowGroup> rowGroupsResult = filterDuplicateRows(rowGroups);
        // Merging only applies when there are two row groups.
        if (rowGroupsResult.size() != 2)
        {
            displayRowGroups = rowGroupsResult;
            return displayRowGroups;
        }

        FlowsheetRowGroup ungroupedGroup = null;
        FlowsheetRowGroup pairGroup = null;
        FlowsheetRow row;
        for (FlowsheetRowGroup group : rowGroupsResult)
        {
            // Example: [Ungrouped: pulse] with [BP: systolic, diastolic] ends as a single
            // ungrouped group [systolic, diastolic, pulse].
            if (group.isUngrouped())
            {
                ungroupedGroup = group;
            }
            else
            {
                List<String> rowIds = group.getRowIds();
                // Any named group that is not exactly two rows, or that has a row that is neither
                // systolic nor diastolic, cancels the merge.
                if (rowIds.size() != 2)
                {
                    displayRowGroups = rowGroupsResult;
                    return displayRowGroups;
                }
                for (String rowId : rowIds)
                {
                    row = rowMap.get(rowId);
                    if (!row.isSystolic() && !row.isDiastolic())
                    {
                        displayRowGroups = rowGroupsResult;
                        return displayRowGroups;
                    }
                }
                // With two named groups, no ungrouped group is found and nothing is merged below.
                pairGroup = group;
            }
        }

        // If we got here, we need to move all the rows from our pair group to the ungrouped group.
        if (ungroupedGroup != null)
        {
            //noinspection ConstantConditions
            ungroupedGroup.getRowIds().addAll(0, pairGroup.getRowIds());
            // Adding at index 0 puts the pair rows ahead of the ungrouped rows. The pair group is
            // then removed so each row appears once.
            rowGroupsResult.remove(pairGroup);
        }
        // Cached whether or not a merge happened. Later calls return this same list instance, so
        // changes made by callers persist.
        displayRowGroups = rowGroupsResult;
        return displayRowGroups;
    }

    private void setRowGroups(List<FlowsheetRowGroup> rowGroups)
    {
        // Fills the final list rather than replacing it. The display cache is not reset here.
        this.rowGroups.clear();
        this.rowGroups.addAll(rowGroups);
    }

    List<FlowsheetRow> getRows()
    {
        return rows;
    }

    private void setRows(List<FlowsheetRow> rows)
    {
        // rowMap is not cleared here, so a map built before this call keeps the old rows.
        this.rows.clear();
        this.rows.addAll(rows);
    }

    Date getStartDate()
    {
        return startDate;
    }

    private void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    FlowsheetStatus getStatus()
    {
        return status;
    }

    private void setStatus(FlowsheetStatus status)
    {
        this.status = status;
    }
    //endregion
}
