package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an addendum to a test result.
 */
public class TestResultAddenda implements IParcelable
{
    public TestResultAddenda() {}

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
                
                if(name.equalsIgnoreCase("Text"))
                {
                    setText(TextHelper.removeCarriageReturns(xpp.nextText()));
                }
                else if(name.equalsIgnoreCase("DateTime"))
                {
                    setDateTime(DateUtil.parseServer(xpp.nextText()));
                }
                else if(name.equalsIgnoreCase("Name"))
                {
                    // Carriage returns are removed from the name as well as the text.
                    setName(TextHelper.removeCarriageReturns(xpp.nextText()));
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A missing date is written as -1. The write order is date, text, name, and it must match
        // the Parcel constructor.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(text);
        dest.writeString(name);
    }

    /**
     * Returns the text of this TestResultAddenda.
     *
     * @return The text of this TestResultAddenda.
     */
    public String getText()
    {
        // Null text is returned as "", but getName returns its value unchanged and may be null.
        return TextHelper.trimToEmpty(this.text);
    }

    /**
     * Sets the text of this TestResultAddenda.
     *
     * @param text The text of this TestResultAddenda.
     */
    private void setText(String text)
    {
        this.text = text;
    }

    /**
     * Returns the date and time of this TestResultAddenda.
     *
     * @return The {@link java.util.Date} & time of this TestResultAddenda.
     */
    public Date getDateTime()
    {
        return this.date;
    }

    /**
     * Sets the date & time of this TestResultAddenda
     *
     * @param date The {@link java.util.Date} & time of this TestResultAddenda.
     */
    private void setDateTime(Date date)
    {
        this.date = date;
    }

    /**
     * Returns the name of this TestResultAddenda.
     *
     * @return The name of this TestResultAddenda.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the name of this TestResultAddenda.
     *
     * @param name The name of this TestResultAddenda.
     */
    private void setName(String name)
    {
        this.name = name;
    }

    private Date date;
    private String name;
    private String text;


    public TestResultAddenda(Parcel source)
    {
        long tempDate = source.readLong();
        if (tempDate != -1) {
            this.date = new Date(tempDate);
        }
        this.text = source.readString();
        this.name = source.readString();
    }
    /**
     * Parcel finds this static CREATOR by reflection; the instance field creator refers to the same
     * object.
     */
    public static final Parcelable.Creator<TestResultAddenda> CREATOR = new Parcelable.Creator<TestResultAddenda>()
    {                                                                
        @Override
        public TestResultAddenda[] newArray(int size)
        {
            return new TestResultAddenda[size];
        }

        @Override
        public TestResultAddenda createFromParcel(Parcel source)
        {
            return new TestResultAddenda(source);
        }
        
    };

    public Parcelable.Creator<TestResultAddenda> creator = CREATOR;

}
