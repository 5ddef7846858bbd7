/*
 * Drives the splash screen end to end against a local portal server: it publishes a directory of
 * two organizations, points the phone-book preference at it, then starts SplashActivity three
 * times. answerAgreement settles the agreement screen that a start launches and feeds its result
 * code back to the splash. next runs the main looper until the splash opens another screen. The
 * third start expects sign-in with no agreement step, so the test relies on acceptance being
 * remembered across activity instances.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startShowsTheAgreementOnceThenLoadsTheOrganizationsAndOpensSignInOnTheLinkedOne() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Both entries use the portal's own URL, so any request made for either organization
            // reaches the local server.
            portal.publish("orginfo.xml", "text/xml", "<ArrayOfWebServer>"
                    + "<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>" + portal.getUrl() + "north/</url></WebServer>"
                    + "<WebServer><OrgID>ORG2</OrgID><name>South Clinic</name><url>" + portal.getUrl() + "south/</url></WebServer>"
                    + "</ArrayOfWebServer>");
            // commit() writes synchronously, so the SplashActivity built right after already reads
            // the portal URL.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();

            // The first start shows the licence agreement; leaving it without accepting closes the app.
            ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
            // Back is used to decline. The splash then finishes, and next waits its full 100
            // rounds of 20 ms real sleep before returning null, which adds about two seconds to
            // the test.
            answerAgreement(first, false);
            assertTrue(first.get().isFinishing());
            assertNull(next(first));

            // The next start shows it again; the user accepts it.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("epichttp://open/orgid=ORG2"));
            // The deep link carries orgid=ORG2, the second entry, so the later check shows that
            // the link, not list order, chooses the selected organization.
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link).setup();
            answerAgreement(splash, true);

            Intent next = next(splash);
            assertNotNull("sign-in was not opened", next);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            ArrayList<WebServer> servers = next.getParcelableArrayListExtra("epic.mychart.android.library.prelogin.LoginActivity#servers");
            // The index defaults to -1, so a missing extra makes servers.get throw instead of
            // passing unnoticed.
            WebServer selected = servers.get(next.getIntExtra("epic.mychart.android.library.prelogin.LoginActivity#selectedIndex", -1));
            assertEquals("ORG2", selected.getOrgId());
            assertTrue(splash.get().isFinishing());
            // The first recorded request must be the directory fetch, so the organization list
            // comes from the phone-book URL before anything else is asked for.
            assertEquals("/orginfo.xml", portal.getRequests().get(0).path);

            // Once accepted, a start goes straight on to sign-in.
            assertEquals(LoginActivity.class.getName(), next(Robolectric.buildActivity(SplashActivity.class).setup()).getComponent().getClassName());
        }
    }

    /**
     * Takes the agreement intent the splash just started, runs EulaActivity with it, and taps
     * accept or presses back. It then hands the agreement's result code back to the splash with
     * null data, so the splash can only go by the code.
     */
    private static void answerAgreement(ActivityController<SplashActivity> splash, boolean accept) {
        Intent agreement = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), agreement.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, agreement).setup().get();
        if (accept) {
            eula.findViewById(R.id.EULA_Accept).performClick();
        } else {
            eula.onBackPressed();
        }
        shadowOf(splash.get()).receiveResult(agreement, shadowOf(eula).getResultCode(), null);
    }

    /**
     * Polls up to 100 times and returns null if nothing started. Each round sleeps 20 ms so
     * background loading can progress, runs main-looper tasks due within 100 ms of looper time,
     * then checks for a started activity.
     */
    private static Intent next(ActivityController<SplashActivity> splash) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        return next;
    }
}
