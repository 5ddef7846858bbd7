/*
 * Exercises the appointment service's static rules and calls against a local portal server. The
 * rules covered are which action an upcoming visit offers and which cancel option it has. The
 * calls covered are wait-list updates and confirming a panel visit. Each test signs in first,
 * because the rules read the signed-in features, and the calls post to served paths and report
 * through callbacks.
 */
package epic.mychart.android.library.appointments.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppointmentServiceTest {

    /**
     * This is the feature bit sent in the 2016 features value; the second test shows that without
     * it no cancel action is offered.
     */
    private static final long PROVIDER_PHOTOS = 0x100;

    /**
     * Builds one future visit with CSN C1 and DAT D1, and splices in extra XML for flags, provider
     * or parts.
     */
    private static Appointment appointment(String extra) {
        return XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN><DAT>D1</DAT>"
                + "<Date>2099-03-05T10:30:00</Date><VisitType>Annual Physical</VisitType>" + extra
                + "</Appointment></Appointments>", "Appointment", Appointment.class).getObjects().get(0);
    }

    /** The action offered on an upcoming visit: direct cancel before a cancel request before a call, and surgeries only a call. */
    @Test
    public void appointmentActionPrefersDirectCancelThenRequestThenCall() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2016Features>" + PROVIDER_PHOTOS + "</Available2016Features>",
                    "APPTREVIEW", "APPTCANCEL", "APPTDIRCANCEL");
            // A provider phone number is what makes a call possible.
            String phone = "<Provider><Name>Dr. Smith</Name><Phone>555-0100</Phone></Provider>";

            // When both a direct cancel and a request are allowed, direct wins.
            assertEquals(AppointmentService.ContactMethod.DIRECT, AppointmentService.getAppointmentAction(
                    appointment("<CancelDirectAllowed>true</CancelDirectAllowed><CancelRequestAllowed>true</CancelRequestAllowed>" + phone)));
            assertEquals(AppointmentService.ContactMethod.REQUEST, AppointmentService.getAppointmentAction(
                    appointment("<CancelRequestAllowed>true</CancelRequestAllowed>" + phone)));
            assertEquals(AppointmentService.ContactMethod.CALL, AppointmentService.getAppointmentAction(appointment(phone)));
            // With no cancel flag and no phone, nothing is offered.
            assertEquals(AppointmentService.ContactMethod.NONE, AppointmentService.getAppointmentAction(appointment("")));
            // A surgery gets only a call, even when a direct cancel is allowed.
            assertEquals(AppointmentService.ContactMethod.CALL, AppointmentService.getAppointmentAction(
                    appointment("<IsSurgery>true</IsSurgery><CancelDirectAllowed>true</CancelDirectAllowed>" + phone)));
            assertEquals(AppointmentService.CancelOption.CANCEL, AppointmentService.getCancelOption(
                    appointment("<CancelRequestAllowed>true</CancelRequestAllowed>")));
            assertEquals(AppointmentService.CancelOption.NONE, AppointmentService.getCancelOption(appointment("")));
        }
    }

    /** Without provider photo support no cancel is offered, only a call when there is a number. */
    @Test
    public void withoutPhotoSupportOnlyACallIsOffered() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Same cancel features as above, but the feature bit is left out.
            CorePortal.signIn(portal, null, "", "APPTREVIEW", "APPTCANCEL", "APPTDIRCANCEL");
            assertEquals(AppointmentService.ContactMethod.CALL, AppointmentService.getAppointmentAction(
                    appointment("<CancelDirectAllowed>true</CancelDirectAllowed><Provider><Name>Dr. Smith</Name><Phone>555-0100</Phone></Provider>")));
            // With no phone, a direct-cancel visit offers nothing.
            assertEquals(AppointmentService.ContactMethod.NONE, AppointmentService.getAppointmentAction(
                    appointment("<CancelDirectAllowed>true</CancelDirectAllowed>")));
        }
    }

    /** Adding a visit to the wait list reports one outcome: added when the server says so, one failure when its answer is unreadable. */
    @Test
    public void waitListUpdateReportsExactlyOneOutcome() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "APPTREVIEW");
            // Each callback appends its own token, so a duplicate or missing report shows up in
            // the joined string.
            final StringBuilder outcomes = new StringBuilder();
            AppointmentService.WaitListCallback callback = new AppointmentService.WaitListCallback() {
                @Override
                public void onAdded() {
                    outcomes.append("added;");
                }

                @Override
                public void onAddFailure(ServiceResult result) {
                    outcomes.append("addFailed;");
                }

                @Override
                public void onRemoved() {
                    outcomes.append("removed;");
                }

                @Override
                public void onRemoveFailure(ServiceResult result) {
                    outcomes.append("removeFailed;");
                }
            };

            portal.publish("rest_2014/0/Visits/AddAppointmentToWaitList", "text/xml",
                    "<AddAppointmentToWaitListResponse><Success>true</Success></AddAppointmentToWaitListResponse>");
            // The ADD action is expected to call back through onAdded.
            AppointmentService.updateWaitList(appointment(""), AppointmentService.WaitListAction.ADD, callback);
            CorePortal.idle(30);
            assertEquals("added;", outcomes.toString());
            // The last recorded request is the one this update just posted.
            String body = portal.getRequests().get(portal.getRequests().size() - 1).body;
            // An add is sent as AddRemove 1 for the visit's CSN.
            assertTrue(body, body.contains("<CSN>C1</CSN>") && body.contains("<AddRemove>1</AddRemove>"));

            outcomes.setLength(0);
            // Removal posts to the same path as adding, so republishing it with truncated XML
            // makes the reply unreadable.
            portal.publish("rest_2014/0/Visits/AddAppointmentToWaitList", "text/xml", "<AddAppointmentToWaitListResponse><Success>");
            AppointmentService.updateWaitList(appointment(""), AppointmentService.WaitListAction.REMOVE, callback);
            CorePortal.idle(30);
            // The unreadable reply must produce exactly one removal failure, nothing more.
            assertEquals("removeFailed;", outcomes.toString());
        }
    }

    /** Confirming a panel visit posts its CSN and asks for its parts to be confirmed too; the server's success is reported. */
    @Test
    public void confirmingAPanelVisitPostsItsCsnAndReportsSuccess() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Sets a 2019 features value beside the review feature before confirming.
            CorePortal.signIn(portal, null, "<Available2019Features>128</Available2019Features>", "APPTREVIEW");
            portal.publish("rest_2019/0/confirmAppointment", "text/xml", "<ConfirmAppointmentResponse><Success>true</Success></ConfirmAppointmentResponse>");
            final StringBuilder outcome = new StringBuilder();
            // The visit has one part, P1, which makes it a panel.
            AppointmentService.confirmAppointment(appointment("<ComponentAppointments><Appointment><CSN>P1</CSN></Appointment></ComponentAppointments>"),
                    new AppointmentService.ConfirmationCallback() {
                        @Override
                        public void onConfirmed() {
                            outcome.append("confirmed;");
                        }

                        @Override
                        public void onFailure(ServiceResult result) {
                            outcome.append("failed;");
                        }
                    });
            CorePortal.idle(30);
            assertEquals(CorePortal.requests(portal), "confirmed;", outcome.toString());
            String body = portal.getRequests().get(portal.getRequests().size() - 1).body;
            // The body names the panel by its own Csn and DAT, and asks for related visits to be
            // confirmed too.
            assertTrue(body, body.contains("<Csn>C1</Csn>") && body.contains("<ShouldConfirmRelatedAppointments>true</ShouldConfirmRelatedAppointments>")
                    && body.contains("<Dat>D1</Dat>"));
        }
    }
}
