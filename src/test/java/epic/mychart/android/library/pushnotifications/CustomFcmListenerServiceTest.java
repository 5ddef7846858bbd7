/*
 * Runs the push listener service under Robolectric, feeds payload maps straight to
 * processRemoteMessage, and reads what it posted from the shadow notification manager. The first
 * test checks each notification's title, text and channel name. The second signs in to a local
 * portal, posts a notification and opens NotificationActivity with that notification's saved
 * content intent. It then waits for a details request that carries the notification id.
 */
package epic.mychart.android.library.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CustomFcmListenerServiceTest {

    /**
     * Lists all notifications posted so far, in posting order, so the size checks below count up
     * across the whole test.
     */
    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static String channelName(Notification notification) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the channel by the notification's channel id and compares it by display name,
        // which the test knows only from string resources.
        return String.valueOf(manager.getNotificationChannel(notification.getChannelId()).getName());
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so a failing check shows it
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void aPushMessageIsShownAsANotificationOnItsChannel() {
        CustomFcmListenerService service = Robolectric.buildService(CustomFcmListenerService.class).create().get();
        Context context = RuntimeEnvironment.getApplication();

        // The message is a JSON string under the single key "payload", just as the service reads
        // it.
        service.processRemoteMessage(Collections.singletonMap("payload",
                "{\"alert\":\"You have a new message\",\"customerID\":\"ABC-ORG1\",\"messageTitle\":\"North Clinic\",\"notificationID\":\"N1\"}"));
        assertEquals(1, posted().size());
        Notification message = posted().get(0);
        assertEquals("North Clinic", text(message, Notification.EXTRA_TITLE));
        assertEquals("You have a new message", text(message, Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.wp_general_notification_category_name), channelName(message));

        // Tasks from a virtual care visit go to the to-do channel.
        service.processRemoteMessage(Collections.singletonMap("payload",
                "{\"alert\":\"Time to check in\",\"customerID\":\"ABC-ORG1\",\"messageTitle\":\"North Clinic\",\"notificationSource\":\"VirtualCare#Tasks\"}"));
        // The count rises to 2, so the second notification sits at index 1.
        assertEquals(2, posted().size());
        assertEquals(context.getString(R.string.wp_todo_notification_category_name), channelName(posted().get(1)));

        // A message that names no organization, or isn't JSON, shows nothing.
        service.processRemoteMessage(Collections.singletonMap("payload", "{\"alert\":\"Hello\"}"));
        service.processRemoteMessage(Collections.singletonMap("payload", "not json"));
        // Still 2 after both bad messages: neither posted anything, and neither threw out of
        // processRemoteMessage.
        assertEquals(2, posted().size());

        // The organization is the part of the customer id after its last dash.
        assertEquals("ORG1", CustomFcmListenerService.getOrgId("ABC-DEF-ORG1"));
        // With no dash the result is an empty string, not the whole id.
        assertEquals("", CustomFcmListenerService.getOrgId("ORG1"));
    }

    /** Tapping the notification asks the signed-in organization for its details by the notification's id. */
    @Test
    public void tappingTheNotificationFetchesItsDetails() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2019Features>512</Available2019Features>");
            Robolectric.buildService(CustomFcmListenerService.class).create().get().processRemoteMessage(Collections.singletonMap("payload",
                    "{\"alert\":\"You have a new message\",\"customerID\":\"ABC-ORG1\",\"messageTitle\":\"North Clinic\",\"notificationID\":\"N1\"}"));
            // The saved intent is the one the notification's tap would launch, so building the
            // activity from it reproduces a tap.
            Robolectric.buildActivity(NotificationActivity.class, shadowOf(posted().get(0).contentIntent).getSavedIntent()).setup();
            // The details call is made asynchronously, so the test waits until the portal has
            // recorded it.
            CorePortal.idleUntil(() -> CorePortal.request(portal, "pushnotificationDetails") != null);
            PortalServer.Request request = CorePortal.request(portal, "pushnotificationDetails");
            // The id may travel in the path, query or body, so all three are joined. The failure
            // message lists every request the portal saw.
            assertTrue(CorePortal.requests(portal), request != null && (request.path + request.query + request.body).contains("N1"));
        }
    }
}
