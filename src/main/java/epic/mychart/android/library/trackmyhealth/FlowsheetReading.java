/*
 * Holds one value recorded against a flowsheet row, parsed from server XML or rebuilt from a
 * Parcel or from another reading. valueType chooses which field holds the value: numericValue,
 * stringValue or customListValue. isValid, isValueInRange and the formatting methods all branch on
 * it, and the data type supplies the sign rule for numbers. The Parcel constructor and
 * writeToParcel must read and write the fields in the same order, and parseXml fills only the
 * fields it finds, leaving the rest at their defaults.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representing a reading for a Flowsheet.
 */

public class FlowsheetReading implements IParcelable
{
    /**
     * Set to an empty option by the no-argument constructor, so formatting a custom-list reading
     * never starts from a null field there; a Parcel or a copy may still bring in null.
     */
    private CustomListOption customListValue;
    private int dataType;
    /**
     * Stays UNKNOWN when the XML has no externalsource element or its text is not an integer.
     */
    private ExternalSourceType externalSource = ExternalSourceType.UNKNOWN;
    private Date instantTaken;
    private boolean abnormal;
    private boolean editable;
    private int line;
    private double numericValue;
    private Date originalInstantTaken;
    private String rowId;
    private String stringValue;
    /**
     * Has no default, so it stays null until parseXml, a Parcel, a copy or setValueType sets it;
     * isValid then returns false.
     */
    private RowValueType valueType;
    /**
     * parseXml never sets the note, so it comes only from setNote, a Parcel or a copy.
     */
    private String note = "";
    /**
     * The name of the app or device a synced reading came from. Only synced readings set it.
     */
    private String originalSource = "";

    //region General
    /**
     * Constructs a new instance of FlowsheetReading.
     */
    public FlowsheetReading()
    {
        customListValue = new CustomListOption();
    }

    public FlowsheetReading(Parcel src)
    {
        // Fields are read in exactly the order writeToParcel writes them; any change to one side
        // must be mirrored in the other.
        customListValue = src.readParcelable(CustomListOption.class.getClassLoader());
        dataType = src.readInt();
        externalSource = ExternalSourceType.getExternalSource(src.readInt());
        instantTaken = DateUtil.dateFromMillis(src.readLong());
        // The array length must match the two booleans writeToParcel writes, or the Parcel read
        // fails.
        boolean[] boolArray = new boolean[2];
        src.readBooleanArray(boolArray);
        abnormal = boolArray[0];
        editable = boolArray[1];
        line = src.readInt();
        numericValue = src.readDouble();
        originalInstantTaken = DateUtil.dateFromMillis(src.readLong());
        rowId = src.readString();
        stringValue = src.readString();
        valueType = RowValueType.toRowValueType(src.readInt());
        note = src.readString();
        originalSource = src.readString();
    }

    /**
     * Reads the source through its getters, so an override in a subclass decides what is copied;
     * with this class's getters, the CustomListOption and both Dates are shared objects, not
     * copies.
     */
    public FlowsheetReading(FlowsheetReading readingToCopy)
    {
        customListValue = readingToCopy.getCustomListOption();
        dataType = readingToCopy.getDataType();
        externalSource = readingToCopy.getExternalSource();
        instantTaken = readingToCopy.getInstantTaken();
        abnormal = readingToCopy.isAbnormal();
        editable = readingToCopy.isEditable();
        line = readingToCopy.getLine();
        numericValue = readingToCopy.getNumericValue();
        originalInstantTaken = readingToCopy.getOriginalInstantTaken();
        rowId = readingToCopy.getRowId();
        stringValue = readingToCopy.getStringValue();
        valueType = readingToCopy.getValueType();
        note = readingToCopy.getNote();
        originalSource = readingToCopy.getOriginalSource();
    }
    //endregion

    @Override
    public int describeContents()
    {
        return 0;
    }

    //region XML
    @Override
    public void parseXml(XmlPullParser parser, String parentNodeName) throws XmlPullParserException, IOException
    {
        int event;
        do
        {
            // Walks events until shouldContinueReading stops at the parent's end; tags not in the
            // switch are skipped, and their text is passed over by later next calls.
            event = parser.next();
            if (event == XmlPullParser.START_TAG)
            {
                // Tag names are lowercased first, so matching ignores case; "RowId" and "rowid"
                // both land on the same case.
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser)))
                {
                    case "customlistvalue":
                        CustomListOption option = new CustomListOption();
                        // The nested element is parsed by the option itself, with its own tag name
                        // as the node that ends its parse.
                        option.parseXml(parser, "CustomListValue");
                        setCustomListOption(option);
                        break;

                    case "datatype":
                        setDataType(TrackMyHealthHelper.parseIntSafe(parser.nextText()));
                        break;

                    case "externalsource":
                        String externalSourceString = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(externalSourceString))
                        {
                            try
                            {
                                // A non-numeric value throws NumberFormatException, which is
                                // swallowed, so the previous source, UNKNOWN by default, is kept.
                                setExternalSource(ExternalSourceType.getExternalSource(Integer.parseInt(externalSourceString)));
                            }
                            catch (NumberFormatException ignored) {}
                        }
                        break;

