/*
 * Checks the to-do component's access gate and its reminder-time upload against a local
 * PortalServer. The first test walks getToDoAccess through each refusal in turn, signing in with
 * different feature XML and permission names. The second test schedules a reminder and pumps the
 * main looper until the matching request shows up in the server's log. It then inspects that
 * request's body and method.
 */
package com.brivitra.patientengagement.todo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ToDoComponentAPITest {

    /**
     * 0x4000 is 16384, the same value the reminder settings test writes literally into
     * Available2017Features.
     */
    private static final long TODO_2017 = 0x4000L;

    @Test
    public void accessNeedsASignedInPatientAToDoPermissionAndAServerWithToDo() throws Exception {
        ToDoComponentAPI api = new ToDoComponentAPI();
        // A null patient context is refused before anything else is looked at.
        assertEquals(ComponentAccessResult.NOT_AUTHENTICATED, api.getToDoAccess(null));
        try (PortalServer portal = PortalServer.start()) {
            // The feature flag is present but the permission name is not one the component
            // accepts, so the answer is the security refusal rather than the server one.
            PatientContext none = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>" + TODO_2017 + "</Available2017Features>", "MESSAGING");
            assertEquals(ComponentAccessResult.MISSING_SECURITY, api.getToDoAccess(none));
            // An accepted permission without the feature flag yields the server-update refusal, so
            // access needs both conditions to hold.
            PatientContext oldServer = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled>", "HEALTHREMINDERS");
            assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.getToDoAccess(oldServer));
            PatientContext allowed = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>" + TODO_2017 + "</Available2017Features>", "UPCOMING_ORDERS");
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.getToDoAccess(allowed));
        }
    }

    @Test
    public void aReminderTimeIsSavedForTheTaskInstant() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String path = "rest_2017/0/puttaskremindertime";
            // The endpoint is published before scheduling so that the request gets a success
            // reply.
            portal.publish(path, "application/json", "{\"Success\":true}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>" + TODO_2017 + "</Available2017Features>", "ASSIGNEDTASKS");

            new ToDoComponentAPI().scheduleToDoReminder(patient, RuntimeEnvironment.getApplication(), "T1", "65000", 7, 45);

            PortalServer.Request sent = null;
            // The send completes asynchronously. Each of up to 100 rounds sleeps 20 ms of real
            // time and advances the main looper by 100 ms, so the test waits about two seconds
            // before the assertion fails.
            for (int i = 0; i < 100 && sent == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                List<PortalServer.Request> requests = portal.getRequests();
                for (PortalServer.Request request : requests) {
                    // The inner loop keeps scanning after a match, so if the path was logged more
                    // than once the last request wins.
                    if (request.path.equals("/" + path)) {
                        sent = request;
                    }
                }
            }
            assertTrue("no reminder time sent", sent != null);
            // The task ID and instant go out as JSON strings, while hour and minute go out as bare
            // numbers, here 7 and 45.
            assertTrue(sent.body, sent.body.contains("\"TaskID\":\"T1\"") && sent.body.contains("\"TaskInstant\":\"65000\"")
                    && sent.body.contains("\"HourOfDay\":7") && sent.body.contains("\"MinuteOfHour\":45"));
            assertEquals("POST", sent.method);
        }
    }
}
