package epic.mychart.android.library.testresults;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a single component of a test result.
 */
public class TestComponent implements IParcelable
{
    public TestComponent()
    {
        super();
    }
    
    /**
     * Returns the Value for this component.
     * 
     * @return This components value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets the value for this component.
     * 
     * @param value The value for this component.
     */
    public void setValue(String value)
    {
        this.value = TextHelper.trimToEmpty(value);
    }

    /**
     * Sets the value for this component in HTML format.
     *
     * @param htmlValue The value for this component in HTML format.
     */
    private void setHtmlValue(String htmlValue)
    {
        this.htmlValue = htmlValue;
    }

    /**
     * Returns the value for this component in HTML format.
     *
     * @return The value for this component in HTML format.
     */
    public String getHtmlValue()
    {
        return htmlValue;
    }
    
    
    /**
     * Returns the units for this component.
     * 
     * @return This components units.
     */
    public String getUnit()
    {
        return unit;
    }

    /**
     * Sets the unit for this component.
     * 
     * @param unit The unit for this component.
     */
    public void setUnit(String unit)
    {
        this.unit = TextHelper.trimToEmpty(unit);
    }

    /**
     * Returns the low reference range value for this component.
     * 
     * @return The low reference range value for this component.
     */
    public String getLow()
    {
        return low;
    }

    /**
     * Sets the low reference range vlaue for this component.
     * 
     * @param low The low reference range value for this component.
     */
    public void setLow(String low)
    {
        this.low = TextHelper.trimToEmpty(low);
    }

    /**
     * Returns the high reference range value for this component.
     * 
     * @return The high reference range value for this component.
     */
    public String getHigh()
    {
        return high;
    }

    /**
     * Sets the high reference range vlaue for this component.
     * 
     * @param high The high reference range value for this component.
     */
    public void setHigh(String high)
    {
        this.high = TextHelper.trimToEmpty(high);
    }


    /**
     * Returns the reference range value for this component
     * 
     * @return The reference range value for this component.
     */
    public String getRefRange()
    {
        return refRange;
    }

    /**
     * Sets the reference range value for this component.
     * 
     * @param refRange The reference range value for this component.
     */
    public void setRefRange(String refRange)
    {
        this.refRange = TextHelper.trimToEmpty(refRange);
    }

    /**
     * Returns the flag for this component.
     * 
     * @return The flag for this component.
     */
    public String getFlag()
    {
        return flag;
    }

    /**
     * Sets the flag for this component.
     * 
     * @param flag The flag for this component.
     */
    public void setFlag(String flag)
    {
        this.flag = TextHelper.trimToEmpty(flag);
    }

    /**
     * Returns the text of the comments for this component.
     * 
     * @return The text of the comments for this component.
     */
    public String getComponentComments()
    {
        return TextHelper.trimToEmpty(componentComments);
    }

    /**
     * Sets the text of the comments for this component.
     * 
     * @param comments The text of the comments for this component.
     */
    public void setComponentComments(String comments)
    {
        this.componentComments = comments;
    }

    /**
     * Sets comments for this component in HTML format.
     *
     * @param htmlComments Comments for this component in HTML format.
     */
    private void setHtmlComments(String htmlComments)
    {
        this.htmlComments = htmlComments;
    }

    /**
     * Returns comments for this component in HTML format.
     *
     * @return Comments for this component in HTML format.
     */
    public String getHtmlComments()
    {
        return htmlComments;
    }

    /**
     * Returns the name of this component.
     * 
     * @return The name of this component.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of this component.
     * 
     * @param name The name of this component.
     */
    public void setName(String name)
    {
        this.name = TextHelper.trimToEmpty(name);
    }

    /**
     * Gets the numericHigh.
     *
     * @return The numericHigh.
     */
    public double getNumericHigh()
    {
        return numericHigh;
    }

    /**
     * Sets the numericHigh value as a double.
     *
     * @param numericHigh numericHigh in the form of a double.
     */
    public void setNumericHigh(double numericHigh)
    {
        this.numericHigh = numericHigh;
    }

    /**
     * Gets the numericLow.
     *
     * @return The numericLow.
     */
    public double getNumericLow()
    {
        return numericLow;
    }

    /**
     * Sets the numericLow value as a double.
     *
     * @param numericLow numericLow in the form of a double.
     */
    public void setNumericLow(double numericLow)
    {
        this.numericLow = numericLow;
    }

    /**
     * Gets the numericValue.
     *
     * @return The numericValue.
     */
    public double getNumericValue()
    {
        return numericValue;
    }

    /**
     * Sets the numericValue value as a double.
     *
     * @param numericValue numericValue in the form of a double.
     */
    public void setNumericValue(double numericValue)
    {
        this.numericValue = numericValue;
    }

    /**
     * Returns the nicely formatted range.
     * 
     * @return The range
     */
    public String getFormattedRange()
    {
        // Prefers the server's reference range text. Otherwise it joins low and high, for example
        // low "3.5" and high "5.0" give "3.5-5.0". With only one bound it returns that bound with
        // no marker, and with none it returns "".
        String range = getRefRange();
        
        // The setters and the default values keep refRange non-null, but a parcelled null string
        // would throw here.
        if(range.length() == 0)
        {
            String high = getHigh();
            String low = getLow();
            
            if(low.length() > 0 && high.length() > 0)
            {
                range = low + "-" + high;
            }
            else if (low.length() > 0)
            {
                range = low;
            }
            else if (high.length() > 0)
            {
                range = high;
            }
        }
        
        return range;
    }
    