                    case "instanttaken":
                        String dateString = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(dateString))
                        {
                            setInstantTaken(DateUtil.parseServer(dateString));
                        }
                        break;

                    case "isabnormal":
                        // Boolean.valueOf is true only for "true" in any letter case; empty or
                        // other text gives false.
                        setAbnormal(Boolean.valueOf(parser.nextText()));
                        break;

                    case "iseditable":
                        setEditable(Boolean.valueOf(parser.nextText()));
                        break;

                    case "line":
                        setLine(TrackMyHealthHelper.parseIntSafe(parser.nextText()));
                        break;

                    case "numericvalue":
                        setNumericValue(TrackMyHealthHelper.parseDoubleSafe(parser.nextText()));
                        break;

                    case "originalinstanttaken":
                        dateString = parser.nextText();
                        if (!StringUtils.isNullOrEmpty(dateString))
                        {
                            setOriginalInstantTaken(DateUtil.parseServer(dateString));
                        }
                        break;

                    case "rowid":
                        setRowId(parser.nextText());
                        break;

                    case "stringvalue":
                        // Entities are converted before storing, so stringValue holds display text
                        // rather than escaped XML.
                        setStringValue(XmlUtils.convertXmlEntities(parser.nextText(), true));
                        break;

                    case "valuetype":
                        setValueType(RowValueType.toRowValueType(TrackMyHealthHelper.parseIntSafe(parser.nextText())));
                        break;
                }
            }
        } while (XmlUtils.shouldContinueReading(parser, event, parentNodeName));
    }
    //endregion

    //region Parcelable
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // The order here is the contract the Parcel constructor reads back.
        parcel.writeParcelable(customListValue, i);
        parcel.writeInt(dataType);
        parcel.writeInt(externalSource.getValue());
        parcel.writeLong(DateUtil.toMillis(instantTaken));
        parcel.writeBooleanArray(new boolean[]{abnormal, editable});
        parcel.writeInt(line);
        parcel.writeDouble(numericValue);
        parcel.writeLong(DateUtil.toMillis(originalInstantTaken));
        parcel.writeString(rowId);
        parcel.writeString(stringValue);
        // valueType must be set before writing, since its value is read here.
        parcel.writeInt(valueType.getValue());
        parcel.writeString(note);
        parcel.writeString(originalSource);
    }

    public static final Parcelable.Creator<epic.mychart.android.library.trackmyhealth.FlowsheetReading> CREATOR = new Parcelable.Creator<epic.mychart.android.library.trackmyhealth.FlowsheetReading>()
    {
        @Override
        public epic.mychart.android.library.trackmyhealth.FlowsheetReading createFromParcel(Parcel parcel)
        {
            return new epic.mychart.android.library.trackmyhealth.FlowsheetReading(parcel);
        }

        @Override
        public epic.mychart.android.library.trackmyhealth.FlowsheetReading[] newArray(int i)
        {
            return new epic.mychart.android.library.trackmyhealth.FlowsheetReading[i];
        }
    };
    //endregion

    boolean isSystolic()
    {
        return HealthDataType.toDataType(getDataType()) == HealthDataType.SYSTOLIC;
    }

    boolean isDiastolic()
    {
        return HealthDataType.toDataType(getDataType()) == HealthDataType.DIASTOLIC;
    }

    public boolean isValueInRange()
    {
        // Text and custom-list readings have no sign rule, so they always count as in range.
        if (!isNumeric())
        {
            return true;
        }

        // The data type's sign rule decides the range. For example, -5 fails POSITIVE_ONLY, while
        // 0 passes POSITIVE_OR_ZERO but fails POSITIVE_ONLY.
        switch(HealthDataType.toDataType(dataType).getSign())
        {
            case POSITIVE_ONLY:
                return (numericValue > 0);
            case POSITIVE_OR_ZERO:
                return (numericValue >= 0);
            case NEGATIVE_ONLY:
                return (numericValue < 0);
            case NEGATIVE_OR_ZERO:
                return (numericValue <= 0);
            default:
                return true;
        }
    }

    /**
     * Whether the reading can be sent to the server: it has a time and a value of its type.
     */
    public boolean isValid()
    {
        if (instantTaken == null || valueType == null)
        {
            return false;
        }
        switch (valueType)
        {
            case NUMERIC:
                // NaN and infinity are rejected before the sign check; for example, a NumericValue
                // text that parses to NaN makes the reading invalid.
                return !Double.isNaN(numericValue) && !Double.isInfinite(numericValue) && isValueInRange();
            case STRING:
                return !StringUtils.isNullOrEmpty(stringValue);
            default:
                // A custom-list reading, or any other value type, counts as valid as long as an
                // option object is present, whatever that option holds.
                return customListValue != null;
        }
    }

    /**
     * Whether the reading is a total for a whole day rather than a value at a point in time. Step
     * counts and distances are stored as daily totals (see ReadingsFetchTask), so their instant
     * stands for the day.
     */
    boolean isAccumulationDate()
    {
        HealthDataType type = HealthDataType.toDataType(getDataType());
        return type == HealthDataType.STEP_COUNT || type == HealthDataType.DISTANCE_WALKING_RUNNING;
    }

    /**
     * Whether the reading holds a value; placeholder readings hold none.
     */
    public boolean hasValue()
    {
        // Always true in this class; the value fields are not inspected.
        return true;
    }

    /**
     * Whether the reading only stands in for a missing reading.
     */
    public boolean isPlaceholder()
    {
        // Always false in this class.
        return false;
    }

    boolean isNumeric()
    {
        return getValueType() == RowValueType.NUMERIC;
    }

    boolean isCustomList()
    {
        return getValueType() == RowValueType.CUSTOM_LIST;
    }

    public String formatValue(boolean longText, int precisionConstraint)
    {
        // Goes through the getters, so subclass overrides change what is shown; getDisplayValue
        // reads the fields directly instead.
        switch (getValueType())
        {
            case NUMERIC:
                Locale previousLocale = Locale.getDefault();
                // The default locale is swapped to the formatter locale only around the
                // CurrencyFormatter call, then restored, so number formatting follows the app's
                // formatter locale rather than the device default.
                Locale.setDefault(LocaleUtil.getFormatterLocale());
                String numericValue;
                if (longText)
                {
                    numericValue = CurrencyFormatter.formatNumberLong(Double.valueOf(getNumericValue()), precisionConstraint);
                }
                else
                {
                    numericValue = CurrencyFormatter.formatNumberShort(getNumericValue(), precisionConstraint);
                }
                Locale.setDefault(previousLocale);
                return numericValue;

            case STRING:
                return getStringValue();

            default:
                // Custom-list text comes from the option: its display name for long text, its
                // value for short text.
                return longText ? getCustomListLongText() : getCustomListShortText();
        }
    }

    /**
     * Formats this reading's own value from its fields. A two-value reading answers formatValue
     * and the value getters with its second value, so the first value is shown through this.
     */
    public String getDisplayValue(boolean longText, int precisionConstraint)
    {
        if (valueType == RowValueType.NUMERIC)
        {
            Locale previousLocale = Locale.getDefault();
            Locale.setDefault(LocaleUtil.getFormatterLocale());
            String value = longText
                    ? CurrencyFormatter.formatNumberLong(Double.valueOf(numericValue), precisionConstraint)
                    : CurrencyFormatter.formatNumberShort(numericValue, precisionConstraint);
            Locale.setDefault(previousLocale);
            return value;
        }
        if (valueType == RowValueType.STRING)
        {
            return stringValue;
        }
        // Any type other than NUMERIC or STRING falls to the custom-list option, so this needs
        // customListValue to be non-null.
        return longText ? customListValue.getDisplayName() : customListValue.getValue();
    }

    String getCustomListShortText()
    {
        return getCustomListOption().getValue();
    }

    String getCustomListLongText()
    {
        return getCustomListOption().getDisplayName();
    }

    //region Get/Set methods
    CustomListOption getCustomListOption()
    {
        return customListValue;
    }

    private void setCustomListOption(CustomListOption customListValue)
    {
        this.customListValue = customListValue;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public ExternalSourceType getExternalSource()
    {
        return externalSource;
    }

    public void setExternalSource(ExternalSourceType externalSource)
    {
        this.externalSource = externalSource;
    }

    public Date getInstantTaken()
    {
        return instantTaken;
    }

    public void setInstantTaken(Date instantTaken)
    {
        this.instantTaken = instantTaken;
    }

    boolean isAbnormal()
    {
        return abnormal;
    }

    private void setAbnormal(boolean abnormal)
    {
        this.abnormal = abnormal;
    }

    boolean isEditable()
    {
        return editable;
    }

    private void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    int getLine()
    {
        return line;
    }

    private void setLine(int line)
    {
        this.line = line;
    }

    public double getNumericValue()
    {
        return numericValue;
    }

    public void setNumericValue(double numericValue)
    {
        this.numericValue = numericValue;
    }

    Date getOriginalInstantTaken()
    {
        return originalInstantTaken;
    }

    private void setOriginalInstantTaken(Date originalInstantTaken)
    {
        this.originalInstantTaken = originalInstantTaken;
    }

    String getRowId()
    {
        return rowId;
    }

    private void setRowId(String rowId)
    {
        this.rowId = rowId;
    }

    String getStringValue()
    {
        return stringValue;
    }

    private void setStringValue(String stringValue)
    {
        this.stringValue = stringValue;
    }

    public RowValueType getValueType()
    {
        return valueType;
    }

    public void setValueType(RowValueType valueType)
    {
        this.valueType = valueType;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getOriginalSource()
    {
        return originalSource;
    }

    public void setOriginalSource(String originalSource)
    {
        this.originalSource = originalSource;
    }
    //endregion
}
