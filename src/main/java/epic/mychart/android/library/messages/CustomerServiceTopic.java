package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Topic for a customer service message; identity is the topic id alone.
 */
public class CustomerServiceTopic implements Parcelable, XmlParsable {
    //Parcelable.creator
    public static final Creator<CustomerServiceTopic> CREATOR = new Creator<CustomerServiceTopic>() {
        @Override
        public CustomerServiceTopic createFromParcel(Parcel in) {
            return new CustomerServiceTopic(in);
        }

        @Override
        public CustomerServiceTopic[] newArray(int size) {
            return new CustomerServiceTopic[size];
        }
    };
    //Member variables (server properties).
    private String title;
    private String topicId;

    //#region Constructors

    public CustomerServiceTopic() {
    }

    //#endregion

    //#region Accessors
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTopicId(String id) {
        this.topicId = id;
    }

    public String getTopicId() {
        return topicId;
    }
    //#endregion

    //#region IXmlParsable

    /**
     * Parses XML into a Customer Service Topic.
     * Expects the parser to be at the start tag
     *
     * @param parser
     * Parser that parses XML.
     * @param endTag
     * Name of the terminating tag.
     * @throws XmlPullParserException
     * If a pull parsing error occurs.
     * @throws IOException
     * If a general input failure occurs.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {

        // Get the initial text.
        int eventType = parser.next();

        // Loop until we've our END_TAG
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {

            // For each text tag we find, parse out what we need.
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased so matching is case-insensitive; other tags are
                // ignored.
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "title":
                        setTitle(parser.nextText());
                        break;
                    case "topicid":
                        setTopicId(parser.nextText());
                        break;
                }
            }

            eventType = parser.next();
        }

    }
    //#endregion

    //#region IParcelable Support

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Read order must match writeToParcel: title, then topicId.
     */
    public CustomerServiceTopic(Parcel in) {
        title = in.readString();
        topicId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(topicId);
    }
    //#endregion

    @Override
    public String toString() {
        // Used as display text, for example when shown in a list; may return null if no title was
        // parsed.
        return getTitle();
    }

    @Override
    public boolean equals(Object o) {
        // Not equal if o is not a CustomerServiceTopic.
        if(!(o instanceof CustomerServiceTopic)) {
            return false;
        }

        // Two topics are equal if the Topic Ids match
        CustomerServiceTopic other = (CustomerServiceTopic)o;
        // A topic with no id equals only another topic with no id. hashCode is overridden to match,
        // so hash-based collections treat equal topics as the same.
        return topicId == null ? other.getTopicId() == null : topicId.equals(other.getTopicId());
    }

    @Override
    public int hashCode() {
        return topicId == null ? 0 : topicId.hashCode();
    }
}
