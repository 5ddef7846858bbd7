package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for the TMH {@link FlowsheetRow} with {@link FlowsheetReading}s model.
 */
public class FlowsheetRowWithReadings implements IParcelable{

    // Obey general java conventions by separating out fields and methods.
    // Group methods by sections (methods with the same section name can be moved within the section without breaking other code)
    //region private/protected members

    private final FlowsheetRow row;
    private final List<FlowsheetReading> readings;

    //endregion

    //region Constructors

    public FlowsheetRowWithReadings() {
        row = new FlowsheetRow();
        readings = new ArrayList<>();
    }

    public FlowsheetRowWithReadings(FlowsheetRow rowToCopy) {
        row = new FlowsheetRow(rowToCopy);
        readings = new ArrayList<>();
    }

    /**
     * Constructor for a {@link FlowsheetRowWithReadings} object.
     *
     * @param rowWithReadingsToCopy A {@link FlowsheetRowWithReadings} to copy.
     */
    public FlowsheetRowWithReadings(FlowsheetRowWithReadings rowWithReadingsToCopy) {
        super();

        // A new FlowsheetRow is built, but its lists are still shared with the source row.
        row = new FlowsheetRow(rowWithReadingsToCopy.getRow());
        // The readings list is new, but the reading objects in it are the same ones.
        readings = new ArrayList<>(rowWithReadingsToCopy.getReadings());
    }

    /**
     * Constructor for a {@link FlowsheetRowWithReadings} object.
     *
     * @param parcel A {@link Parcel} to parse data from.
     */
    public FlowsheetRowWithReadings(Parcel parcel) {
        super();

        // The row is unparcelled through its CREATOR, so writeToParcel must write it with
        // writeParcelable to match.
        this.row = parcel.readParcelable(FlowsheetRow.class.getClassLoader());
        this.readings = new ArrayList<>();
        parcel.readList(this.readings, FlowsheetReading.class.getClassLoader());
    }

    //endregion

    @Override
    public void parseXml(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException {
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
        dest.writeParcelable(this.row, flags);
        dest.writeList(this.readings);
    }

    /** Parcelable.Creator<FlowsheetRowWithReadings> for recreating a {@link FlowsheetRowWithReadings}. */
    public static final Parcelable.Creator<FlowsheetRowWithReadings> CREATOR = new Parcelable.Creator<FlowsheetRowWithReadings>() {
        @Override
        public FlowsheetRowWithReadings createFromParcel(Parcel source) {
            return new FlowsheetRowWithReadings(source);
        }

        @Override
        public FlowsheetRowWithReadings[] newArray(int size) {
            return new FlowsheetRowWithReadings[size];
        }
    };

    //endregion

    //region Other Methods

    void clearReadings(){
        this.getReadings().clear();
    }

    void addReading(FlowsheetReading reading){
        this.getReadings().add(reading);
    }

    int getReadingCount(){
        return this.getReadings().size();
    }

    FlowsheetRowWithReadings copy(){
        FlowsheetRowWithReadings copy = new FlowsheetRowWithReadings(this);
        // The constructor above already copied the readings, so this second copy gives the same
        // result.
        List<FlowsheetReading> copiedReadings = new ArrayList<>(this.getReadings().size());
        copiedReadings.addAll(this.getReadings());
        copy.setReadings(copiedReadings);
        return copy;
    }

    //endregion

    //region Passthroughs

    // Can use the getRow() directly when calling from outside this class
    // In those cases it should be obvious that the item is the underlying row, not the this
    // This also allows us to add new methods or override behavior within the "passthrough" method

    // Boolean Checkers
    boolean isSystolic(){
        return this.row.isSystolic();
    }
    boolean isDiastolic(){
        return this.row.isDiastolic();
    }
    boolean isNumeric(){
        return this.row.isNumeric();
    }
    boolean isCustomList(){
        return this.row.isCustomList();
    }
    boolean isGraphType2() {
        return this.row.isGraphType2();
    }
    boolean isAccumulationPeriod3(){
        return this.row.isAccumulationPeriod3();
    }
    boolean hasWarningMaxValue(){
        return this.row.hasWarningMaxValue();
    }
    boolean hasWarningMinValue(){
        return this.row.hasWarningMinValue();
    }

    // Getters/Setters
    int getDecimals(){
        return this.row.getDecimals();
    }
    String getRowId(){
        return this.row.getRowId();
    }
    String getInstructions(){
        return this.row.getInstructions();
    }
    String getName(){
        return this.row.getName();
    }
    String getUnit(){
        return this.row.getUnit();
    }
    double getWarningMaxValue(){
        return this.row.getWarningMaxValue();
    }
    double getWarningMinValue(){
        return this.row.getWarningMinValue();
    }

    //endregion

    //region Getters/Setters

    /**
     * Get the row's row.
     *
     * @return The row's row.
     */
    FlowsheetRow getRow(){
        return this.row;
    }

    /**
     * Get the row's readings.
     *
     * @return The row's readings.
     */
    List<FlowsheetReading> getReadings() {
        return this.readings;
    }

    /**
     * Set the row's readings.
     *
     * @param readings The list of readings to set.
     */
    void setReadings(List<FlowsheetReading> readings) {
        // The list is refilled in place, which breaks the link with the caller's list.
        this.readings.clear();
        this.readings.addAll(readings);
    }

    //////////////////////////////
    // Custom setup
    //////////////////////////////
    String getDisplayId() {
        return row.getDisplayId();
    }

    void setDisplayId(String displayId) {
        this.row.setDisplayId(displayId);
    }

    String getDisplayName() {
        return this.row.getDisplayName();
    }

    void setDisplayName(String displayName) {
        this.row.setDisplayName(displayName);
    }

    //endregion
}
