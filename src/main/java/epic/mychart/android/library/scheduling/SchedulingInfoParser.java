/*
 * Reads an ID and scheduling instructions text from an XML element into two private fields.
 * parseXml advances the pull parser until XmlUtils reports the end tag. For ID and
 * SchedulingInstructions start tags it takes the element text with nextText, and every other event
 * is passed over one at a time. A tag seen twice keeps the later value, and a missing tag leaves
 * its field null.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingInfoParser implements XmlParsable
{
    private String id;
    private String schedulingInstructions;

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        String tag;

        int type = parser.next();
        while(XmlUtils.shouldContinueReading(parser, type, endTag))
        {
            if(type == XmlPullParser.START_TAG)
            {
                tag = XmlUtils.getLocalName(parser);

                if(tag.equals("ID"))
                {
                    setId(parser.nextText());
                }
                else if(tag.equals("SchedulingInstructions"))
                {
                    setSchedulingInstructions(parser.nextText());
                }
            }

            type = parser.next();
        }
    }

    private void setId(String id)
    {
        this.id = id;
    }

    private void setSchedulingInstructions(String schedulingInstructions)
    {
        this.schedulingInstructions = schedulingInstructions;
    }
}
