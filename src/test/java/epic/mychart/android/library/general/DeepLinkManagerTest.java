/*
 * Checks how DeepLinkManager.launchUrl handles two kinds of link against a local PortalServer. An
 * FDI link starts FDILauncherActivity, which asks the portal for the linked FDI, opens the
 * returned page in TitledWebViewActivity, and closes once the user comes back. A to-do link with
 * tab=changes opens ComponentActivity on recent changes. Each test signs in, publishes the
 * responses it needs, takes the intent that launchUrl started from the application's shadow, and
 * builds that activity itself, because Robolectric records started activities rather than
 * launching them.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {

    @Test
    public void anFdiLinkOpensTheLauncherWhichAsksForTheLinkedFdi() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // launchUrl must report LaunchSuccess, and the webid value FDI1 is what the launcher
            // should then ask the portal for.
            assertEquals(DeepLinkManager.LaunchResult.LaunchSuccess,
                    DeepLinkManager.launchUrl(RuntimeEnvironment.getApplication(), "epichttp://FDILinkActivity?webid=FDI1", null));
            // The started intent is taken from the application's shadow, and its component must be
            // the launcher activity.
            Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(FDILauncherActivity.class.getName(), launcher.getComponent().getClassName());

            Robolectric.buildActivity(FDILauncherActivity.class, launcher).setup();
            // The launcher sends its request asynchronously, so the test polls until the
            // GetExtensibleLink request is recorded.
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/Extensibility/GetExtensibleLink") != null);
            PortalServer.Request request = CorePortal.request(portal, "/Extensibility/GetExtensibleLink");
            // The body must carry the link's webid as its fdiID element. The failure message lists
            // every request the portal saw.
            assertTrue(CorePortal.requests(portal), request != null && request.body.contains("<fdiID>FDI1</fdiID>"));
        }
    }

    @Test
    public void theFdiLauncherClosesWhenTheUserComesBackFromTheLinkedPage() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The published answer points at a page on the same local portal, gives the LaunchMode
            // value shown, and lists the local host among its allowed domains. The test expects
            // the launcher to open this page in TitledWebViewActivity.
            portal.publish("rest_2016/0/Extensibility/GetExtensibleLink", "text/xml", "<GetExtensibleLinkResponse><Url>" + portal.getUrl()
                    + "fdi</Url><LaunchMode>1</LaunchMode><whitelistedDomains><string>127.0.0.1</string></whitelistedDomains></GetExtensibleLinkResponse>");
            DeepLinkManager.launchUrl(RuntimeEnvironment.getApplication(), "epichttp://FDILinkActivity?webid=FDI1", null);
            Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

            ActivityController<FDILauncherActivity> controller = Robolectric.buildActivity(FDILauncherActivity.class, launcher).setup();
            // Polls until the launcher has started something other than itself. Peeking leaves
            // that entry in place for the get that follows.
            CorePortal.idleUntil(() -> !FDILauncherActivity.class.getName().equals(
                    shadowOf(controller.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
            assertEquals(TitledWebViewActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // Pausing, stopping and bringing the launcher back to the front stands for the user
            // returning from the linked page, after which the launcher must be finishing.
            controller.pause().stop().restart().start().resume();
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void aToDoChangesLinkOpensToDoOnItsChanges() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Sign-in turns on the to-do feature for the account. The list and changes endpoints
            // both return empty results, so there are no tasks to show.
            CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS");
            portal.publish("rest_2017/0/gettodos", "application/json", "{\"Tasks\":[]}");
            portal.publish("rest_2017/0/gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            // The tab=changes query is what should select the recent-changes view.
            DeepLinkManager.launchUrl(RuntimeEnvironment.getApplication(), "epichttp://todo?tab=changes", null);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

            View screen = Robolectric.buildActivity(ComponentActivity.class, open).setup().get().getWindow().getDecorView();
            // Waits until the heading is on screen. The assertion then uses the collected screen
            // texts as its failure message.
            CorePortal.idleUntilShown(screen, "Recent changes to your to-do list");
            assertTrue(CorePortal.texts(screen), CorePortal.texts(screen).contains("Recent changes to your to-do list"));
        }
    }
}
