/*
 * Checks that opening the telehealth waiting room for an appointment sends an initialize request
 * to a local fake portal and, once the reply allows joining, launches the video visit screen and
 * finishes itself. The test signs in, publishes canned XML replies for the initialize and
 * connection-status endpoints, and builds the activity from its own intent factory. It then polls
 * until a started activity appears. Finally it checks that the appointment's Dat value reached the
 * request body, and that a further idle period starts no second video screen.
 */
package epic.mychart.android.library.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TelehealthWaitingRoomActivityTest {

    @Test
    public void startingAVideoVisitInitializesItAndOpensTheVideoScreen() throws Exception {
        // Try-with-resources closes the portal server even when an assertion fails partway.
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest_2013/0/Telemedicine/Initialize", "text/xml", "<InitializeResponse><Status>1</Status>"
                    + "<VideoVisitKey>VV-7</VideoVisitKey><CanJoinVideoVisit>true</CanJoinVideoVisit></InitializeResponse>");
            // The connection-status endpoint gets an empty reply so that any call made during the
            // handoff to video finds a response.
            portal.publish("rest_2013/0/Telemedicine/SetConnectionStatus", "text/xml", "<SetConnectionStatusResponse/>");
            // The appointment is parsed from XML so its Dat field holds the value that the
            // initialize request body is checked for below.
            Appointment appointment = XmlUtils.parseObject("<Appointment><Dat>64123</Dat></Appointment>", "Appointment", Appointment.class);
            TelehealthWaitingRoomActivity activity = Robolectric.buildActivity(TelehealthWaitingRoomActivity.class,
                    TelehealthWaitingRoomActivity.createIntent(RuntimeEnvironment.getApplication(), appointment)).setup().get();

            // A one-element array lets the lambda store the intent it peeks, because locals
            // captured by a lambda must be effectively final.
            Intent[] next = new Intent[1];
            // Peeking leaves the intent queued, so the getNextStartedActivity call after the idle
            // below removes this first launch before checking for another.
            CorePortal.idleUntil(() -> (next[0] = shadowOf(activity).peekNextStartedActivity()) != null);
            assertNotNull("the video screen was not opened; requests: " + portal.getRequests(), next[0]);
            assertEquals(VidyoVisitActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // If no initialize request was recorded, findFirst().get() throws
            // NoSuchElementException and the test fails.
            PortalServer.Request init = portal.getRequests().stream()
                    .filter(r -> r.path.endsWith("Telemedicine/Initialize")).findFirst().get();
            assertTrue(init.body, init.body.contains("<Dat>64123</Dat>"));
            // the wait room page fails to load here while the video details are fetched: the visit opens once
            CorePortal.idle(50);
            // Removes the first launch, so the following call can only see a second one.
            shadowOf(activity).getNextStartedActivity();
            assertNull("the visit was opened twice; requests: " + CorePortal.requests(portal), shadowOf(activity).getNextStartedActivity());
        }
    }
}
