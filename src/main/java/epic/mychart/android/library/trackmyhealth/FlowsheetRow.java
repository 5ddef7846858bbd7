package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for the TMH flowsheet row model.
 */
public class FlowsheetRow implements IParcelable{

    // Obey general java conventions by separating out fields and methods.
    // Group methods by sections (methods with the same section name can be moved within the section without breaking other code)
    //region private/protected members

    // Fields should always use final where possible
    private final List<String> accumulationPeriods;
    /**
     * Replaced in place by setCustomListOptions, never reassigned, so copies made with the copy
     * constructor keep seeing the same list object.
     */
    private final List<CustomListOption> customListOptions;
    private final List<String> graphTypes;

    private int decimals;
    private int dataType;
    private String rowId;
    private String name;
    private String unit;
    private String instructions;

    /**
     * A negative value means the bound is absent; hasMaxValue and the other has* checks test for
     * >= 0, so a real bound below zero reads as no bound.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private double warningMaxValue = -1;
    private double warningMinValue = -1;

    private RowValueType valueType;

    //
    // Custom properties
    //
    private String displayId = "";
    private String displayName = "";

    //endregion

    //region Constructors

    public FlowsheetRow() {
        // The lists start empty, not null, so parse can append to them and the parcel writers
        // never see null.
        this.accumulationPeriods = new ArrayList<>();
        this.customListOptions = new ArrayList<>();
        this.graphTypes = new ArrayList<>();
    }

    /**
     * Constructor for a {@link FlowsheetRow} object. The lists of the given row are shared, not copied.
     *
     * @param rowToCopy A {@link FlowsheetRow} to copy.
     */
    public FlowsheetRow(FlowsheetRow rowToCopy) {
        super();

        // These three lists are shared with rowToCopy, so clearing or adding options on either row
        // changes both.
        this.accumulationPeriods = rowToCopy.getAccumulationPeriods();
        this.customListOptions = rowToCopy.getCustomListOptions();
        this.dataType = rowToCopy.getDataType();
        this.decimals = rowToCopy.getDecimals();
        this.graphTypes = rowToCopy.getGraphTypes();
        this.rowId = rowToCopy.getRowId();
        this.instructions = rowToCopy.getInstructions();
        this.maxValue = rowToCopy.getMaxValue();
        this.minValue = rowToCopy.getMinValue();
        this.name = rowToCopy.getName();
        this.unit = rowToCopy.getUnit();
        this.valueType = rowToCopy.getValueType();
        this.warningMaxValue = rowToCopy.getWarningMaxValue();
        this.warningMinValue = rowToCopy.getWarningMinValue();
        // These getters fall back to the row id and name when the display values are empty, so the
        // copy stores the resolved value, not an empty string.
        this.displayId = rowToCopy.getDisplayId();
        this.displayName = rowToCopy.getDisplayName();
    }

    /**
     * Constructor for a {@link FlowsheetRow} object.
     *
     * @param parcel A {@link Parcel} to parse data from.
     */
    public FlowsheetRow(Parcel parcel) {
        super();

        // The field order read here must match writeToParcel exactly; adding or moving a field in
        // one place without the other shifts every later value.
        this.accumulationPeriods = new ArrayList<>();
        this.customListOptions = new ArrayList<>();
        this.graphTypes = new ArrayList<>();
        parcel.readStringList(this.accumulationPeriods);
        parcel.readList(this.customListOptions, CustomListOption.class.getClassLoader());
        this.dataType = parcel.readInt();
        this.decimals = parcel.readInt();
        parcel.readStringList(this.graphTypes);
        this.rowId = parcel.readString();
        this.instructions = parcel.readString();
        this.maxValue = parcel.readDouble();
        this.minValue = parcel.readDouble();
        this.name = parcel.readString();
        this.unit = parcel.readString();
        // The value type travels as its int value, or 0, which no value type uses, when it is null.
        int valueType = parcel.readInt();
        this.valueType = valueType != 0 ? RowValueType.toRowValueType(valueType) : null;
        this.warningMaxValue = parcel.readDouble();
        this.warningMinValue = parcel.readDouble();
        this.displayId = parcel.readString();
        this.displayName = parcel.readString();
    }

    //endregion

