package epic.mychart.android.library.evisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EVisitWebViewActivityTest {

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eVisitOpensThePortalsEVisitPageSignedIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            String page = portal.getUrl() + "mychart/inside.asp?mode=evisit&token=T1";
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                    "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EVisitWebViewActivity.class);
            EVisitWebViewActivity activity = Robolectric.buildActivity(EVisitWebViewActivity.class, intent).setup().get();
            WebView[] web = new WebView[1];
            CorePortal.idleUntil(() -> (web[0] = findWebView(activity.getWindow().getDecorView())) != null
                    && shadowOf(web[0]).getLastLoadedUrl() != null);
            assertNotNull("no page loaded; requests: " + portal.getRequests(), web[0]);
            assertEquals(page, shadowOf(web[0]).getLastLoadedUrl());
            PortalServer.Request token = portal.getRequests().stream()
                    .filter(r -> r.path.endsWith("GetMyChartLoginToken")).findFirst().get();
            assertTrue(token.body, token.body.contains("<Mode>evisit</Mode>"));

        }
    }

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
            Intent checkIn = shadowOf(linked).getNextStartedActivity();
            assertEquals("77", checkIn.getStringExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey"));

            EVisitWebViewActivity staying = Robolectric.buildActivity(EVisitWebViewActivity.class).setup().get();
            staying.handleWorkflowUrl("https://portal.example.org/mychart/inside.asp?mode=evisit&step=2");
            assertTrue(!staying.isFinishing());
        }
    }
}
