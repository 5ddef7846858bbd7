/*
 * Follows an idle sign-out to the sign-in screen and checks that the organization the user had
 * chosen is preselected. The phone book of organizations is published on the local portal, its URL
 * is stored in the default preferences, and the chosen org is saved. The test then steps, in
 * order, through the logout screen, the splash screen it starts, and the sign-in intent that
 * splash starts.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

/** Beside LogoutActivityTest, in a class (and so a JVM) of its own: the app keeps its first preferences in statics. */
@RunWith(RobolectricTestRunner.class)
public class IdleSignOutTest {

    @Test
    public void anIdleSignOutOpensTheSignInOfTheOrganizationAsLogOutDoes() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("orginfo.xml", "text/xml", "<ArrayOfWebServer><WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>"
                    + portal.getUrl() + "rest</url></WebServer></ArrayOfWebServer>");
            // commit writes synchronously, so the phone book URL is in place before the logout
            // screen runs.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();
            // The user picked North Clinic in the organization list (PreferredProvidersActivity keeps it so).
            AppPreferences.setString("PrefOrgId", "ORG1");

            ActivityController<LogoutActivity> logout = Robolectric.buildActivity(LogoutActivity.class,
                    LogoutActivity.createIntent(RuntimeEnvironment.getApplication(), true, false)).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(logout.get()).getNextStartedActivity();
            logout.destroy();
            // The started intent is resolved through the package manager, so the check holds
            // whether it names the splash class directly or reaches it through an intent filter.
            assertEquals(SplashActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0).activityInfo.name);

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
            // Waiting until splash finishes gives it time to load the phone book and start the
            // sign-in screen.
            CorePortal.idleUntil(splash::isFinishing);
            Intent signIn = shadowOf(splash).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
            ArrayList<WebServer> servers = signIn.getParcelableArrayListExtra("epic.mychart.android.library.prelogin.LoginActivity#servers");
            // The selected index picks ORG1 from the servers list; a missing extra gives -1 and
            // the lookup fails.
            assertEquals("ORG1", servers.get(signIn.getIntExtra("epic.mychart.android.library.prelogin.LoginActivity#selectedIndex", -1)).getOrgId());
        }
    }
}
