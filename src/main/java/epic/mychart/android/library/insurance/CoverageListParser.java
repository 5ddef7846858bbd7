/*
 * Parses the coverage-list reply. The Coverages element and its Coverage items are handed to
 * XmlUtils.readTypedList, with CoverageInfo as the item type.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of all insurance coverage information for the user
 */
public class CoverageListParser implements XmlParsable {
    /**
     * Stays null until a Coverages element is parsed; getCoverages then returns null.
     */
    private DataContainer<CoverageInfo> coverages;

    /**
     * Returns null, not an empty list, when the reply had no Coverages element; InsuranceActivity
     * replaces that null with an empty list.
     */
    public ArrayList<CoverageInfo> getCoverages() {
        return coverages == null ? null : coverages.getObjects();
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event;
        do {
            event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(xpp);

                // Only Coverages is acted on. Unlike the other parsers, no nextText is called, so
                // other tags are simply stepped over.
                if (tag.equals("Coverages")) {
                    coverages = XmlUtils.readTypedList(xpp, "Coverage", "Coverages",
                            CoverageInfo.class);
                }
            }
        } while (XmlUtils.shouldContinueReading(xpp, event, endTag));
    }
}