    /**
     * Returns a localized string description of the range, in the form "Low - High Units". Returns
     * null if no values are present.
     *
     * @param context The application container.
     *
     * @return The range
     */
    public String getLocalizedRange(Context context)
    {
        String high = getHigh();
        String low = getLow();
        String units = getUnit();

        // Unlike getFormattedRange, two bounds take priority over the refRange text, and the units
        // are added. A single bound still loses its low/high meaning because both use the same
        // one-value string.
        if(low.length() > 0 && high.length() > 0)
        {
            return context.getString(R.string.wp_test_results_ref_range_two_values, low, high, units);
        }
        else if (!TextHelper.isNullOrEmpty(getRefRange()))
        {
            return getRefRange();
        }
        else if (low.length() > 0)
        {
            return context.getString(R.string.wp_test_results_ref_range_one_value, low, units);
        }
        else if (high.length() > 0)
        {
            return context.getString(R.string.wp_test_results_ref_range_one_value, high, units);
        }

        // Returns null, not "", so callers must check for null.
        return null;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
        throws XmlPullParserException, IOException
    {
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, endTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String name = XmlUtils.getLocalName(xpp);
                if(name.equalsIgnoreCase("ComponentComments"))
                    setComponentComments(TextHelper.removeCarriageReturns(xpp.nextText()));
                else if(name.equalsIgnoreCase("Flag"))
                    setFlag(xpp.nextText());
                else if (name.equalsIgnoreCase("High"))
                    setHigh(xpp.nextText());
                else if(name.equalsIgnoreCase("Low"))
                    setLow(xpp.nextText());
                else if(name.equalsIgnoreCase("Name"))
                    setName(xpp.nextText());
                else if(name.equalsIgnoreCase("RefRange"))
                    setRefRange(TextHelper.removeCarriageReturns(xpp.nextText()));
                else if(name.equalsIgnoreCase("Unit"))
                    setUnit(xpp.nextText());
                else if(name.equalsIgnoreCase("Value"))
                    setValue(xpp.nextText());
                else if(name.equalsIgnoreCase("NumericHigh")) {
                    // Bad numbers are ignored, so the field keeps its earlier value, which is NaN
                    // by default. Callers must test with Double.isNaN, not ==.
                    try
                    {
                        setNumericHigh(Double.valueOf(xpp.nextText()));
                    }
                    catch(NumberFormatException e) {}
                }
                else if(name.equalsIgnoreCase("NumericLow")) {
                    try
                    {
                        setNumericLow(Double.valueOf(xpp.nextText()));
                    }
                    catch(NumberFormatException e) {}
                }
                else if(name.equalsIgnoreCase("NumericValue")) {
                    try
                    {
                        setNumericValue(Double.valueOf(xpp.nextText()));
                    }
                    catch(NumberFormatException e) {}
                }
                else if(name.equalsIgnoreCase("HtmlValue"))
                    setHtmlValue(xpp.nextText());
                else if(name.equalsIgnoreCase("HtmlComments"))
                    setHtmlComments(xpp.nextText());
            }
            eventType = xpp.next();
        }
    }

    public ResultSeverity getAbnormality()
    {
        // Compares exactly and is case-sensitive. Only "A" and "AA" count as abnormal; every other
        // flag, including "", is Normal. getFlag must not be null, or the switch throws.
        switch(getFlag()) {
            case "A" : return ResultSeverity.Abnormal;
            case "AA" : return ResultSeverity.Panic;
            default : return ResultSeverity.Normal;
        }
    }

    public boolean isAbnormal()
    {
        return getAbnormality() != ResultSeverity.Normal;
    }

    private String value = "";
    private String htmlValue = "";
    private String unit = "";
    private String low = "";
    private String high = "";
    private String refRange = "";
    private String flag = "";
    private String componentComments = "";
    private String htmlComments = "";
    private String name = "";
    /**
     * NaN marks a value that was never given or could not be parsed.
     */
    private double numericHigh = Double.NaN;
    private double numericLow = Double.NaN;
    private double numericValue = Double.NaN;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Strings are written in the order they are read back in the Parcel constructor.
        dest.writeString(value);
        dest.writeString(htmlValue);
        dest.writeString(unit);
        dest.writeString(low);
        dest.writeString(high);
        dest.writeString(refRange);
        dest.writeString(flag);
        dest.writeString(componentComments);
        dest.writeString(htmlComments);
        dest.writeString(name);
        // refRange is written twice, and the constructor reads it twice to keep the stream
        // aligned. Both places must change together.
        dest.writeString(refRange);
        dest.writeDouble(numericHigh);
        dest.writeDouble(numericLow);
        dest.writeDouble(numericValue);
    }

    public TestComponent(Parcel source)
    {
        value = source.readString();
        htmlValue = source.readString();
        unit = source.readString();
        low = source.readString();
        high = source.readString();
        refRange = source.readString();
        flag = source.readString();
        componentComments = source.readString();
        htmlComments = source.readString();
        name = source.readString();
        refRange = source.readString();
        numericHigh = source.readDouble();
        numericLow = source.readDouble();
        numericValue = source.readDouble();
    }

    /**
     * CREATOR is what lets Android rebuild this class from a Parcel.
     */
    public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent>()
    {
        @Override
        public TestComponent[] newArray(int size)
        {
            return new TestComponent[size];
        }

        @Override
        public TestComponent createFromParcel(Parcel source)
        {
            return new TestComponent(source);
        }

    };



}
