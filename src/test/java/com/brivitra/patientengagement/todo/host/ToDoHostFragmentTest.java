/*
 * Opens the To Do screen in a ComponentActivity against a local portal that serves canned JSON for
 * each endpoint the screen calls, then checks what is listed and what is sent back. Each test
 * publishes its answers and signs in with extra sign-in XML and string arguments. It builds the
 * activity through setup, then polls with waitFor until the expected text shows before clicking or
 * asserting. The requests the screen makes are read back from the portal and checked for ids taken
 * from the published answers. The default time zone is forced to UTC around every test, so the due
 * times built by tasks line up with the device's day.
 */
package com.brivitra.patientengagement.todo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ToDoHostFragmentTest {

    private TimeZone savedZone;

    /**
     * TimeZone.setDefault changes the zone for the whole JVM. The previous zone is therefore saved
     * here and restored in restoreZone, so later tests in the same run do not inherit UTC.
     */
    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** A generic task due at noon (UTC) the given number of days from today, not yet done. */
    private static String tasks(String title, int daysFromToday) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The int day count times a long millisecond count is computed in long, so it cannot
        // overflow. For -2 the date is 172800000 ms back, and the result is two days ago at
        // T12:00:00Z. The JSON holds one open, actionable instance of task T1 at TaskInstant
        // 65000; tests below match on these values or rewrite the JSON.
        String noon = day.format(new Date(System.currentTimeMillis() + daysFromToday * 86400000L)) + "T12:00:00Z";
        return "{\"Tasks\":[{\"TaskID\":\"T1\",\"DocType\":{\"Value\":\"0\"},\"Title\":\"" + title + "\","
                + "\"TaskDescription\":\"Around the block\",\"TaskInstances\":[{\"TaskInstant\":\"65000\",\"IsActionable\":true,"
                + "\"TaskStatus\":{\"Value\":\"0\"},\"DueTime\":\"" + noon + "\"}]}],\"IsNotifOn\":true}";
    }

    @Test
    public void showsTodaysTasksAndMarksOneDone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String todo = "rest_2017/0/";
            // Every endpoint the screen calls gets an answer. puttaskstatus answers with success,
            // so the status change below is accepted.
            portal.publish(todo + "gettodos", "application/json", tasks("Walk twenty minutes", 0));
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            portal.publish(todo + "puttaskstatus", "application/json", "{\"Success\":true}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS", "ASSIGNEDTASKSACTON");
            assertNotNull("not signed in", patient);

            // the springboard's To Do entry
            Intent open = SpringboardFeature.TODO.getComponentIntent(RuntimeEnvironment.getApplication(), patient);
            // setup takes the activity through create, start and resume, so the To Do fragment
            // begins loading here.
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();

            View root = screen.get().getWindow().getDecorView();
            TextView title = waitFor(root, "Walk twenty minutes");
            assertNotNull("the task is not listed", title);
            PortalServer.Request fetch = CorePortal.request(portal, "/gettodos");
            assertTrue(fetch.body, fetch.body.contains("\"ToDoEventTypes\":[") && fetch.body.contains("\"3\""));

            // the row's first action marks the task done
            View row = title;
            // The title and the action button share a row, so the loop climbs from the title until
            // an ancestor holds the button.
            while (row.findViewById(com.brivitra.patientengagement.todo.R.id.firstActionButton) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(com.brivitra.patientengagement.todo.R.id.firstActionButton).performClick();
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/puttaskstatus") != null);
            PortalServer.Request put = CorePortal.request(portal, "/puttaskstatus");
            assertNotNull("no status sent", put);
            // T1 and 65000 come from tasks(), which ties the status request to the listed
            // instance.
            assertTrue(put.body, put.body.contains("\"TaskID\":\"T1\"") && put.body.contains("\"TaskInstant\":\"65000\"")
                    && put.body.contains("\"Status\":1"));
        }
    }

    @Test
    public void aHealthReminderCellsButtonsSayTheirOwnActions() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String todo = "rest_2017/0/";
            // The only item served is a single health advisory that may be marked complete.
            portal.publish(todo + "gettodos", "application/json", "{\"HealthAdvisories\":[{\"TopicId\":\"HM1\",\"Name\":\"Flu shot\","
                    + "\"Status\":\"200_DUE\",\"DueDate\":\"2026-11-23T12:00:00Z\",\"UpdateInformation\":{\"CanMarkAsComplete\":true}}]}");
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2017Features>16384</Available2017Features><Available2019Features>32</Available2019Features>",
                    "HEALTHREMINDERS", "HEALTHREMINDERSCHEDULE", "HMMARKASCOMPLETE", "ASSIGNEDTASKSPERSONALIZETIME");

            Intent open = SpringboardFeature.TODO.getComponentIntent(RuntimeEnvironment.getApplication(), patient);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();
            // row starts as the advisory's name text and is widened to the cell that holds both
            // action buttons.
            View row = waitFor(screen.get().getWindow().getDecorView(), "Flu shot");
            assertNotNull("the reminder is not listed", row);
            while (row.findViewById(com.brivitra.patientengagement.todo.R.id.firstActionButton) == null) {
                row = (View) row.getParent();
            }
            // the buttons' words, not the task cell's Done / Not done
            assertEquals("Complete", String.valueOf(((TextView) row.findViewById(com.brivitra.patientengagement.todo.R.id.firstActionButton)).getHint()));
            assertEquals("Schedule an appointment", String.valueOf(((TextView) row.findViewById(com.brivitra.patientengagement.todo.R.id.secondActionButton)).getHint()));
        }
    }

    @Test
    public void showsTheChangesToTheListAndReportsOneAsSeen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String todo = "rest_2017/0/";
            portal.publish(todo + "gettodos", "application/json", "{\"Tasks\":[]}");
            // The portal serves one unseen change that adds task T9. Its reason text is what the
            // change detail must show. Its ChangeID and ChangeDAT are what the viewed report must
            // echo.
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[{\"ChangeInstant\":\"2026-12-01T15:00:00Z\","
                    + "\"ChangeDAT\":\"66000\",\"ChangeID\":\"C1\",\"ChangeReason\":[\"Your care plan was updated\"],\"ViewedByUser\":false,"
                    + "\"ChangeActions\":[{\"ChangeActionType\":1,\"TasksAdded\":[{\"TaskID\":\"T9\",\"Title\":\"Check blood pressure\"}]}]}]}");
            // putviewedtodochange answers with success, so reporting the change as seen does not
            // fail.
            portal.publish(todo + "putviewedtodochange", "application/json", "{\"Success\":true}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS");

            // the To Do changes alert opens the list on its changes
            Intent open = ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(),
                    new ToDoComponentAPI().getToDoFragmentWithFilter(patient, true));
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();
            View root = screen.get().getWindow().getDecorView();

            TextView added = waitFor(root, "Check blood pressure");
            assertNotNull("the added task is not listed", added);
            View row = added;
            // The loop climbs from the added task's title to the change container, which is the
            // view that takes the click.
            while (row.getId() != com.brivitra.patientengagement.todo.R.id.wp_todo_change_container) {
                row = (View) row.getParent();
            }
            row.performClick();
            assertNotNull("the change is not shown", waitFor(root, "Your care plan was updated"));
            // The report is read only after the portal has recorded it, because the click alone
            // does not guarantee the request has been sent yet.
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/putviewedtodochange") != null);
            PortalServer.Request seen = CorePortal.request(portal, "/putviewedtodochange");
            assertNotNull("the change was not reported as seen", seen);
            assertTrue(seen.body, seen.body.contains("\"ChangeID\":\"C1\"") && seen.body.contains("\"ChangeDAT\":\"66000\""));
        }
    }

    @Test
    public void opensOnTheOverdueTasks() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String todo = "rest_2017/0/";
            // The task is due two days ago, so it is overdue on whatever day the test runs.
            portal.publish(todo + "gettodos", "application/json", tasks("Refill the pill box", -2));
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS");

            // the overdue link of the To Do list
            Intent open = ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(), new ToDoComponentAPI().getToDoFragment(patient));
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();

            assertNotNull("the overdue task is not shown", waitFor(screen.get().getWindow().getDecorView(), "Refill the pill box"));
            // The overdue view is found by its fragment tag in the activity's manager.
            assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("ToDo.tasks.ToDoOverdueTaskFragment"));
        }
    }

    @Test
    public void theProgressTabShowsHowManyTasksOfEachKindWereDone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String todo = "rest_2017/0/";
            portal.publish(todo + "gettodos", "application/json", tasks("Walk twenty minutes", 0));
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            // One progress entry of content type 0 with 3 of 4 done, which is expected to show as
            // 3/4 next to the General label.
            portal.publish("rest_2019/0/GetProgressData", "application/json",
                    "{\"ProgressList\":[{\"ContentType\":0,\"Complete\":3,\"Total\":4}]}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features><Available2019Features>1024</Available2019Features>", "ASSIGNEDTASKS");

            Intent open = SpringboardFeature.TODO.getComponentIntent(RuntimeEnvironment.getApplication(), patient);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();
            View root = screen.get().getWindow().getDecorView();
            TextView tab = waitFor(root, "Progress");
            assertNotNull("no progress tab", tab);
            ((View) tab.getParent()).performClick();

            TextView done = waitFor(root, "3/4");
            assertNotNull("the general tasks' progress is not shown", done);
            assertNotNull(CorePortal.find((View) done.getParent(), "General"));
            // The loop checks requests only once at least three progress requests are recorded.
            // Every one of them must carry Days 6, 29 or 89 and a ClientDate.
            CorePortal.idleUntil(() -> portal.getRequests().stream().filter(r -> r.path.endsWith("/GetProgressData")).count() >= 3);
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.endsWith("/GetProgressData")) {
                    assertTrue(request.body, request.body.matches(".*\"Days\":(6|29|89).*") && request.body.contains("\"ClientDate\":"));
                }
            }
        }
    }

    @Test
    public void theTasksComeBackWhenTheServerRefusesTheDevicesTimeZone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String todo = "rest_2017/0/";
            // The replace attaches AdditionalTimeZoneSettings to the single IsNotifOn field that
            // tasks() emits. The settings offer only UTC while naming a different notification
            // zone, which is what the prompt clicked below relies on.
            portal.publish(todo + "gettodos", "application/json", tasks("Walk twenty minutes", 0).replace("\"IsNotifOn\":true", "\"IsNotifOn\":true,"
                    + "\"AdditionalTimeZoneSettings\":{\"AlertWhenTimeZoneDiffers\":true,\"AvailableTimeZones\":[\"UTC\"],\"NotificationTimeZoneTitle\":\"America/New_York\"}"));
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            // The zone update answers Success false, so the server refuses the chosen zone.
            portal.publish("rest_2018/0/putnotificationtimezonesetting", "application/json", "{\"Success\":false}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>24576</Available2017Features>"
                    + "<Available2018Features>33554432</Available2018Features>", "ASSIGNEDTASKS", "ASSIGNEDTASKSPERSONALIZETIME");

            Intent open = SpringboardFeature.TODO.getComponentIntent(RuntimeEnvironment.getApplication(), patient);
            View root = Robolectric.buildActivity(ComponentActivity.class, open).setup().get().getWindow().getDecorView();
            assertNotNull("the task is not listed", waitFor(root, "Walk twenty minutes"));
            // the time zone prompt's "Use Coordinated Universal Time"
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/putnotificationtimezonesetting") != null);
            // The task must still be listed after the refused update, not replaced by a loading
            // state.
            assertNotNull("the list stays loading", waitFor(root, "Walk twenty minutes"));
        }
    }

    /**
     * Lambdas can only read effectively final locals, so the match is kept in a one-element array
     * that the poll condition writes. The result is whatever the last poll found, and callers
     * assert that it is not null.
     */
    static TextView waitFor(View root, String text) throws InterruptedException {
        TextView[] found = new TextView[1];
        CorePortal.idleUntil(() -> (found[0] = CorePortal.find(root, text)) != null);
        return found[0];
    }
}
