/*
 * Exercises the idle timeout: listeners registered through WPAPIIdleTimer, the timer in
 * IdleTimerManager driven by the main looper's clock, and the hand-off to LogoutActivity. The
 * first test signs in and advances simulated time around the portal's one-minute limit. It shows
 * that a reset restarts the countdown, that expiry notifies listeners in order and opens the
 * logout screen, and that pausing the screen stops the timer. The second test shows that a timeout
 * missed while no listener was set is delivered once, when a listener is set and asks for it.
 */
package epic.mychart.android.library.idletimer;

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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class IdleTimerManagerTest {

    /**
     * Advances the Robolectric main looper's clock by the given seconds, running any timer
     * callbacks that fall due in that span.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aSignedInUserLeftIdleIsSignedOutAndActivityPutsTheTimeoutOff() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            ActivityController<PreferencesFragmentActivity> screen = Robolectric.buildActivity(PreferencesFragmentActivity.class).setup();
            final List<String> events = new ArrayList<>();
            WPAPIIdleTimer.IWPOnIdleTimeoutListener watcher = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
                @Override
                public void onIdleTimeout() {
                    events.add("timeout");
                }

                @Override
                public void onIdleTimeoutComplete() {
                    events.add("complete");
                }
            };
            assertTrue(WPAPIIdleTimer.addTimeoutListener(watcher));
            // Adding the same listener again returns false, so it is registered once and each
            // expiry yields a single pair of events.
            assertFalse(WPAPIIdleTimer.addTimeoutListener(watcher));

            // The portal's idle timeout for the user is one minute.
            WPAPIIdleTimer.startTimer();
            assertTrue(IdleTimerManager.isIdleTimerActive());
            idleFor(40);
            // The reset comes at 40 s; after another 40 s, 80 s have passed in all but only 40 s
            // since the reset, which is under the 60 s limit, so nothing fires.
            WPAPIIdleTimer.resetTimer();
            idleFor(40);
            assertTrue(events.isEmpty());
            assertFalse(IdleTimerManager.isExpired());
            assertNull(shadowOf(screen.get()).getNextStartedActivity());

            // 40 + 25 = 65 s since the reset passes the 60 s limit, so the timeout fires here.
            idleFor(25);
            assertEquals("[timeout, complete]", events.toString());
            assertTrue(IdleTimerManager.isExpired());
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
            // The extra tells LogoutActivity that this logout comes from the idle timeout.
            assertTrue(next.getBooleanExtra("LOGOUTACTIVITY_USE_IDLE", false));

            // Leaving the screen stops the countdown.
            WPAPIIdleTimer.startTimer();
            // Pausing the screen right after a restart turns the timer off.
            screen.pause();
            assertFalse(IdleTimerManager.isIdleTimerActive());
            // 120 s is twice the limit, yet the count stays at the two events from the earlier
            // timeout.
            idleFor(120);
            assertEquals(2, events.size());
        }
    }

    @Test
    public void aTimeoutWithNoScreenInFrontFiresWhenTheNextScreenAsks() {
        final List<String> fired = new ArrayList<>();
        WPAPIIdleTimer.IWPOnIdleTimeoutListener screen = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
            @Override
            public void onIdleTimeout() {
                fired.add("screen");
            }

            @Override
            public void onIdleTimeoutComplete() {
            }
        };
        // Clearing the listener means the coming timeout has nobody to notify when it fires.
        IdleTimerManager.clearIdleListener();
        // A limit of 1000 ms is passed by the 2 s of idling below, with no listener set.
        IdleTimerManager.setTimeoutMillis(1000);
        IdleTimerManager.startTimer();
        idleFor(2);
        // Stopping after expiry still leaves the timed-out state for fireIfTimedOut to report
        // later.
        IdleTimerManager.stopTimer();
        assertTrue(fired.isEmpty());

        IdleTimerManager.setIdleListener(screen);
        // The first call returns true and notifies the new listener; the second returns false with
        // no new event, so the pending timeout is used up.
        assertTrue(IdleTimerManager.fireIfTimedOut());
        assertEquals(1, fired.size());
        assertFalse(IdleTimerManager.fireIfTimedOut());
        assertEquals(1, fired.size());
    }
}
