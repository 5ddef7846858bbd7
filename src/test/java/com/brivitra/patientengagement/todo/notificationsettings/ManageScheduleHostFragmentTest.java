/*
 * Tests the reminder schedule screen reached from the To Do list menu. openReminders publishes a
 * to-do due today, one morning reminder group and matching time zone titles, then signs in with
 * the given sign-in extras. It waits for the task to show, opens the list menu's popup, picks the
 * manage reminders item and returns the activity controller. The tests then check three things:
 * the group display, that a failed alert save after a time zone hand-back leaves the time zone
 * visible, and that the time zone screen is not left hidden from accessibility after the app goes
 * to the background and returns.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

import org.junit.Test;
import epic.mychart.android.library.components.ComponentActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ManageScheduleHostFragmentTest {

    @Test
    public void theListMenuOpensTheReminderTimesOfDay() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // A group holding one task, with no extra sign-in XML.
            View root = openReminders(portal, "[{\"TaskID\":\"T2\",\"Title\":\"Take vitamin D\"}]", "").get().getWindow().getDecorView();

            CorePortal.idleUntil(() -> CorePortal.find(root, "Morning") != null);
            assertNotNull("the morning reminders are not shown", CorePortal.find(root, "Morning"));
        }
    }

    @Test
    public void aFailedAlertSaveAfterTheTimeZoneScreenShowsTheTimeZone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // No answer for puttimezonealertsetting, so saving the alert setting fails.
            ActivityController<ComponentActivity> screen = openReminders(portal, "[]", "<Available2018Features>33554432</Available2018Features>");
            View root = screen.get().getWindow().getDecorView();
            CorePortal.idleUntil(() -> root.findViewById(R.id.wp_alert_when_time_zone_differs_row) != null);

            // As the time zone screen does when it hands back a time zone.
            ManageScheduleHostFragment host = null;
            // The loop keeps the last ManageScheduleHostFragment in the list; exactly one is
            // expected.
            for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ManageScheduleHostFragment) {
                    host = (ManageScheduleHostFragment) fragment;
                }
            }
            assertNotNull("no reminder schedule", host);
            host.reloadScheduleDisplay();
            // Tapping the alert row saves the setting, which fails because no answer is published.
            // The test then idles so the failure is handled before the visibility check.
            root.findViewById(R.id.wp_alert_when_time_zone_differs_row).performClick();
            CorePortal.idleUntil(() -> CorePortal.request(portal, "puttimezonealertsetting") != null);
            CorePortal.idle(20);

            TextView timeZone = root.findViewById(R.id.wp_notification_time_zone_textview);
            assertEquals("the time zone stays hidden behind a spinner", View.VISIBLE, timeZone.getVisibility());
        }
    }

    @Test
    public void theTimeZoneScreenIsReadAloudAgainAfterTheAppComesBack() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // One time zone is served so the selection screen has a list to show.
            portal.publish("rest_2018/0/gettimezonelist", "application/json", "{\"TimeZones\":[{\"Title\":\"UTC\"}]}");
            ActivityController<ComponentActivity> screen = openReminders(portal, "[]", "<Available2018Features>33554432</Available2018Features>");
            View root = screen.get().getWindow().getDecorView();
            CorePortal.idleUntil(() -> root.findViewById(R.id.wp_notification_time_zone_row) != null);
            root.findViewById(R.id.wp_notification_time_zone_row).performClick();
            CorePortal.idleUntil(() -> root.findViewById(R.id.wp_time_zone_searchbox) != null);

            // the user leaves the app and comes back
            screen.pause().stop().restart().start().resume();
            // The time zone fragment is looked up after the restart, so its view is the one that
            // came through the lifecycle. AUTO means the view is exposed to accessibility services
            // normally.
            Fragment timeZones = screen.get().getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof TimeZoneSelectionFragment).findFirst().orElse(null);
            assertEquals("the time zone screen stays hidden from accessibility", View.IMPORTANT_FOR_ACCESSIBILITY_AUTO,
                    timeZones.getView().getImportantForAccessibility());
        }
    }

    /**
     * Signs in with a to-do due today and one morning reminder group holding {@code groupTasks} (a JSON array), with
     * {@code answer} added to the sign-in answer, opens the to-do list and chooses the reminder times in its menu.
     */
    private static ActivityController<ComponentActivity> openReminders(PortalServer portal, String groupTasks, String answer) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String todo = "rest_2017/0/";
        // One open instance due today at noon UTC. The day is formatted in UTC so the date matches
        // the UTC due time.
        portal.publish(todo + "gettodos", "application/json", "{\"Tasks\":[{\"TaskID\":\"T1\",\"Title\":\"Walk twenty minutes\","
                + "\"TaskInstances\":[{\"TaskInstant\":\"65000\",\"TaskStatus\":{\"Value\":\"0\"},\"DueTime\":\"" + day.format(new Date()) + "T12:00:00Z\"}]}]}");
        portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
        // The group's Tasks field is the groupTasks JSON array inserted as is, so callers pass []
        // for an empty group.
        portal.publish(todo + "getpersonalizedgroups", "application/json", "{\"PersonalizedGroups\":[{\"Number\":1,\"Title\":\"AM\","
                + "\"DefaultTime\":\"1840-12-31T08:00:00Z\",\"Tasks\":" + groupTasks + "}],"
                + "\"NotificationTimeZoneTitle\":\"UTC\",\"ServerTimeZoneTitle\":\"UTC\"}");
        // answer is appended right after the base XML, which is how callers add extra feature
        // elements.
        PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>24576</Available2017Features>"
                + answer, "ASSIGNEDTASKS", "ASSIGNEDTASKSPERSONALIZETIME");

        Intent open = SpringboardFeature.TODO.getComponentIntent(RuntimeEnvironment.getApplication(), patient);
        ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();
        View root = screen.get().getWindow().getDecorView();
        // The list must have loaded before its menu is used.
        CorePortal.idleUntil(() -> CorePortal.find(root, "Walk twenty minutes") != null);

        // The filter menu item opens a popup window, so the popup is taken from the application
        // shadow once one has appeared.
        shadowOf(screen.get()).clickMenuItem(R.id.wp_menu_todo_filter);
        CorePortal.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no list menu", menu);
        // Choosing manage reminders opens the schedule screen; callers wait for its rows
        // themselves.
        menu.getContentView().findViewById(R.id.wp_menu_todo_filter_item_manage_reminders).performClick();
        return screen;
    }
}
