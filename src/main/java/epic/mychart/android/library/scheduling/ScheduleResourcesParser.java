/*
 * Reads a scheduling resources XML element into one Department and one Provider. parseXml steps
 * through pull-parser events until XmlUtils reports the end tag. Each Department or Provider start
 * tag is handed to that object's own parseXml with the matching end tag, so that object consumes
 * the nested content. Both objects are created up front and are final, so the getters return
 * objects even when a tag is absent, and a repeated tag is parsed into the same instance again.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleResourcesParser implements XmlParsable
{
    private final Department department = new Department();
    private final Provider provider = new Provider();

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int type = parser.next();
        String tag;

        while(XmlUtils.shouldContinueReading(parser, type, endTag))
        {
            if(type == XmlPullParser.START_TAG)
            {
                tag = XmlUtils.getLocalName(parser);

                if(tag.equals("Department"))
                {
                    department.parseXml(parser, "Department");
                }
                else if(tag.equals("Provider"))
                {
                    provider.parseXml(parser, "Provider");
                }
            }

            type = parser.next();
        }
    }

    /**
     * @return The Department parsed from the Scheduling Resources.
     */
    public Department getDepartment() { return department; }

    /**
     * @return The Provider parsed from the Scheduling Resources.
     */
    public Provider getProvider() { return provider; }
}
