package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.LoginActivityTest;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsTheOrganizationsOwnActivitiesForThePatient() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            LoginActivityTest.publishSignIn(portal, LoginActivityTest.authenticateAnswer("Success"));
            portal.publish("rest_2014/customFeatures/Android/default", "text/xml", "<ArrayOfFeature>"
                    + "<Feature><Name>Parking Map</Name><Type>1</Type><ImageURL>parking.png</ImageURL><Uri>https://example.org/parking</Uri></Feature>"
                    + "<Feature><Name>Broken Link</Name><Type>1</Type><ImageURL>broken.png</ImageURL></Feature>"
                    + "</ArrayOfFeature>");
            Intent[] opened = new Intent[1];
            LoginActivityTest.signIn(portal, "pat", "secret", opened);
            assertNotNull("sign-in did not open the home screen", opened[0]);
            assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());

            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
            String shown = "";
            for (int i = 0; i < 100 && !shown.contains("Parking Map"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                shown = texts(home.get().getWindow().getDecorView());
            }
            assertTrue(shown, shown.contains("Parking Map"));
            // A web feature without an address can't be opened, so it is left out.
            assertTrue(shown, !shown.contains("Broken Link"));
            // The patient may not use messages, so there is no messages tile.
            assertTrue(shown, !shown.contains(home.get().getString(R.string.wp_messages_title)));
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void aProxyUserSwitchesToAnotherPatientFromTheBar() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            LoginActivityTest.publishSignIn(portal, LoginActivityTest.authenticateAnswer("Success")
                    .replace("<EnabledFeatures></EnabledFeatures>", "<EnabledFeatures><string>PROXYACCESS</string></EnabledFeatures>"));
            portal.publish("rest/patientAccesses", "text/xml", "<ArrayOfPatientAccess><PatientAccess><AccountID>WPR2</AccountID>"
                    + "<Name>Sam Doe</Name><EnabledFeatures></EnabledFeatures><DisabledFeatures></DisabledFeatures></PatientAccess></ArrayOfPatientAccess>");
            Intent[] opened = new Intent[1];
            LoginActivityTest.signIn(portal, "pat", "secret", opened);
            assertNotNull("sign-in did not open the home screen", opened[0]);

            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
            ViewPager pager = home.get().findViewById(R.id.wp_main_pager);
            for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            ViewGroup bar = home.get().findViewById(R.id.wp_main_bar);
            assertEquals(2, bar.getChildCount());
            String shown = texts(bar);
            assertTrue(shown, shown.startsWith(home.get().getString(R.string.wp_fragment_bar_me)));

            bar.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, Session.getLocalUserIndex());
            assertEquals("WPR2", Session.getCurrentPatientAccess().getAccountId());
            assertEquals(1, pager.getCurrentItem());
        }
    }

    @Test
    public void aBuiltInActivityThePatientMayUseShowsUnderTheOrganizationsName() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            LoginActivityTest.publishSignIn(portal, LoginActivityTest.authenticateAnswer("Success")
                    .replace("<EnabledFeatures></EnabledFeatures>", "<EnabledFeatures><string>INBOX</string></EnabledFeatures>"));
            portal.publish("rest_2014/customFeatures/Android/default", "text/xml", "<ArrayOfFeature>"
                    + "<Feature><Name>Inbox</Name><Type>2</Type><Activity>Messages</Activity></Feature></ArrayOfFeature>");
            Intent[] opened = new Intent[1];
            LoginActivityTest.signIn(portal, "pat", "secret", opened);
            assertNotNull("sign-in did not open the home screen", opened[0]);

            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
            String shown = "";
            for (int i = 0; i < 100 && !shown.contains("Inbox"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                shown = texts(home.get().getWindow().getDecorView());
            }
            assertTrue(shown, shown.contains("Inbox"));
            assertTrue(shown, !shown.contains(home.get().getString(R.string.wp_messages_title)));
        }
    }
}
