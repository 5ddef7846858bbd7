package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {

    @Test
    public void anFdiLinkOpensTheLauncherWhichAsksForTheLinkedFdi() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            assertEquals(DeepLinkManager.LaunchResult.LaunchSuccess,
                    DeepLinkManager.launchUrl(RuntimeEnvironment.getApplication(), "epichttp://FDILinkActivity?webid=FDI1", null));
            Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(FDILauncherActivity.class.getName(), launcher.getComponent().getClassName());

            Robolectric.buildActivity(FDILauncherActivity.class, launcher).setup();
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/Extensibility/GetExtensibleLink") != null);
            PortalServer.Request request = CorePortal.request(portal, "/Extensibility/GetExtensibleLink");
            assertTrue(CorePortal.requests(portal), request != null && request.body.contains("<fdiID>FDI1</fdiID>"));
        }
    }
}
