/*
 * Fills a list of CustomerServiceTopic objects from the TopicOption items of a topiclist element;
 * callers read the list through getTopics after parsing.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of <code>CustomerServiceTopic</code>s from XML.
 *
 */
public class TopicListParser implements XmlParsable
{
	/**
	 * Final and refilled in place, so the list returned by getTopics reflects later parses.
	 */
	private final ArrayList<CustomerServiceTopic> topics = new ArrayList<>();
	
	// Don't want to recreate the ArrayList.  Let the consumer get it from this parser.
	public ArrayList<CustomerServiceTopic> getTopics() { return topics; }
	
	@Override
	public void parseXml(XmlPullParser pullParser, String endTag) throws XmlPullParserException, IOException
	{
		int event = pullParser.next();
		while (XmlUtils.shouldContinueReading(pullParser, event, endTag))
		{
			if (event == XmlPullParser.START_TAG)
			{
				// Lowercased with Locale.US so the comparison does not depend on the device
				// language.
				String tag = XmlUtils.getLocalName(pullParser).toLowerCase(Locale.US);
				if (tag.equals("topiclist"))
				{
					// Clearing first lets a repeated topiclist element replace the earlier topics
					// instead of appending to them.
					topics.clear();
					topics.addAll(XmlUtils.readTypedList(pullParser, "TopicOption", "topiclist", CustomerServiceTopic.class).getObjects());
				}
			}
			event = pullParser.next();
		}
	}
}
