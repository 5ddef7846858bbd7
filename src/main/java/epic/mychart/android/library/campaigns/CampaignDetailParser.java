/*
 * Reads a campaign-detail response with an XmlPullParser, keeping the text of a campaigndetail
 * element for as long as XmlUtils.shouldContinueReading allows reading to continue.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser which parses get campaign detail response
 */
public class CampaignDetailParser implements XmlParsable {
    /**
     * Stays an empty string when no campaigndetail element appears.
     */
    private String campaignDetail = "";

    @Override
    public void parseXml(XmlPullParser xpp, String lastTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtils.shouldContinueReading(xpp, eventType, lastTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(xpp);

                // The tag is matched case-insensitively. If the element appears more than once,
                // the last one wins.
                if (tag.equalsIgnoreCase("campaigndetail")) {
                    campaignDetail = xpp.nextText();
                }
            }
            eventType = xpp.next();
        }
    }

    public String getCampaignDetail() {
        return campaignDetail;
    }
}
