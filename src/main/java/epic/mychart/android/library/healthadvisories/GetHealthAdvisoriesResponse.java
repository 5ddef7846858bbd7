/*
 * Reads the advisory list out of the response XML. It steps through parser events until the end
 * tag, and at a HealthAdvisories element, matched in any letter case, it fills the list with the
 * HealthAdvisory items read from it.
 */
package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The response of the 2017 health advisory service, which wraps the list of advisories.
 */
public class GetHealthAdvisoriesResponse implements XmlParsable {

    private final List<HealthAdvisory> advisories = new ArrayList<>();

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG
                    && "healthadvisories".equals(TextHelper.toLowerCase(XmlUtils.getLocalName(parser)))) {
                // Clearing first means a second HealthAdvisories element replaces the list rather
                // than extending it.
                advisories.clear();
                advisories.addAll(XmlUtils.readTypedList(parser, "HealthAdvisory", "HealthAdvisories", HealthAdvisory.class).getObjects());
            }
            eventType = parser.next();
        }
    }

    public List<HealthAdvisory> getAdvisories() {
        return advisories;
    }
}
