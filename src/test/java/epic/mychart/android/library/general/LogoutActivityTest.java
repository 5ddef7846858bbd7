/*
 * Checks that a logout started for switching organisations clears the signed-in user and the idle
 * timer, finishes the logout screen and opens the organisation list in a fresh task. The test
 * signs in against a local PortalServer and starts the idle timer. It then drives LogoutActivity
 * through Robolectric and drains the main looper before asserting.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.prelogin.WebServerListActivity;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

    @Test
    public void signingOutToSwitchOrganizationsForgetsTheUserAndOpensTheOrganizationList() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            IdleTimerManager.startTimer();
            assertEquals("Pat Doe", Session.getUser().getName());

            LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class,
                    LogoutActivity.createIntent(RuntimeEnvironment.getApplication(), false, true)).setup().get();
            // Running the queued main-looper work lets anything the logout posts finish before the
            // assertions; without it the user could still appear signed in.
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(Session.getUser());
            assertFalse(IdleTimerManager.isIdleTimerActive());
            assertTrue(logout.isFinishing());
            Intent next = shadowOf(logout).getNextStartedActivity();
            assertEquals(WebServerListActivity.class.getName(), next.getComponent().getClassName());
            // The clear-task bit must be set in the flags, so the new list starts a fresh task
            // instead of sitting on top of the signed-out screens.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
    }
}
