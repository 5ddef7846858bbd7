package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import epic.mychart.android.library.customobjects.MyChartManager;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startLoadsTheOrganizationsAndOpensSignInOnTheLinkedOne() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("orginfo.xml", "text/xml", "<ArrayOfWebServer>"
                    + "<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>" + portal.getUrl() + "north/</url></WebServer>"
                    + "<WebServer><OrgID>ORG2</OrgID><name>South Clinic</name><url>" + portal.getUrl() + "south/</url></WebServer>"
                    + "</ArrayOfWebServer>");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();

            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("epichttp://open/orgid=ORG2"));
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link).setup();

            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash.get()).getNextStartedActivity();
            }
            assertNotNull("sign-in was not opened", next);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            ArrayList<WebServer> servers = next.getParcelableArrayListExtra("epic.mychart.android.library.prelogin.LoginActivity#servers");
            WebServer selected = servers.get(next.getIntExtra("epic.mychart.android.library.prelogin.LoginActivity#selectedIndex", -1));
            assertEquals("ORG2", selected.getOrgId());
            assertTrue(splash.get().isFinishing());
            assertEquals("/orginfo.xml", portal.getRequests().get(0).path);
        }
    }
}
