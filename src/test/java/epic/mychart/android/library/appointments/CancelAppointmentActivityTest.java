/*
 * Drives the cancel-appointment screen against a local portal server in three flows: a cancel
 * request with a comment, a direct cancel blocked by a required reason, and a direct cancel of a
 * panel visit with linked visits. Each flow signs in with the matching features, serves canned
 * replies, clicks the cancel button and inspects the request body sent and the result the activity
 * returns.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CancelAppointmentActivityTest {

    /**
     * Builds one visit far in the future with CSN C1 and DAT D1, and splices in extra XML so each
     * test chooses which cancel flags it carries.
     */
    private static Appointment appointment(String extra) {
        return XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN><DAT>D1</DAT>"
                + "<Date>2099-03-05T10:30:00</Date><VisitType>Annual Physical</VisitType>"
                + "<Provider><Name>Dr. Smith</Name></Provider>" + extra + "</Appointment></Appointments>",
                "Appointment", Appointment.class).getObjects().get(0);
    }

    /** A cancel request goes to the clinic with the patient's comment, and the list learns which visit it was. */
    @Test
    public void cancelRequestSendsTheCommentAndReportsTheVisit() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "APPTREVIEW", "APPTCANCEL");
            portal.publish("rest/0/cancelAppointmentRequest", "text/xml", "<boolean>true</boolean>");

            // The final false selects the request path rather than a direct cancel, which the
            // isDirCancel check later confirms.
            Intent intent = CancelAppointmentActivity.newIntent(RuntimeEnvironment.getApplication(),
                    appointment("<CancelRequestAllowed>true</CancelRequestAllowed>"), false);
            ActivityController<CancelAppointmentActivity> screen = Robolectric.buildActivity(CancelAppointmentActivity.class, intent).setup();
            // Idles so the screen can draw the visit's details before they are read.
            CorePortal.idle(10);
            String shown = CorePortal.texts(screen.get().getWindow().getDecorView());
            assertTrue(shown, shown.contains("Annual Physical") && shown.contains("Dr. Smith"));

            ((EditText) screen.get().findViewById(R.id.CancelAppt_MessageBody)).setText("Feeling better");
            screen.get().findViewById(R.id.CancelAppt_CancelButton).performClick();
            CorePortal.idle(30);

            // Looks up the recorded request by its path; it is null if the screen never sent it.
            PortalServer.Request sent = CorePortal.request(portal, "/rest/0/cancelAppointmentRequest");
            assertTrue(CorePortal.requests(portal), sent != null);
            // The visit is identified by its DAT, D1, and the typed comment is carried in its own
            // element.
            assertTrue(sent.body, sent.body.contains("<Dat>D1</Dat>") && sent.body.contains("<Comment>Feeling better</Comment>"));
            assertTrue(sent.body, sent.body.contains("<CancellationSubject>"));
            // After success the activity sets result code 101 and finishes, handing back which
            // visits were cancelled.
            assertEquals(101, shadowOf(screen.get()).getResultCode());
            Intent result = shadowOf(screen.get()).getResultIntent();
            assertEquals(new ArrayList<>(java.util.Collections.singletonList("D1")), result.getStringArrayListExtra("extras_canceled_appts"));
            // The default of true makes this check fail if the extra is missing, so it proves the
            // result says not direct.
            assertFalse(result.getBooleanExtra("isDirCancel", true));
            assertTrue(screen.get().isFinishing());
        }
    }

    /** A direct cancel loads the clinic's rules first; a required reason must be picked before anything is sent. */
    @Test
    public void directCancelNeedsTheRequiredReasonBeforeSending() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "APPTREVIEW", "APPTDIRCANCEL");
            // For a direct cancel the screen first fetches the clinic's rules for D1: comments
            // allowed, a reason required, one reason offered and no linked visits.
            portal.publish("rest/0/linkedAppointments/D1", "text/xml", "<LinkedAppointments><AllowComments>true</AllowComments>"
                    + "<CancelReasonRequired>true</CancelReasonRequired><CancelReasons>"
                    + "<WPObject><ObjectID>R1</ObjectID><Name>Schedule conflict</Name></WPObject>"
                    + "</CancelReasons><Appointments></Appointments></LinkedAppointments>");
            portal.publish("rest/0/cancelAppointment", "text/xml", "<boolean>true</boolean>");

            Intent intent = CancelAppointmentActivity.newIntent(RuntimeEnvironment.getApplication(),
                    appointment("<CancelDirectAllowed>true</CancelDirectAllowed>"), true);
            ActivityController<CancelAppointmentActivity> screen = Robolectric.buildActivity(CancelAppointmentActivity.class, intent).setup();
            CorePortal.idle(30);
            assertTrue(CorePortal.requests(portal), CorePortal.request(portal, "/rest/0/linkedAppointments/D1") != null);
            // Because a reason is required, the reason section is visible.
            assertEquals(android.view.View.VISIBLE, screen.get().findViewById(R.id.wp_reason_root).getVisibility());

            // The button is clicked without picking a reason.
            screen.get().findViewById(R.id.CancelAppt_CancelButton).performClick();
            CorePortal.idle(20);
            // No cancel request may reach the server, and the screen stays open.
            assertEquals(CorePortal.requests(portal), null, CorePortal.request(portal, "/rest/0/cancelAppointment"));
            assertFalse(screen.get().isFinishing());
        }
    }

    /** Directly cancelling a panel visit cancels each of its parts and every linked visit once, and reports them all. */
    @Test
    public void directCancelOfAPanelCancelsEachPartAndLinkedVisitOnce() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "APPTREVIEW", "APPTDIRCANCEL");
            // The linked list holds DB, which is also a part of the panel, and DC, which is not.
            portal.publish("rest/0/linkedAppointments/DP", "text/xml", "<LinkedAppointments><AllowComments>false</AllowComments>"
                    + "<CancelReasonRequired>false</CancelReasonRequired><Appointments>"
                    + "<Appointment><CSN>CB</CSN><DAT>DB</DAT><VisitType>Lab</VisitType></Appointment>"
                    + "<Appointment><CSN>CC</CSN><DAT>DC</DAT><VisitType>X-ray</VisitType></Appointment>"
                    + "</Appointments></LinkedAppointments>");
            portal.publish("rest/0/cancelAppointment", "text/xml", "<boolean>true</boolean>");
            // The panel DP has parts DA and DB, so DB arrives both as a part and as a linked
            // visit.
            Appointment panel = XmlUtils.parseListFromString("<Appointments><Appointment><CSN>CP</CSN><DAT>DP</DAT>"
                    + "<Date>2099-03-05T10:30:00</Date><CancelDirectAllowed>true</CancelDirectAllowed><ComponentAppointments>"
                    + "<Appointment><CSN>CA</CSN><DAT>DA</DAT><VisitType>Physical</VisitType></Appointment>"
                    + "<Appointment><CSN>CB</CSN><DAT>DB</DAT><VisitType>Lab</VisitType></Appointment>"
                    + "</ComponentAppointments></Appointment></Appointments>", "Appointment", Appointment.class).getObjects().get(0);

            Intent intent = CancelAppointmentActivity.newIntent(RuntimeEnvironment.getApplication(), panel, true);
            ActivityController<CancelAppointmentActivity> screen = Robolectric.buildActivity(CancelAppointmentActivity.class, intent).setup();
            CorePortal.idle(30);
            screen.get().findViewById(R.id.CancelAppt_CancelButton).performClick();
            CorePortal.idle(30);

            PortalServer.Request sent = CorePortal.request(portal, "/rest/0/cancelAppointment");
            assertTrue(CorePortal.requests(portal), sent != null);
            // DB must appear exactly once: its first and last positions in the body match.
            assertTrue(sent.body, sent.body.contains("<Dat>DA</Dat>") && sent.body.contains("<Dat>DC</Dat>")
                    && sent.body.indexOf("<Dat>DB</Dat>") == sent.body.lastIndexOf("<Dat>DB</Dat>") && sent.body.contains("<Dat>DB</Dat>"));
            // Only the parts and linked visits are sent, each as a separate message, never the
            // panel's own DP.
            assertTrue(sent.body, sent.body.contains("<SeparateMessages>true</SeparateMessages>") && !sent.body.contains("<Dat>DP</Dat>"));
            // The reported order is the panel's parts first, DA then DB, and then DC, the linked
            // visit not already listed.
            assertEquals(java.util.Arrays.asList("DA", "DB", "DC"),
                    shadowOf(screen.get()).getResultIntent().getStringArrayListExtra("extras_canceled_appts"));
            // The default of false here makes the check fail unless the result marks a direct
            // cancel.
            assertTrue(shadowOf(screen.get()).getResultIntent().getBooleanExtra("isDirCancel", false));
        }
    }
}
