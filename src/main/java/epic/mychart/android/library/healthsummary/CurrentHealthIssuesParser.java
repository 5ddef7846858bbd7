/*
 * Reads a current-health-issues XML response with a pull parser, advancing event by event until
 * XmlUtils reports the parent element has ended. Each currenthealthissues start tag has its
 * CurrentHealthIssue children read into HealthIssue objects, and getHealthIssues returns the
 * collected list.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CurrentHealthIssuesParser implements XmlParsable {

    private ArrayList<HealthIssue> healthIssues = new ArrayList<>();

    @Override
    public void parseXml(XmlPullParser xmlPullParser, String parentName) throws XmlPullParserException, IOException {
        int eventType = xmlPullParser.next();
        while (XmlUtils.shouldContinueReading(xmlPullParser, eventType, parentName)) {
            // Find the result and set it
            if (eventType == XmlPullParser.START_TAG) {
                if (XmlUtils.getLocalName(xmlPullParser).equalsIgnoreCase("currenthealthissues")) {
                    // The tag name match ignores case, and clearing first means a second such
                    // element replaces the earlier entries instead of appending to them.
                    healthIssues.clear();
                    healthIssues.addAll(XmlUtils.readTypedList(xmlPullParser, "CurrentHealthIssue", "CurrentHealthIssues", HealthIssue.class).getObjects());
                }
            }
            eventType = xmlPullParser.next();
        }
    }

    /**
     * Returns the same list instance this parser fills, so it should be read only after parseXml
     * has finished.
     */
    public ArrayList<HealthIssue> getHealthIssues() {
        return healthIssues;
    }
}
