package epic.mychart.android.library.community;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the organizations of a GetOrganizationsWithAccessToFeature response; each OrganizationInfo
 * element in the response becomes one {@link OrganizationInfo}.
 */
public class OrganizationsXmlParser implements XmlParsable
{
    /**
     * parseXml appends to this list, so parsing twice adds to the earlier results rather than
     * replacing them.
     */
    private final List<OrganizationInfo> organizations = new ArrayList<>();

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // Starts with next(), so the tag the parser is currently on is skipped. Reading stops at
        // endTag.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG && XmlUtils.getLocalName(parser).equalsIgnoreCase("OrganizationInfo"))
            {
                OrganizationInfo organization = new OrganizationInfo();
                // The organization consumes events through its own end tag before this loop calls
                // next() again.
                organization.parseXml(parser, "OrganizationInfo");
                organizations.add(organization);
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The organizations read from the response, in the order they came
     */
    public List<OrganizationInfo> getOrganizations()
    {
        // Returns the live list, not a copy.
        return organizations;
    }
}
