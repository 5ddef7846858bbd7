/*
 * Reads a message list response: the messages, the trackers under nextmessagesmap and a loadmore
 * flag. Each list is cleared before it is refilled, so a repeated element replaces the earlier
 * content, and the getters hand back the parser's own lists.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses message list XML response.
 */
public class MessageListParser implements XmlParsable
{
    private List<Message> messages = new ArrayList<>();
    private List<IncrementalLoadingTracker> trackers = new ArrayList<>();
    /**
     * A Boolean rather than a boolean, so it stays null when the response has no loadmore element;
     * callers must allow for null.
     */
    private Boolean loadMore;

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        int event = xpp.next();
        while(XmlUtils.shouldContinueReading(xpp, event, endTag))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                switch (tag)
                {
                    case "messagelist":
                        messages.clear();
                        // Each Message item is built by readTypedList, which reads until the
                        // MessageList end tag.
                        messages.addAll(XmlUtils.readTypedList(xpp, "Message", "MessageList", Message.class).getObjects());
                        break;
                    case "nextmessagesmap":
                        trackers.clear();
                        trackers.addAll(XmlUtils.readTypedList(xpp, "IncrementalLoadingTracker", "nextMessagesMap", IncrementalLoadingTracker.class).getObjects());
                        break;
                    case "loadmore" :
                        // Boolean.valueOf gives true only for the text true in any letter case;
                        // anything else, such as 1 or yes, gives false.
                        loadMore = Boolean.valueOf(xpp.nextText());
                        break;
                }
            }
            event = xpp.next();
        }
    }


    public List<Message> getMessages()
    {
        return messages;
    }

    public List<IncrementalLoadingTracker> getTrackers()
    {
        return trackers;
    }

    public Boolean getLoadMore()
    {
        return loadMore;
    }

}
