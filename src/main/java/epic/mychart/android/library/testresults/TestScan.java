package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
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
    /**
     * Where getFilePath wrote the data; not parcelled, so the file is written again after
     * unparcelling.
     */
    private String filePath;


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
     * Parcel finds this static CREATOR by reflection; the instance field creator refers to the same
     * object.
     */
    public static final Parcelable.Creator<TestScan> CREATOR = new Parcelable.Creator<TestScan>()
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

    public Parcelable.Creator<TestScan> creator = CREATOR;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException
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
                        this.scanDateTime = DateUtil.parseServer(parser.nextText());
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
     * Writes the scan's data to a file in the app's temporary folder the first time it is asked
     * for, so viewers and the thumbnail decoder can open it by path.
     *
     * @return the path of the file holding the scan data, or null when there is no data or it
     *         could not be written
     */
    public String getFilePath()
    {
        if (filePath != null && new File(filePath).exists())
        {
            return filePath;
        }
        if (data == null || data.length == 0)
        {
            return null;
        }
        String baseName = (dcsId == null || dcsId.isEmpty()) ? Integer.toString(System.identityHashCode(this)) : dcsId;
        String extension = (fileType == null || fileType.isEmpty()) ? "" : "." + TextHelper.toLowerCase(fileType);
        // Only letters, digits, dots, dashes and underscores are kept in the file name.
        File file = new File(System.getProperty("java.io.tmpdir"), ("scan_" + baseName).replaceAll("[^A-Za-z0-9._-]", "_") + extension);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(data);
        }
        catch (IOException e)
        {
            return null;
        }
        filePath = file.getAbsolutePath();
        return filePath;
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