    @Override
    public void parseXml(XmlPullParser parser, String endingTag)
            throws XmlPullParserException, IOException {
        int currentEvent;
        do {
            // Only start tags are handled; text and end tags fall through until continueParsing
            // stops at endingTag.
            currentEvent = parser.next();
            if (currentEvent == XmlPullParser.START_TAG) {
                // Tag names are lowercased first, so matching ignores the case used in the XML.
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "accumulationperiods":
                        // Entries are appended, so a row parsed twice gets its accumulation
                        // periods duplicated.
                        XmlUtils.readStringsUntil(parser, currentEvent, accumulationPeriods, "AccumulationPeriods");
                        break;
                    case "customlist":
                        // Unlike the string lists, custom options replace what was there rather
                        // than appending.
                        List<CustomListOption> customList = XmlUtils.readTypedList(parser, "CustomListOption", "CustomList", CustomListOption.class).getObjects();
                        setCustomListOptions(customList);
                        break;
                    case "datatype":
                        setDataType(TrackMyHealthHelper.parseIntSafe(parser.nextText()));
                        break;
                    case "decimals":
                        setDecimals(TrackMyHealthHelper.parseIntSafe(parser.nextText()));
                        break;
                    case "graphtypes":
                        XmlUtils.readStringsUntil(parser, currentEvent, graphTypes, "GraphTypes");
                        break;
                    case "id":
                        setRowId(parser.nextText());
                        break;
                    case "instructions":
                        setInstructions(parser.nextText());
                        break;
                    case "maxvalue":
                        setMaxValue(TrackMyHealthHelper.parseDoubleSafe(parser.nextText()));
                        break;
                    case "minvalue":
                        setMinValue(TrackMyHealthHelper.parseDoubleSafe(parser.nextText()));
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "unit":
                        setUnit(parser.nextText());
                        break;
                    case "valuetype":
                        setValueType(RowValueType.toRowValueType(TrackMyHealthHelper.parseIntSafe(parser.nextText())));
                        break;
                    case "warningmaxvalue":
                        setWarningMaxValue(TrackMyHealthHelper.parseDoubleSafe(parser.nextText()));
                        break;
                    case "warningminvalue":
                        setWarningMinValue(TrackMyHealthHelper.parseDoubleSafe(parser.nextText()));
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
        dest.writeStringList(this.accumulationPeriods);
        dest.writeList(this.customListOptions);
        dest.writeInt(this.dataType);
        dest.writeInt(this.decimals);
        dest.writeStringList(this.graphTypes);
        dest.writeString(this.rowId);
        dest.writeString(this.instructions);
        dest.writeDouble(this.maxValue);
        dest.writeDouble(this.minValue);
        dest.writeString(this.name);
        dest.writeString(this.unit);
        // valueType stays null until a value type is parsed or unparcelled, and a row without one
        // is written as 0.
        dest.writeInt(this.valueType != null ? this.valueType.getValue() : 0);
        dest.writeDouble(this.warningMaxValue);
        dest.writeDouble(this.warningMinValue);
        dest.writeString(this.displayId);
        dest.writeString(this.displayName);
    }

    /** Parcelable.Creator<FlowsheetRow> for recreating a {@link FlowsheetRow}. */
    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel source) {
            return new FlowsheetRow(source);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };

    //endregion

    //region Boolean Checkers

    /**
     * The row is a systolic data type.
     *
     * @return {@code true} if it is a systolic data type; otherwise {@code false}.
     */
    boolean isSystolic(){
        return HealthDataType.toDataType(this.getDataType()) == HealthDataType.SYSTOLIC;
    }

    /**
     * The row is a diastolic data type.
     *
     * @return {@code true} if it is a diastolic data type; otherwise {@code false}.
     */
    boolean isDiastolic(){
        return HealthDataType.toDataType(this.getDataType()) == HealthDataType.DIASTOLIC;
    }

    /**
     * The row is a numeric value type.
     *
     * @return {@code true} if it is a numeric value type; otherwise {@code false}.
     */
    boolean isNumeric(){
        return this.getValueType() == RowValueType.NUMERIC;
    }

    /**
     * The row is a string value type.
     *
     * @return {@code true} if it is a string value type; otherwise {@code false}.
     */
    boolean isString(){
        return this.getValueType() == RowValueType.STRING;
    }

    /**
     * The row is a custom list value type.
     *
     * @return {@code true} if it is a custom list value type; otherwise {@code false}.
     */
    boolean isCustomList(){
        return this.getValueType() == RowValueType.CUSTOM_LIST;
    }

    /**
     * The row is a graph type 2.
     *
     * @return {@code true} if it is a graph type 2; otherwise {@code false}.
     */
    boolean isGraphType2() {
        if (getGraphTypes() == null || getGraphTypes().size() == 0){
            return false;
        }
        // Only the first graph type is checked; later entries are ignored.
        return getGraphTypes().get(0).equals("2");
    }

    /**
     * The row is an accumulation period 3.
     *
     * @return {@code true} if it is an accumulation period 3; otherwise {@code false}.
     */
    boolean isAccumulationPeriod3() {
        if (accumulationPeriods == null || accumulationPeriods.isEmpty()){
            return false;
        }
        // Only the first accumulation period is checked, the same as isGraphType2.
        return accumulationPeriods.get(0).equals("3");
    }

    /**
     * The row has a valid max value.
     *
     * @return {@code true} if there is a max value; otherwise {@code false}.
     */
    boolean hasMaxValue(){
        return (this.getMaxValue() >= 0);
    }

    /**
     * The row has a valid min value.
     *
     * @return {@code true} if there is a min value; otherwise {@code false}.
     */
    boolean hasMinValue(){
        return (this.getMinValue() >= 0);
    }

    /**
     * The row has a warning max value.
     *
     * @return {@code true} if there is a warning max value; otherwise {@code false}.
     */
    boolean hasWarningMaxValue(){
        return (this.getWarningMaxValue() >= 0);
    }

    /**
     * The row has a warning min value.
     *
     * @return {@code true} if there is a warning min value; otherwise {@code false}.
     */
    boolean hasWarningMinValue(){
        return (this.getWarningMinValue() >= 0);
    }

    //endregion

    //region Getters/Setters

    /**
     * Get the row's accumulation periods.
     *
     * @return The row's accumulation periods.
     */
    List<String> getAccumulationPeriods() {
        return this.accumulationPeriods;
    }

    /**
     * Get the row's custom list options.
     *
     * @return The row's custom list options.
     */
    List<CustomListOption> getCustomListOptions() {
        return this.customListOptions;
    }

    /**
     * Set the row's custom list options.
     *
     * @param options The list of custom list options to set.
     */
    private void setCustomListOptions(List<CustomListOption> options) {
        // The final list is refilled in place rather than replaced, so any list shared through the
        // copy constructor sees the new options.
        this.customListOptions.clear();
        this.customListOptions.addAll(options);
    }

    /**
     * Get the row's data type.
     *
     * @return The row's data type.
     */
    int getDataType() {
        return this.dataType;
    }

    /**
     * Set the row's data type.
     *
     * @param dataType The data type to set.
     */
    private void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Get the row's decimals.
     *
     * @return The row's decimals.
     */
    int getDecimals() {
        return this.decimals;
    }

    /**
     * Set the row's decimals.
     *
     * @param decimals The decimals to set.
     */
    private void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    /**
     * Get the row's graph types.
     *
     * @return The row's graph types.
     */
    List<String> getGraphTypes() {
        return this.graphTypes;
    }

    /**
     * Get the row's id.
     *
     * @return The row's row id, or null if none exist.
     */
    String getRowId() {
        return this.rowId;
    }

    /**
     * Set the row's row id.
     *
     * @param rowId The row id to set.
     */
    private void setRowId(String rowId) {
        this.rowId = rowId;
    }

    /**
     * Get the row's instructions.
     *
     * @return The row's instructions.
     */
    String getInstructions() {
        return this.instructions;
    }

    /**
     * Set the row's instructions.
     *
     * @param instructions The instructions to set.
     */
    @SuppressWarnings("deprecation")
    private void setInstructions(String instructions) {
        // Null or empty instructions become "", so getInstructions never returns null after
        // parsing.
        if (!StringUtils.isNullOrEmpty(instructions)) {
            // Remove the <br>, use HTML::fromHtml() to handle HTML entities.
            this.instructions = Html.fromHtml(instructions).toString();
        } else {
            this.instructions = "";
        }
    }

    /**
     * Get the row's max value.
     *
     * @return The row's max value.
     */
    double getMaxValue() {
        return this.maxValue;
    }

    /**
     * Set the row's max value.
     *
     * @param maxValue The max value to set.
     */
    private void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Get the row's min value.
     *
     * @return The row's min value.
     */
    double getMinValue() {
        return this.minValue;
    }

    /**
     * Set the row's min value.
     *
     * @param minValue The min value to set.
     */
    private void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    /**
     * Get the row's name.
     *
     * @return The row's name.
     */
    String getName() {
        return this.name;
    }

    /**
     * Set the row's name.
     *
     * @param name The name to set.
     */
    private void setName(String name) {
        this.name = name;
    }

    /**
     * Get the row's unit.
     *
     * @return The row's unit.
     */
    String getUnit() {
        return this.unit;
    }

    /**
     * Set the row's unit.
     *
     * @param unit The unit to set.
     */
    private void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Get the row's value type.
     *
     * @return The row's value type.
     */
    RowValueType getValueType() {
        return this.valueType;
    }

    /**
     * Set the row's value type.
     *
     * @param valueType The value type to set.
     */
    private void setValueType(RowValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * Get the row's warning max value.
     *
     * @return The row's warning max value.
     */
    double getWarningMaxValue() {
        return this.warningMaxValue;
    }

    /**
     * Set the row's warning max value.
     *
     * @param warningMaxValue The warning max value to set.
     */
    private void setWarningMaxValue(double warningMaxValue) {
        this.warningMaxValue = warningMaxValue;
    }

    /**
     * Get the row's warning min value.
     *
     * @return The row's warning min value.
     */
    double getWarningMinValue() {
        return this.warningMinValue;
    }

    /**
     * Set the row's warning min value.
     *
     * @param warningMinValue The warning min value to set.
     */
    private void setWarningMinValue(double warningMinValue) {
        this.warningMinValue = warningMinValue;
    }

    //////////////////////////////
    // Custom setup
    //////////////////////////////
    String getDisplayId() {
        // An empty or null display id falls back to the row id, and the display name below falls
        // back to the name the same way.
        return StringUtils.isNullOrEmpty(displayId) ? getRowId() : displayId;
    }

    void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    String getDisplayName() {
        return StringUtils.isNullOrEmpty(displayName) ? getName() : displayName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    //endregion

}
