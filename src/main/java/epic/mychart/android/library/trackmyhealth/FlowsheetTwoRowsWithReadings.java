package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A FlowsheetRowWithReadings that also holds a second row and its readings
 */
class FlowsheetTwoRowsWithReadings extends FlowsheetRowWithReadings {

    /**
     * The second row's metadata; the superclass holds the first row, and the getRow* accessors
     * below read from this object only.
     */
    private final FlowsheetRow row;
    /**
     * Readings of the second row; final, so replacing them goes through clear and addAll rather
     * than reassignment.
     */
    private final List<FlowsheetReading> readings;

    public FlowsheetTwoRowsWithReadings() {
        row = new FlowsheetRow();
        readings = new ArrayList<>();
    }

    /**
     * Copy constructor: the second row is copied and its readings are put in a new list, so list
     * changes on the copy do not reach the source.
     */
    public FlowsheetTwoRowsWithReadings(FlowsheetTwoRowsWithReadings flowsheetRow) {
        super(flowsheetRow);
        row = new FlowsheetRow(flowsheetRow.getRow2());
        readings = new ArrayList<>(flowsheetRow.getReadings2());
    }

    /**
     * Merges two single rows into one; the first supplies the superclass state, the second's row
     * and readings become the second row here, and the display id and name are then overridden.
     */
    public FlowsheetTwoRowsWithReadings(FlowsheetRowWithReadings flowsheetRow, FlowsheetRowWithReadings row2, String id, String name) {
        super(flowsheetRow);
        row = new FlowsheetRow(row2.getRow());
        readings = new ArrayList<>(row2.getReadings());
        setDisplayId(id);
        setDisplayName(name);
    }

    /**
     * Deliberately empty: this type is only built from two existing rows or a Parcel, never parsed
     * from XML.
     */
    @Override
    public void parseXml(XmlPullParser xml, String rootTagName) throws XmlPullParserException, IOException {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: superclass state, then the row,
     * then the readings list.
     */
    public FlowsheetTwoRowsWithReadings(Parcel in) {
        super(in);
        this.row = in.readParcelable(FlowsheetRow.class.getClassLoader());
        this.readings = new ArrayList<>();
        in.readList(this.readings, FlowsheetReading.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass must be written first because the Parcel constructor calls super(in)
        // before reading the second row.
        super.writeToParcel(out, flags);
        out.writeParcelable(row, flags);
        out.writeList(readings);
    }

    public static final Parcelable.Creator<FlowsheetTwoRowsWithReadings> CREATOR = new Parcelable.Creator<FlowsheetTwoRowsWithReadings>() {
        public FlowsheetTwoRowsWithReadings createFromParcel(Parcel in) {
            return new FlowsheetTwoRowsWithReadings(in);
        }

        public FlowsheetTwoRowsWithReadings[] newArray(int size) {
            return new FlowsheetTwoRowsWithReadings[size];
        }
    };   /* ACCESSORS AND MUTATORS BELOW THIS POINT */

    /**
     * Copies this object, returning a FlowsheetRowWithReadings
     *
     * @return A copy of this FlowsheetRowWithReadings
     */
    @Override
    public FlowsheetRowWithReadings copy() {
        // Returns copy2 so a copy made through the base type keeps the second row and its
        // readings.
        return copy2();
    }

    /**
     * Copies this object, returning a FlowsheetTwoRowsWithReadings instead
     *
     * @return A copy of this FlowsheetTwoRowsWithReadings
     */
    public FlowsheetTwoRowsWithReadings copy2() {
        FlowsheetTwoRowsWithReadings flowsheetRow = new FlowsheetTwoRowsWithReadings(this);
        // Both reading lists are set again to fresh lists, so the copy shares no list with this
        // object.
        flowsheetRow.setReadings(new ArrayList<>(getReadings()));
        flowsheetRow.setReadings2(new ArrayList<>(getReadings2()));
        return flowsheetRow;
    }

    /**
     * Removes all readings from the second list
     */
    void clearReadings2() {
        getReadings2().clear();
    }

    /**
     * Adds a reading to the second list
     *
     * @param reading The reading to add
     */
    void addReading2(FlowsheetReading reading) {
        getReadings2().add(reading);
    }

    int getReadingCount2() {
        return getReadings2().size();
    }

    /**
     * These accessors read the second row, as the passthroughs of FlowsheetRowWithReadings read
     * the first.
     */
    boolean isRow2Systolic() {
        return row.isSystolic();
    }

    boolean isRow2Diastolic() {
        return row.isDiastolic();
    }

    boolean isRow2AccumulationPeriod3() {
        return row.isAccumulationPeriod3();
    }

    boolean isRow2Numeric() {
        return row.isNumeric();
    }

    boolean hasRow2WarningMaxValue() {
        return row.hasWarningMaxValue();
    }

    boolean hasRow2WarningMinValue() {
        return row.hasWarningMinValue();
    }

    int getRow2Decimals() {
        return row.getDecimals();
    }

    String getRow2Id() {
        return row.getRowId();
    }

    String getRow2Instructions() {
        return row.getInstructions();
    }

    String getRow2Name() {
        return row.getName();
    }

    String getRow2Unit() {
        return row.getUnit();
    }

    double getRow2WarningMaxValue() {
        return row.getWarningMaxValue();
    }

    double getRow2WarningMinValue() {
        return row.getWarningMinValue();
    }

    /**
     * Returns the second row of this FlowsheetTwoRowsWithReadings
     *
     * @return A FlowsheetRow containing data about the entries in the second set of readings
     */
    FlowsheetRow getRow2() {
        return row;
    }

    /**
     * Returns the readings of the second row
     *
     * @return A list of readings
     */
    List<FlowsheetReading> getReadings2() {
        // Returns the live list, so clearReadings2 and addReading2 change this object directly.
        return readings;
    }

    private void setReadings2(List<FlowsheetReading> list) {
        readings.clear();
        readings.addAll(list);
    }
}
