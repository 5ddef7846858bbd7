package com.brivitra.patientengagement.shareeverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.SignedInPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.components.ComponentActivity;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ShareEverywhereFragmentTest {

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void requestingACodeForSomeoneShowsTheSharedCode() throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = iso.format(new Date(System.currentTimeMillis() + 10 * 60 * 1000L));
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("north/_2017/0/ShareEverywhere/GetShareToken", "application/json",
                    "{\"ShareEverywhereToken\":\"K7Q2-99XZ\",\"Expiration\":\"" + expiration + "\"}");
            Fragment share = new ShareEverywhereComponentAPI().getShareFragment(SignedInPortal.signInPatient(portal));
            AppCompatActivity activity = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(), share)).setup().get();
            idle();

            activity.findViewById(R.id.wp_share_everywhere_request_token_button).performClick();
            idle();
            DialogFragment ask = (DialogFragment) share.getChildFragmentManager().getFragments().get(0);
            AlertDialog dialog = (AlertDialog) ask.getDialog();
            assertFalse("no name entered yet", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            ((EditText) dialog.findViewById(R.id.wp_share_everywhere_alert_edittext)).setText("Riverside Dental");
            assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            TextView code = null;
            for (int i = 0; i < 100 && code == null; i++) {
                idle();
                code = activity.findViewById(R.id.wp_share_everywhere_share_token);
            }
            assertNotNull("the shared code was not shown", code);
            assertEquals("K7Q2-99XZ", code.getText().toString());

            PortalServer.Request request = portal.getRequests().get(0);
            assertEquals("/north/_2017/0/ShareEverywhere/GetShareToken", request.path);
            assertTrue(request.body, request.body.contains("\"AccessorName\":\"Riverside Dental\""));
        }
    }
}
