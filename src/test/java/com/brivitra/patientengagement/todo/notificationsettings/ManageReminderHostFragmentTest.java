/*
 * Opens the manage-reminders host fragment inside a component activity, waits for the fetched
 * notification settings to show, taps the daily digest row and checks what is saved. The get
 * endpoint returns reminders on with no digest. The put request must carry the digest switched on
 * while the other settings keep their fetched values.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ManageReminderHostFragmentTest {

    @Test
    public void showsTheReminderSettingsAndSwitchesToADailyDigest() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String base = "rest_2018/0/";
            portal.publish(base + "getnotificationsettings", "application/json",
                    "{\"ReceiveTaskReminders\":true,\"UseDailyDigest\":false,\"DailyDigestTimeUTC\":\"30600\"}");
            portal.publish(base + "putnotificationsettings", "application/json", "{\"Success\":true}");
            // Both permission names are passed, along with 16384 in the feature flags.
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS", "ASSIGNEDTASKSPERSONALIZETIME");

            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(), ManageReminderHostFragment.newInstance(patient))).setup();
            View root = screen.get().getWindow().getDecorView();
            CompoundButton onOff = root.findViewById(R.id.wp_notification_settings_onoff_toggle);
            // A checked toggle and an enabled digest row are taken as the sign that the fetched
            // settings reached the screen; the row is tapped only once both hold.
            CorePortal.idleUntil(() -> onOff.isChecked() && root.findViewById(R.id.wp_notification_settings_daily_digest_row).isEnabled());
            assertTrue("reminders are not shown as on", onOff.isChecked());

            root.findViewById(R.id.wp_notification_settings_daily_digest_row).performClick();
            // The save is asynchronous, so the loop waits until a put request has been logged.
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/putnotificationsettings") != null);
            PortalServer.Request put = CorePortal.request(portal, "/putnotificationsettings");
            assertNotNull("nothing saved", put);
            // ReceiveGeneralTaskReminders is absent from the fetched JSON yet must go out as
            // false. The digest time is sent back unchanged as the same string.
            assertTrue(put.body, put.body.contains("\"UseDailyDigest\":true") && put.body.contains("\"ReceiveTaskReminders\":true")
                    && put.body.contains("\"DailyDigestTimeUTC\":\"30600\"") && put.body.contains("\"ReceiveGeneralTaskReminders\":false"));
        }
    }
}
