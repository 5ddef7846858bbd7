/*
 * Drives the notification preferences screen against a local portal. It covers contacts seeded
 * from intent extras or link parameters, client-side email checking, trimming, the save request
 * and the result handed back, and whether back press closes the screen. Each test signs in first,
 * then publishes or omits the save endpoint's reply as the case needs.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationPreferencesActivityTest {

    @Test
    public void savingSendsTheTrimmedContactsAndReturnsThem() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest_2016/preferences/savePreferencesReview", "text/xml",
                    "<PreferencesReviewAlertResponse><Success>true</Success></PreferencesReviewAlertResponse>");
            NotificationPreferencesActivity activity = Robolectric.buildActivity(NotificationPreferencesActivity.class,
                    NotificationPreferencesActivity.createIntent(RuntimeEnvironment.getApplication(), "old@example.com", "")).setup().get();
            EditText email = activity.findViewById(R.id.wp_email_edittext);
            assertEquals("old@example.com", email.getText().toString());

            // A malformed address is stopped before sending: after five idle rounds the screen is
            // still open and the save button stays usable.
            email.setText("not-an-email");
            activity.findViewById(R.id.wp_notification_savebutton).performClick();
            CorePortal.idle(5);
            assertFalse(activity.isFinishing());
            assertTrue(activity.findViewById(R.id.wp_notification_savebutton).isEnabled());

            // Surrounding spaces are stripped before the value is sent and returned.
            email.setText(" new@example.com ");
            ((EditText) activity.findViewById(R.id.wp_phone_edittext)).setText("608-555-0100");
            activity.findViewById(R.id.wp_notification_savebutton).performClick();
            CorePortal.idleUntil(activity::isFinishing);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            // The result intent carries the trimmed values under the extras email and phone.
            assertEquals("new@example.com", result.getStringExtra("email"));
            assertEquals("608-555-0100", result.getStringExtra("phone"));
            PortalServer.Request save = portal.getRequests().stream()
                    .filter(r -> r.path.endsWith("savePreferencesReview")).findFirst().get();
            // Email and phone sit next to each other in the request XML, in that order.
            assertTrue(save.body, save.body.contains("<Email>new@example.com</Email><Phone>608-555-0100</Phone>"));
        }
    }

    @Test
    public void aRejectedPhoneKeepsTheScreenOpen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The server refuses the save and marks the phone invalid.
            portal.publish("rest_2016/preferences/savePreferencesReview", "text/xml",
                    "<PreferencesReviewAlertResponse><Success>false</Success><PhoneValid>false</PhoneValid></PreferencesReviewAlertResponse>");
            NotificationPreferencesActivity activity = Robolectric.buildActivity(NotificationPreferencesActivity.class,
                    NotificationPreferencesActivity.createIntent(RuntimeEnvironment.getApplication(), null, null)).setup().get();
            ((EditText) activity.findViewById(R.id.wp_phone_edittext)).setText("12");
            activity.findViewById(R.id.wp_notification_savebutton).performClick();
            // The save button becomes usable again once the refusal has been handled, which is
            // what the wait polls for.
            CorePortal.idleUntil(() -> activity.findViewById(R.id.wp_notification_savebutton).isEnabled());
            assertTrue(portal.getRequests().stream().anyMatch(r -> r.path.endsWith("savePreferencesReview")));
            // A refused phone leaves the screen open.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void linkParametersWinOverExtrasAndOnlyUnchangedEntriesLeaveWithoutAsking() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The link parameters are added under queryparameters alongside the extras from
            // createIntent.
            Intent intent = NotificationPreferencesActivity.createIntent(RuntimeEnvironment.getApplication(), "extra@example.com", "111")
                    .putParcelableArrayListExtra("queryparameters", new java.util.ArrayList<>(java.util.Arrays.asList(
                            new epic.mychart.android.library.webapp.Parameter("EMAIL", "link@example.com"),
                            new epic.mychart.android.library.webapp.Parameter("phone", ""))));
            NotificationPreferencesActivity activity = Robolectric.buildActivity(NotificationPreferencesActivity.class, intent).setup().get();
            EditText email = activity.findViewById(R.id.wp_email_edittext);
            // An upper-case EMAIL parameter still fills the email field, and its value replaces
            // the email extra.
            assertEquals("link@example.com", email.getText().toString());
            // An empty phone parameter does not override the phone extra, so 111 stays.
            assertEquals("111", ((EditText) activity.findViewById(R.id.wp_phone_edittext)).getText().toString());

            email.setText("changed@example.com");
            // After an edit, back press leaves the screen open.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());

            // This differs from the initial link value only in letter case, so the entry counts as
            // unchanged and back press closes the screen.
            email.setText("LINK@example.com");
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
