/*
 * Runs CampaignService against published portal responses. The first test loads two campaign cards
 * and checks their parsed fields and buttons. The second sends a detail request, an audit and a
 * dismissal, then finds each request by its path and checks its body. Callbacks store their
 * results in one-element arrays, which the anonymous classes can write, and CorePortal.idleUntil
 * waits until those are filled.
 */
package epic.mychart.android.library.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignServiceTest {

    @Test
    public void campaignCardsAreLoadedWithTheirButtons() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest_2017/0/Campaigns/GetCampaigns", "text/xml", "<GetCampaignsResponse><Campaigns>"
                    + "<CampaignCard><CampaignID>C1</CampaignID><Title>Flu shots</Title><Text>Get one</Text>"
                    + "<Buttons><CampaignButton><Label>More</Label><InfoType>2</InfoType><ActionType>0</ActionType></CampaignButton>"
                    + "<CampaignButton><Label>Schedule</Label><InfoType>0</InfoType><ActionType>2</ActionType></CampaignButton></Buttons>"
                    + "<WasScheduled>true</WasScheduled></CampaignCard>"
                    + "<CampaignCard><CampaignID>C2</CampaignID><Title>Read this</Title>"
                    + "<Buttons><CampaignButton><Label>Open</Label><InfoType>0</InfoType><ActionType>1</ActionType>"
                    + "<DestinationUrl>https://example.org/c2</DestinationUrl></CampaignButton></Buttons></CampaignCard>"
                    + "</Campaigns></GetCampaignsResponse>");
            // The generic array needs an unchecked cast; its one slot is set by the success
            // callback and stays null until then.
            @SuppressWarnings("unchecked") final List<CampaignCard>[] loaded = new List[1];
            CampaignService.loadCampaigns(0, new CampaignService.CampaignsCallback() {
                @Override
                public void onLoadCampaignsCompleted(List<CampaignCard> campaigns) {
                    loaded[0] = campaigns;
                }

                @Override
                public void onLoadCampaignsFailed() {
                    throw new AssertionError("campaigns failed: " + portal.getRequests());
                }
            });
            CorePortal.idleUntil(() -> loaded[0] != null);
            assertNotNull("no campaigns; requests: " + portal.getRequests(), loaded[0]);
            assertEquals(2, loaded[0].size());
            // In the first card, More is taken as the info button and Schedule as the action
            // button, and WasScheduled true makes the card count as scheduled or requested.
            CampaignCard flu = loaded[0].get(0);
            assertEquals("C1", flu.getCampaignId());
            assertEquals("Flu shots", flu.getTitle());
            assertEquals("More", flu.getButtonWithInfo().getLabel());
            assertEquals("Schedule", flu.getButtonWithAction().getLabel());
            assertTrue(flu.isScheduledOrRequested());
            // The second card's one button, with ActionType 1 and a DestinationUrl, parses as a
            // hyperlink, and a freshly loaded card reports that link as unvisited.
            CampaignCard link = loaded[0].get(1);
            assertEquals(CampaignButton.ActionButtonType.HYPERLINK, link.getButtonWithAction().getActionButtonType());
            assertEquals("https://example.org/c2", link.getButtonWithAction().getDestinationUrl());
            assertFalse(link.wasHyperlinkVisited());
        }
    }

    @Test
    public void detailAuditAndDismissReachThePortalForTheCard() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest_2017/0/Campaigns/GetCampaignDetail", "text/xml",
                    "<GetCampaignDetailResponse><CampaignDetail>Why flu shots matter</CampaignDetail></GetCampaignDetailResponse>");
            portal.publish("rest_2017/0/Campaigns/AuditCampaigns", "text/xml", "<AuditCampaignsResponse/>");
            portal.publish("rest_2017/0/Campaigns/DismissCampaign", "text/xml", "<DismissCampaignResponse/>");
            final String[] detail = new String[1];
            CampaignService.getCampaignDetail("C1", new CampaignService.CampaignDetailCallback() {
                @Override
                public void onLoadCampaignDetailCompleted(String campaignDetail) {
                    detail[0] = campaignDetail;
                }

                @Override
                public void onLoadCampaignDetailFailed() {
                    // Writing a marker on failure ends the wait below and lets the equality check
                    // fail with a value instead of waiting on.
                    detail[0] = "failed";
                }
            });
            // Audit and dismiss take no callback, so their effect is seen only in the requests the
            // portal records.
            CampaignService.auditCampaign("C1", CampaignService.AuditAction.ACTIONLINKCLICK);
            CampaignService.dismissCampaign("C2");
            // The wait needs both the detail and a request count of at least 5, so the calls
            // without callbacks have had time to arrive too.
            CorePortal.idleUntil(() -> detail[0] != null && portal.getRequests().size() >= 5);
            assertEquals("Why flu shots matter", detail[0]);
            assertTrue(body(portal, "GetCampaignDetail").contains("<CampaignID>C1</CampaignID>"));
            // The test expects ACTIONLINKCLICK to be sent as CampaignAction 6, directly after the
            // card's ID.
            assertTrue(body(portal, "AuditCampaigns").contains("<CampaignID>C1</CampaignID><CampaignAction>6</CampaignAction>"));
            assertTrue(body(portal, "DismissCampaign").contains("<CampaignID>C2</CampaignID>"));
        }
    }

    /**
     * Returns the body of the first request whose path ends with the service name, and fails with
     * the full request list when there is none.
     */
    private static String body(PortalServer portal, String service) {
        return portal.getRequests().stream().filter(r -> r.path.endsWith(service)).findFirst()
                .orElseThrow(() -> new AssertionError(service + " not sent: " + portal.getRequests())).body;
    }
}
