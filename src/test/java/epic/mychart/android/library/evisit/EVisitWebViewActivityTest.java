/*
 * Checks how the e-visit web screen reacts to workflow URLs. A finished status shows the submitted
 * toast and finishes the screen. An echeckin link finishes it and starts check-in with the link's
 * csn. Any other e-visit step keeps the screen open. Each case gets a new activity, since the
 * first two finish theirs.
 */
package epic.mychart.android.library.evisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EVisitWebViewActivityTest {

    @Test
    public void aFinishedEVisitSaysSoAndLeavesWhileACheckInLinkOpensCheckIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            EVisitWebViewActivity submitted = Robolectric.buildActivity(EVisitWebViewActivity.class).setup().get();
            submitted.handleWorkflowUrl("https://portal.example.org/mychart/inside.asp?mode=evisit&status=finished");
            assertTrue(submitted.isFinishing());
            assertEquals(submitted.getString(epic.mychart.android.library.R.string.wp_evisit_submitted),
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

            EVisitWebViewActivity linked = Robolectric.buildActivity(EVisitWebViewActivity.class).setup().get();
            linked.handleWorkflowUrl("https://portal.example.org/mychart/inside.asp?mode=echeckin&csn=77");
            assertTrue(linked.isFinishing());
            // The csn value from the link, 77, travels as the check-in screen's appointment extra.
            Intent checkIn = shadowOf(linked).getNextStartedActivity();
            assertEquals("77", checkIn.getStringExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey"));

            EVisitWebViewActivity staying = Robolectric.buildActivity(EVisitWebViewActivity.class).setup().get();
            // A plain e-visit step without a status is not an ending, so the screen must stay
            // open.
            staying.handleWorkflowUrl("https://portal.example.org/mychart/inside.asp?mode=evisit&step=2");
            assertTrue(!staying.isFinishing());
        }
    }
}
