/*
 * Drives the compose screen end to end against a local portal server. It signs in with the
 * customer-service feature, publishes canned topic and send responses, opens the screen in
 * customer-service mode, picks the second topic from the picker dialog, fills in the subject and
 * body, and presses send. It then searches the server's recorded requests for the send call. It
 * checks that the call's body carries the picked topic ID, the subject and the body, and that the
 * screen finished with a success result.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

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
public class ComposeActivityTest {

    @Test
    public void customerServiceMessageIsSentWithThePickedTopic() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "CUSTOMERSERVICE");
            String topics = "<CustomerServiceTopicsResponse><TopicList>"
                    + "<TopicOption><Title>Website help</Title><TopicID>T1</TopicID></TopicOption>"
                    + "<TopicOption><Title>Billing question</Title><TopicID>T2</TopicID></TopicOption>"
                    + "</TopicList></CustomerServiceTopicsResponse>";
            // Both responses are published before the activity is set up, so any request the
            // screen makes while starting finds its answer waiting.
            portal.publish("rest_2012/0/messages/customerServiceTopics", "text/xml", topics);
            portal.publish("rest_2017/0/messages/send", "text/xml", "<SendMessageResponse><Success>true</Success></SendMessageResponse>");

            ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class,
                    ComposeActivity.createIntent(RuntimeEnvironment.getApplication(), Message.MessageType.kMessageTypeCustomerService)).setup();
            CorePortal.idle(40);
            ComposeActivity compose = controller.get();

            compose.findViewById(R.id.wp_compose_topic).performClick();
            // The picker is taken from the latest dialog shown. The assertion message lists the
            // portal's requests, so a failed topic fetch shows up in the failure text.
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(CorePortal.requests(portal), picker != null && picker.getListView().getCount() == 2);
            // Position 1 is the second option, so the sent body must carry T2, not T1.
            picker.getListView().performItemClick(null, 1, 1);
            ((EditText) compose.findViewById(R.id.wp_compose_subject)).setText("Statement question");
            ((EditText) compose.findViewById(R.id.wp_compose_body)).setText("Why was I charged twice?");
            compose.findViewById(R.id.wp_compose_send).performClick();
            CorePortal.idle(40);

            // The loop keeps the last matching request, so if send was posted more than once, the
            // final one is the one checked.
            PortalServer.Request sent = null;
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.endsWith("messages/send")) {
                    sent = request;
                }
            }
            assertTrue(CorePortal.requests(portal), sent != null);
            assertEquals("POST", sent.method);
            assertTrue(sent.body, sent.body.contains("<TopicID>T2</TopicID>"));
            assertTrue(sent.body, sent.body.contains("<Subject>Statement question</Subject>"));
            assertTrue(sent.body, sent.body.contains("<Body>Why was I charged twice?</Body>"));
            assertTrue(compose.isFinishing());
            assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(compose).getResultCode());
        }
    }
}
