/*
 * Holds one test specimen's id, type, source and collection time. parseXml fills these from server
 * XML, and the class is passed between components as a Parcelable. The Parcel constructor reads
 * the fields in the same order that writeToParcel writes them, so the two must change together.
 */
package epic.mychart.android.library.testresults;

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
 * A class that holds information about a test specimen.
 */
public class TestSpecimen implements IParcelable
{
    /**
     * The string fields start empty rather than null, so a specimen without those tags still
     * parcels empty strings.
     */
    private String specimenId = "";
    private String type = "";
    private String source = "";
    /**
     * Null when the XML has no collection time; it is parcelled as -1.
     */
    private Date collectionInstant;

    @Override
    public int describeContents()
    {
        return 0;
    }

    ///region <<<<Initialization & Parcelling>>>>
    public TestSpecimen(){}

    public TestSpecimen(Parcel in)
    {
        this.specimenId = in.readString();
        this.type = in.readString();
        this.source = in.readString();
        long collTime = in.readLong();
        // -1 marks a missing time, so only other values become a Date.
        if(collTime != -1){
            this.collectionInstant = new Date(collTime);
        }
    }

    @Override
    public void parseXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        // Tag names are matched ignoring case. Other tags are skipped, and any field that is
        // absent keeps its default.
        while (XmlUtils.shouldContinueReading(parser, eventType, parentName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(parser);
                if (localName.equalsIgnoreCase("ID"))
                {
                    this.specimenId = parser.nextText();
                }
                else if (localName.equalsIgnoreCase("Type"))
                {
                    this.type = parser.nextText();
                }
                else if (localName.equalsIgnoreCase("Source"))
                {
                    this.source = parser.nextText();
                }
                else if (localName.equalsIgnoreCase("CollectionInstantISO"))
                {
                    // The collection time comes from the CollectionInstantISO element through
                    // DateUtil.parseServer.
                    this.collectionInstant = DateUtil.parseServer(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.specimenId);
        out.writeString(this.type);
        out.writeString(this.source);
        // -1 stands for no date, and the Parcel constructor turns it back into null.
        out.writeLong(this.collectionInstant == null ? -1 : this.collectionInstant.getTime());
    }

    public static final Parcelable.Creator<TestSpecimen> CREATOR = new Parcelable.Creator<TestSpecimen>()
    {
        @Override
        public TestSpecimen createFromParcel(Parcel in)
        {
            return new TestSpecimen(in);
        }

        @Override
        public TestSpecimen[] newArray(int size)
        {
            return new TestSpecimen[size];
        }
    };

    /**
     * Instance field that points at the same CREATOR object.
     */
    public Parcelable.Creator<TestSpecimen> creator = CREATOR;
    ///endregion

    public String getType()
    {
        return type;
    }

    public String getSource()
    {
        return source;
    }

    public Date getCollectionInstant()
    {
        return collectionInstant;
    }
}
