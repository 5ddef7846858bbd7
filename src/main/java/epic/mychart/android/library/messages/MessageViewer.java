/*
 * Records one person who viewed a message: name, object id and the date it was read. It is filled
 * from XML by parseXml or through its constructors. It is written to and rebuilt from a Parcel,
 * using a long sentinel for a missing date, and it is compared by object id alone.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageViewer implements MessagePersonData
{
    /**
     * Rebuilds viewers through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<MessageViewer> CREATOR = new Parcelable.Creator<MessageViewer>()
    {
        public MessageViewer[] newArray(int size)
        {
            return new MessageViewer[size];
        }

        public MessageViewer createFromParcel(Parcel in)
        {
            return new MessageViewer(in);
        }
    };

    private String name;
    private String objectId;
    /**
     * Null until a readdate element is parsed or setReadDate is called.
     */
    private Date readDate;

    public MessageViewer()
    {
    }

    public MessageViewer(String name, String objectId)
    {
        this.name = name;
        this.objectId = objectId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setReadDate(Date readDate)
    {
        this.readDate = readDate;
    }

    @Override
    public void parseXml(XmlPullParser pullParser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = pullParser.next();
        while (XmlUtils.shouldContinueReading(pullParser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Matching is case-insensitive; other tags are passed over.
                String tag = XmlUtils.getLocalName(pullParser);
                if (tag.equalsIgnoreCase("name"))
                {
                    setName(pullParser.nextText());
                }
                else if (tag.equalsIgnoreCase("objectid"))
                {
                    setObjectId(pullParser.nextText());
                }
                else if (tag.equalsIgnoreCase("readdate"))
                {
                    // DateUtil.parseServer decides the format, so its result may be null for text
                    // it cannot read.
                    setReadDate(DateUtil.parseServer(pullParser.nextText()));
                }
            }
            eventType = pullParser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(objectId);
        // A null date is written as -1 so that a long can always be written; the Parcel
        // constructor turns -1 back into null.
        dest.writeLong(readDate == null ? -1 : readDate.getTime());
    }

    public MessageViewer(Parcel parcel)
    {
        name = parcel.readString();
        objectId = parcel.readString();
        long date = parcel.readLong();
        // -1 marks a missing read date
        if (date != -1)
        {
            readDate = new Date(date);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MessageViewer))
        {
            return false;
        }
        MessageViewer viewer = (MessageViewer) o;
        // Two viewers are equal when both object ids are null or both are equal strings; name and
        // read date are ignored, so the same viewer parsed twice counts once in hash-based
        // collections.
        return objectId == null ? viewer.getObjectId() == null : objectId.equals(viewer.getObjectId());
    }

    @Override
    public int hashCode()
    {
        // Uses only objectId, matching equals, so equal viewers share a hash code.
        return objectId == null ? 0 : objectId.hashCode();
    }
}
