/*
 * Reads the allergies feed and collects each Allergy element inside its allergies tag into one
 * list, which getAllergies returns.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An XmlParsable class used to help parse a list of Allergies
 */

public class AllergyListParser implements XmlParsable {
    // This feed 'Allergies' contains a list of allergies
    private ArrayList<Allergy> allergies;

    public AllergyListParser() {
        allergies = new ArrayList<>();
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        String tag;
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                tag = XmlUtils.getLocalName(parser);
                if (tag.equalsIgnoreCase("allergies")) {
                    // Cleared before each allergies tag is read, so if the tag appears more than
                    // once only the last one's items remain.
                    allergies.clear();
                    // Read the typed list of allergies
                    allergies.addAll(XmlUtils.readTypedList(parser, "Allergy", "Allergies", Allergy.class).getObjects());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Returns the parser's own list, so a later parse changes what callers already hold.
     */
    public ArrayList<Allergy> getAllergies() {
        return allergies;
    }
}
