/*
 * Covers the password change screen in its two modes against a local portal. Reset mode posts old
 * and new passwords to ResetPassword, and expiry mode posts to SetNewPassword. A confirmation that
 * differs from the new password is caught on the client, and a server refusal keeps the screen
 * open. A successful expiry change marks the session user as signed in.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest {

    @Test
    public void changingThePasswordSendsOldAndNewAndCloses() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The reset reply reports success.
            portal.publish("rest_2017/auth/ResetPassword", "text/xml",
                    "<SetPasswordResponse><Success>true</Success></SetPasswordResponse>");
            ActivityController<PasswordChangeActivity> controller = Robolectric.buildActivity(PasswordChangeActivity.class,
                    PasswordChangeActivity.createIntent(RuntimeEnvironment.getApplication(),
                            PasswordChangeActivity.PasswordChangeType.PasswordReset)).setup();
            PasswordChangeActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.wp_password_change_old)).setText("old1");
            ((EditText) activity.findViewById(R.id.wp_password_change_new)).setText("new2");
            ((EditText) activity.findViewById(R.id.wp_password_change_confirm)).setText("new3");
            // The confirmation differs from the new password.
            activity.findViewById(R.id.wp_password_change_save).performClick();
            // A mismatch sets an error on the confirm field instead of sending anything.
            assertNotNull(((EditText) activity.findViewById(R.id.wp_password_change_confirm)).getError());

            ((EditText) activity.findViewById(R.id.wp_password_change_confirm)).setText("new2");
            activity.findViewById(R.id.wp_password_change_save).performClick();
            // Waits for the activity to finish after the server's success reply.
            CorePortal.idleUntil(activity::isFinishing);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The last logged request is the save, so its path shows which endpoint reset mode
            // uses.
            PortalServer.Request request = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("/rest_2017/auth/ResetPassword", request.path);
            // The body carries the old password followed directly by the new one.
            assertTrue(request.body, request.body.contains("<OldPassword>old1</OldPassword><NewPassword>new2</NewPassword>"));
        }
    }

    @Test
    public void aRefusedPasswordKeepsTheScreenOpen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // Expiry mode posts to SetNewPassword; here the reply refuses with an error message.
            portal.publish("rest_2017/auth/SetNewPassword", "text/xml",
                    "<SetPasswordResponse><Success>false</Success><ErrorMessage>Too short</ErrorMessage></SetPasswordResponse>");
            PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class,
                    PasswordChangeActivity.createIntent(RuntimeEnvironment.getApplication(),
                            PasswordChangeActivity.PasswordChangeType.PasswordExpiry)).setup().get();
            ((EditText) activity.findViewById(R.id.wp_password_change_new)).setText("n");
            ((EditText) activity.findViewById(R.id.wp_password_change_confirm)).setText("n");
            // Only the new and confirm fields are filled; the old-password field is left empty in
            // expiry mode.
            activity.findViewById(R.id.wp_password_change_save).performClick();
            // Waits until the request has gone out and the save button is usable again.
            CorePortal.idleUntil(() -> activity.findViewById(R.id.wp_password_change_save).isEnabled()
                    && portal.getRequests().stream().anyMatch(r -> r.path.endsWith("SetNewPassword")));
            // Five more idle rounds give a late finish the chance to happen before the screen is
            // checked.
            CorePortal.idle(5);
            assertFalse(activity.isFinishing());
            assertTrue(activity.findViewById(R.id.wp_password_change_save).isEnabled());
        }
    }

    @Test
    public void anExpiredPasswordChangedFinishesTheSignIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The sign-in stopped at the expired password, so the user is not signed in yet.
            Session.getUser().setLoggedIn(false);
            // Here a successful reply on the expiry path has to turn the sign-in back on.
            portal.publish("rest_2017/auth/SetNewPassword", "text/xml",
                    "<SetPasswordResponse><Success>true</Success></SetPasswordResponse>");
            PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class,
                    PasswordChangeActivity.createIntent(RuntimeEnvironment.getApplication(),
                            PasswordChangeActivity.PasswordChangeType.PasswordExpiry)).setup().get();
            ((EditText) activity.findViewById(R.id.wp_password_change_new)).setText("new2");
            ((EditText) activity.findViewById(R.id.wp_password_change_confirm)).setText("new2");
            activity.findViewById(R.id.wp_password_change_save).performClick();
            CorePortal.idleUntil(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The session user reads as signed in again after the earlier setLoggedIn(false).
            assertTrue(Session.getUser().isLoggedIn());
        }
    }
}
