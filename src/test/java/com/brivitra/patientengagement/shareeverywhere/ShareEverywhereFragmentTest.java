/*
 * Drives the share screen end to end against a local portal. The portal answers the share token
 * request with a fixed code that expires ten minutes from now. Both tests run requestACode. The
 * request button opens a dialog whose positive button stays disabled until a name is typed, and
 * confirming sends the request. The returned code must then appear on screen with no loading
 * dialog left behind. One run pauses the activity after confirming and resumes it only once the
 * request has gone out, so the code is handled while the screen is not in the foreground.
 */
package com.brivitra.patientengagement.shareeverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.ui.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ShareEverywhereFragmentTest {

    @Test
    public void requestingACodeForSomeoneShowsTheSharedCode() throws Exception {
        requestACode(false);
    }

    /** The code arrives while the user has briefly left the app: it is shown when they come back. */
    @Test
    public void aCodeThatArrivesWhileTheAppIsLeftIsShownOnReturn() throws Exception {
        requestACode(true);
    }

    private static void requestACode(boolean leaveWhileItComes) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 10 * 60 * 1000 is 600000 ms, so the expiration lies ten minutes ahead, formatted in UTC
        // to match the literal Z in the pattern.
        String expiration = iso.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000L));
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("rest_2017/0/ShareEverywhere/GetShareToken", "application/json",
                    "{\"ShareEverywhereToken\":\"K7Q2-99XZ\",\"Expiration\":\"" + expiration + "\"}");
            // The fragment is built for the patient returned by the sign-in and hosted in a
            // ComponentActivity taken through its full setup lifecycle.
            Fragment share = new ShareEverywhereComponentAPI().getShareFragment(CorePortal.signIn(portal, null));
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(), share)).setup();
            AppCompatActivity activity = screen.get();
            CorePortal.idle(2);

            activity.findViewById(R.id.wp_share_everywhere_request_token_button).performClick();
            CorePortal.idle(2);
            // The name prompt is expected to be the first child fragment of the share fragment.
            DialogFragment ask = (DialogFragment) share.getChildFragmentManager().getFragments().get(0);
            AlertDialog dialog = (AlertDialog) ask.getDialog();
            assertFalse("no name entered yet", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            ((EditText) dialog.findViewById(R.id.wp_share_everywhere_alert_edittext)).setText("Riverside Dental");
            assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Pausing right after the click lets the answer arrive while the activity is paused.
            // The extra idling gives that answer time to be handled before the activity resumes.
            if (leaveWhileItComes) {
                screen.pause();
                CorePortal.idleUntil(() -> CorePortal.request(portal, "/rest_2017/0/ShareEverywhere/GetShareToken") != null);
                CorePortal.idle(20);
                screen.resume();
            }

            CorePortal.idleUntil(() -> activity.findViewById(R.id.wp_share_everywhere_share_token) != null);
            TextView code = activity.findViewById(R.id.wp_share_everywhere_share_token);
            assertNotNull("the shared code was not shown", code);
            assertEquals("K7Q2-99XZ", code.getText().toString());
            CorePortal.idle(2);
            // Once the code is shown, no LoadingDialog may remain among the parent manager's
            // fragments, in either path.
            assertFalse("the spinner stays", share.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoadingDialog));

            // The recorded request must carry the name typed into the dialog as AccessorName.
            PortalServer.Request request = CorePortal.request(portal, "/rest_2017/0/ShareEverywhere/GetShareToken");
            assertTrue(request.body, request.body.contains("\"AccessorName\":\"Riverside Dental\""));
        }
    }
}
