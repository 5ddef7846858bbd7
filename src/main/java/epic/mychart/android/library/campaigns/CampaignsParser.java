/*
 * Collects CampaignCard objects from a get-campaigns response. While reading up to lastTag, each
 * Campaigns element found replaces the list with the CampaignCard items that
 * XmlUtils.readTypedList reads inside it.
 */
package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser which parses get campaigns response
 */
public class CampaignsParser implements XmlParsable {
    /**
     * Never null. It stays empty when the response has no Campaigns element.
     */
    private List<CampaignCard> campaigns;

    public CampaignsParser() {
        campaigns = new ArrayList<>();
    }

    public List<CampaignCard> getCampaigns() {
        return campaigns;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String lastTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtils.shouldContinueReading(xpp, eventType, lastTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(xpp);

                if (tag.equalsIgnoreCase("Campaigns")) {
                    // Cleared first, so a later Campaigns element replaces the list rather than
                    // adding to it.
                    campaigns.clear();

                    // Reads the CampaignCard children until the closing Campaigns tag.
                    DataContainer<CampaignCard> dataContainer = XmlUtils.readTypedList(xpp, "CampaignCard", "Campaigns", CampaignCard.class);
                    campaigns.addAll(dataContainer.getObjects());
                }
            }
            eventType = xpp.next();
        }
    }
}
