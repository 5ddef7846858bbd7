package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil2;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Test scan data
 *
 */
public final class TestScan implements IParcelable
{
    private String dcsId;
    private String fileName; // ex. "Progress Note.TIF"
    private String fileType; // ex. "TIF"
    private Date scanDateTime;
    private byte[] data;


    public TestScan(){}

    ///region <<<<Initialization & Parcelling>>>>
    public TestScan(Parcel in)
    {
        this.dcsId = in.readString();
        this.fileName = in.readString();
        this.fileType = in.readString();
        // A time of 0 or less means no date; writeToParcel writes -1 when the date is null.
        long timeMs = in.readLong();
        if(timeMs > 0)
        {
            this.scanDateTime = new Date(timeMs);
        }
        // Null data comes back as an empty array, because writeToParcel writes new byte[0].
        this.data = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Null strings are written as "", so after a parcel round trip the fields are empty rather
        // than null.
        dest.writeString((this.dcsId == null ? "" : this.dcsId));
        dest.writeString((this.fileName == null ? "" : this.fileName));
        dest.writeString((this.fileType == null ? "" : this.fileType));
        long timeMs = this.scanDateTime == null ? -1 : this.scanDateTime.getTime();
        dest.writeLong(timeMs);
        dest.writeByteArray(this.data == null ? new byte[0] : this.data);
    }

    /**
     * This creator is an instance field rather than a static CREATOR, so Parcel cannot find it by
     * reflection.
     */
    public Parcelable.Creator<TestScan> creator = new Parcelable.Creator<TestScan>()
    {
        @Override
        public TestScan createFromParcel(Parcel in)
        {
            return new TestScan(in);
        }

        @Override
        public TestScan[] newArray(int size)
        {
            return new TestScan[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while(XmlUtils.shouldContinueReading(parser, eventType, parentName))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(parser);
                // Tag names are matched case-insensitively; unknown tags are skipped.
                switch(TextHelper.toLowerCase(localName))
                {
                    case "dcsid":
                        this.dcsId = parser.nextText();
                        break;
                    case "filename":
                        this.fileName = parser.nextText();
                        break;
                    case "filetype":
                        this.fileType = parser.nextText();
                        break;
                    case "scandatetime":
                        this.scanDateTime = DateUtil2.parseServer(parser.nextText());
                        break;
                    case "data":
                        // Binary content arrives as encoded text in the XML and is decoded into
                        // raw bytes here.
                        this.data = CurrencyFormatter.decodeBytes(parser.nextText());;
                        break;
                }
            }
            eventType = parser.next();
        }
    }
    ///endregion

    ///region <<<<Getters>>>>


    /**
     * @return the dcsId
     */
    public String getDcsId()
    {
        return dcsId;
    }


    /**
     * @return the file name
     */
    public String getFileName()
    {
        return fileName;
    }


    /**
     * @return the file type
     */
    public String getFileType()
    {
        return fileType;
    }


    /**
     * @return the scan datetime
     */
    public Date getScanDateTime()
    {
        return scanDateTime;
    }


    /**
     * @return the data
     */
    public byte[] getData()
    {
        return data;
    }

    ///endregion
}
