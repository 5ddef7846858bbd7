package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Date;
import java.util.Locale;

/**
 * Class for the TMH flowsheet reading with two readings model.
 */
class FlowsheetTwoReadings extends FlowsheetReading{

    // Obey general java conventions by separating out fields and methods.
    // Group methods by sections (methods with the same section name can be moved within the section without breaking other code)
    //region private/protected members

    // Fields
    private final FlowsheetReading secondReading;

    //endregion

    //region Constructors

    public FlowsheetTwoReadings() {
        super();

        secondReading = new FlowsheetReading();
    }

    public FlowsheetTwoReadings(FlowsheetReading firstReading, FlowsheetReading secondReading) {
        super(firstReading);

        // The second reading is copied, so later changes to the argument do not reach this object.
        this.secondReading = new FlowsheetReading(secondReading);
    }

    /**
     * Constructor for a {@link FlowsheetTwoReadings} object.
     *
     * @param parcel A {@link Parcel} to parse data from.
     */
    public FlowsheetTwoReadings(Parcel parcel) {
        super(parcel);

        // This must come after super(parcel), matching writeToParcel, which writes the base fields
        // first.
        this.secondReading = parcel.readParcelable(FlowsheetReading.class.getClassLoader());
    }

    //endregion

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
        super.writeToParcel(dest, flags);

        dest.writeParcelable(this.secondReading, flags);
    }

    /** Parcelable.Creator<FlowsheetTwoReadings> for recreating a {@link FlowsheetTwoReadings}. */
    public static final Parcelable.Creator<FlowsheetTwoReadings> CREATOR = new Parcelable.Creator<FlowsheetTwoReadings>() {
        @Override
        public FlowsheetTwoReadings createFromParcel(Parcel source) {
            return new FlowsheetTwoReadings(source);
        }

        @Override
        public FlowsheetTwoReadings[] newArray(int size) {
            return new FlowsheetTwoReadings[size];
        }
    };

    //endregion

    //region Other Methods

    public String formatValue(boolean localize, int precision){
        switch (this.getValueType()){
            case NUMERIC:
                // Format with the formatter locale, then restore the default locale
                Locale locale = Locale.getDefault();
                Locale.setDefault(LocaleUtil.getFormatterLocale());
                String value = localize ? CurrencyFormatter.formatLocalized(Double.valueOf(getNumericValue()), precision) : CurrencyFormatter.format(getNumericValue(), precision);
                Locale.setDefault(locale);
                return value;
            case STRING:
                return this.getStringValue();
            default:
                // Every type other than NUMERIC and STRING is treated as a custom list option and
                // reads from getCustomListOption.
                return localize ? getCustomListOptionLocalizedName() : getCustomListOptionName();
        }
    }

    String getCustomListOptionName() {
        return this.getCustomListOption().getValue();
    }

    String getCustomListOptionLocalizedName() {
        return this.getCustomListOption().getDisplayName();
    }

    //endregion

    //region Passthroughs

    // Boolean Checkers
    boolean isStringValue(){
        return this.secondReading.getValueType() == RowValueType.STRING;
    }
    boolean isSecondAbnormal(){
        return this.secondReading.isAbnormal();
    }

    // Getters/Setters
    public Date getInstantTaken(){
        // These accessors return the second reading's values, not those of the base reading.
        return this.secondReading.getInstantTaken();
    }
    public double getNumericValue(){
        return this.secondReading.getNumericValue();
    }
    String getStringValue(){
        return this.secondReading.getStringValue();
    }
    boolean isSystolic(){
        return this.secondReading.isSystolic();
    }
    public RowValueType getValueType(){
        return this.secondReading.getValueType();
    }
    CustomListOption getCustomListOption(){
        return this.secondReading.getCustomListOption();
    }

    //endregion

}
