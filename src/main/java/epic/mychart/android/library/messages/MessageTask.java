/*
 * Holds one task attached to a message, with its name, object id, numeric type, completion flag
 * and ticket id. It is filled from XML through parseXml and carried between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageTask implements Parcelable, XmlParsable
{
    /**
     * Parcelable.Creator used to rebuild a {@link MessageTask} from a {@link Parcel}.
     */
    public static final Parcelable.Creator<epic.mychart.android.library.messages.MessageTask> CREATOR = new Parcelable.Creator<epic.mychart.android.library.messages.MessageTask>()
    {
        public epic.mychart.android.library.messages.MessageTask[] newArray(int size)
        {
            return new epic.mychart.android.library.messages.MessageTask[size];
        }

        public epic.mychart.android.library.messages.MessageTask createFromParcel(Parcel in)
        {
            return new epic.mychart.android.library.messages.MessageTask(in);
        }
    };

    private String name;
    private String objectId;
    /**
     * Stays 0 unless a type element holding a whole number is parsed or setType is called.
     */
    private int type;
    private boolean completed;
    /**
     * Only parseXml sets this, through the private setter.
     */
    private String ticketId;

    public MessageTask()
    {
    }

    public MessageTask(Parcel parcel)
    {
        // The completed flag travels as a one-element boolean array, so it must be read into an
        // array of the same length.
        boolean[] temp = new boolean[1];
        // Reads follow the write order exactly: name, objectId, type, completed, ticketId; any
        // change to one side must be made to the other.
        name = parcel.readString();
        objectId = parcel.readString();
        type = parcel.readInt();
        parcel.readBooleanArray(temp);
        completed = temp[0];
        ticketId = parcel.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeInt(type);
        // Wrapped in an array to match the readBooleanArray call in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{completed});
        dest.writeString(ticketId);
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

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public String getTicketId()
    {
        return ticketId;
    }

    private void setTicketId(String ticketId)
    {
        this.ticketId = ticketId;
    }

    @Override
    public void parseXml(XmlPullParser pullParser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = pullParser.next();
        while (XmlUtils.shouldContinueReading(pullParser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Tags match without regard to case, so Name and NAME both set the name; unknown
                // tags are skipped by the loop.
                String tag = XmlUtils.getLocalName(pullParser);
                if (tag.equalsIgnoreCase("name"))
                {
                    setName(pullParser.nextText());
                }
                else if (tag.equalsIgnoreCase("objectid"))
                {
                    setObjectId(pullParser.nextText());
                }
                else if (tag.equalsIgnoreCase("iscompleted"))
                {
                    // Boolean.valueOf yields true only for true in any case, so TRUE gives true
                    // and 1 gives false.
                    setCompleted(Boolean.valueOf(pullParser.nextText()));
                }
                else if (tag.equalsIgnoreCase("type"))
                {
                    try
                    {
                        // Text that is not a whole number, such as 2.5 or an empty element, throws
                        // NumberFormatException and leaves type as it was.
                        setType(Integer.parseInt(pullParser.nextText()));
                    }
                    catch (NumberFormatException ex)
                    {
                        //Just continue
                    }
                }
                else if (tag.equalsIgnoreCase("ticketid"))
                {
                    setTicketId(pullParser.nextText());
                }
            }
            eventType = pullParser.next();
        }
    }
}
