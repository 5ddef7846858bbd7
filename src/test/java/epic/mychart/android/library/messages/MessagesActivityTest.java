/*
 * Runs the messages screen against a local portal server in three flows: the inbox list, a message
 * opened by ID, and deleting an opened message. Each test signs in with the inbox and
 * medical-advice features, publishes the XML the screen will ask for, builds the activity, and
 * idles while its requests finish. It then reads all text in the window with CorePortal.texts.
 * Failure messages append the recorded requests, so a wrong path or a missing response shows up.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    @Test
    public void inboxShowsTheMessagesTheServerSends() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "INBOX", "MEDICALADVICE");
            // The inbox is served at the list path whose last segment is -1, and the screen is
            // expected to request exactly that path.
            portal.publish("rest/0/inboxList/-1", "text/xml", "<ArrayOfMessage>"
                    + "<Message><ObjectID>M1</ObjectID><Subject>Lab follow-up</Subject><Body>Your results are normal.</Body>"
                    + "<Date>2026-03-05T10:30:00</Date><Read>false</Read><From><Name>Dr. Smith</Name><ObjectID>P1</ObjectID></From></Message>"
                    + "</ArrayOfMessage>");

            ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class).setup();
            CorePortal.idle(60);

            String shown = CorePortal.texts(controller.get().getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Lab follow-up"));
            assertTrue(shown, shown.contains("Dr. Smith"));
            assertTrue(shown, shown.contains("Your results are normal."));
        }
    }

    @Test
    public void messageOpenedByIdIsShownAndReplyGoesToItsSender() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "INBOX", "MEDICALADVICE");
            portal.publish("rest/0/messageDetail/M7", "text/xml", "<MessageDetail><ObjectID>M7</ObjectID>"
                    + "<Subject>Flu shot</Subject><Body>Your flu shot is due. See epichttp://open/appointments[Appointments].</Body>"
                    + "<Date>2026-03-05T10:30:00</Date><Read>false</Read><CanBeReplied>true</CanBeReplied>"
                    + "<From><Name>Dr. Jones</Name><ObjectID>P9</ObjectID></From><To><Name>Pat Doe</Name></To></MessageDetail>");

            // createMessageIntent carries the message ID, so the screen loads the detail at
            // messageDetail/M7 instead of the inbox.
            Intent intent = MessagesActivity.createMessageIntent(RuntimeEnvironment.getApplication(), "M7");
            ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
            CorePortal.idle(60);

            String shown = CorePortal.texts(controller.get().getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Flu shot"));
            assertTrue(shown, shown.contains("Dr. Jones"));
            // The app link in the body shows only its bracketed label.
            assertTrue(shown, shown.contains("Your flu shot is due. See Appointments."));

            // CanBeReplied is true here, so the reply button is expected to be present and to act.
            controller.get().findViewById(R.id.wp_message_reply).performClick();
            CorePortal.idle(5);
            // Reply starts the compose screen. Its extras carry the original message ID, its
            // subject and the sender as a recipient list.
            Intent reply = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull(reply);
            assertEquals(ComposeActivity.class.getName(), reply.getComponent().getClassName());
            assertEquals("M7", reply.getStringExtra("extras_original"));
            assertEquals("Flu shot", reply.getStringExtra("extras_subject"));
            ArrayList<?> to = (ArrayList<?>) reply.getSerializableExtra("extras_providers");
            // The recipient's provider ID comes from the sender's ObjectID, P9.
            assertEquals("P9", ((MessageRecipient) to.get(0)).getProviderId2());
        }
    }

    @Test
    public void deletingAnOpenedMessageAsksFirstThenDeletesItOnTheServer() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "INBOX", "MEDICALADVICE");
            portal.publish("rest/0/messageDetail/M8", "text/xml", "<MessageDetail><ObjectID>M8</ObjectID>"
                    + "<Subject>Old news</Subject><Body>Nothing new.</Body><Read>true</Read>"
                    + "<From><Name>Dr. Jones</Name></From><To><Name>Pat Doe</Name></To></MessageDetail>");
            // The delete response is published up front, but it must not be requested until the
            // confirmation dialog is accepted.
            portal.publish("rest/0/deleteMessages", "text/xml", "<DeleteMessagesResponse>M8</DeleteMessagesResponse>");

            ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class,
                    MessagesActivity.createMessageIntent(RuntimeEnvironment.getApplication(), "M8")).setup();
            CorePortal.idle(60);
            MessagesActivity activity = controller.get();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.MessageBodyMenu_Delete));
            // The request log is checked as text: no deleteMessages path may appear before the
            // dialog's positive button is pressed.
            assertFalse("deleted before the patient agreed", CorePortal.requests(portal).contains("deleteMessages"));

            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CorePortal.idle(40);
            // The last recorded request is taken as the delete call, so no other request may
            // follow it.
            PortalServer.Request delete = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("/rest/0/deleteMessages", delete.path);
            assertTrue(delete.body, delete.body.contains("<MessageID>M8</MessageID>"));
            // The message has no organization info, so it is sent as not external.
            assertTrue(delete.body, delete.body.contains("<IsExternal>false</IsExternal>"));
            assertTrue(activity.isFinishing());
        }
    }
}
