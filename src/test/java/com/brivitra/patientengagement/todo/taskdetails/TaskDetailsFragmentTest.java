/*
 * Drives the to-do feature end to end against a local PortalServer, and separately checks that a
 * reused task row clears its schedule text. The first test publishes canned responses for the task
 * list, its changes and the submit endpoint, then signs in and opens the to-do screen. It picks
 * create-task from the filter menu, types a title, submits, and inspects the request body the
 * server received. The second test inflates one row layout and binds two tasks into it in turn, as
 * happens when a row is recycled.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;

import org.junit.Test;
import epic.mychart.android.library.components.ComponentActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailsFragmentTest {

    @Test
    public void thePatientCreatesATaskOfTheirOwn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Formatting the current date in UTC puts the sample task's due time on today's UTC
            // date, whatever the machine's time zone.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Paths are published relative to the portal. The submit path is built the same way
            // and is matched later with a leading slash added.
            String todo = "rest_2017/0/";
            portal.publish(todo + "gettodos", "application/json", "{\"Tasks\":[{\"TaskID\":\"T1\",\"Title\":\"Walk twenty minutes\","
                    + "\"TaskInstances\":[{\"TaskInstant\":\"65000\",\"TaskStatus\":{\"Value\":\"0\"},\"DueTime\":\"" + day.format(new Date()) + "T12:00:00Z\"}]}]}");
            portal.publish(todo + "gettodochanges", "application/json", "{\"ToDoChanges\":[]}");
            String submit = "rest_2019/0/submitPatientCreatedTask";
            portal.publish(submit, "application/json", "{\"Success\":true}");
            // Sign-in passes the extra account XML and the feature names the to-do screen checks.
            // The numeric values are passed exactly as given.
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>24576</Available2017Features><Available2019Features>256</Available2019Features>", "ASSIGNEDTASKS", "ASSIGNEDTASKSACTON", "ASSIGNEDTASKSPERSONALIZETIME");

            Intent open = SpringboardFeature.TODO.getComponentIntent(RuntimeEnvironment.getApplication(), patient);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, open).setup();
            View root = screen.get().getWindow().getDecorView();
            // The listed task's title appearing shows that the list request finished and the
            // screen rendered its result.
            CorePortal.idleUntil(() -> CorePortal.find(root, "Walk twenty minutes") != null);

            // The create action sits in the filter menu, which opens as a popup window, so the
            // popup is polled for rather than a dialog.
            shadowOf(screen.get()).clickMenuItem(R.id.wp_menu_todo_filter);
            CorePortal.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertNotNull("no list menu", menu);
            menu.getContentView().findViewById(R.id.wp_menu_todo_filter_item_create_task).performClick();

            // The detail form appears asynchronously, so the name field is polled for before any
            // text is typed.
            CorePortal.idleUntil(() -> root.findViewById(R.id.pctDetailEnterName) != null);
            ((TextView) root.findViewById(R.id.pctDetailEnterName)).setText("Stretch my legs");
            // the user taps save a moment after typing
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            root.findViewById(R.id.wp_pctSubmitButton).performClick();
            // Submission happens in the background. Waiting until the submit path shows up among
            // the recorded requests keeps the lookup below from running too early.
            CorePortal.idleUntil(() -> portal.getRequests().stream().anyMatch(r -> r.path.equals("/" + submit)));
            PortalServer.Request sent = portal.getRequests().stream().filter(r -> r.path.equals("/" + submit)).findFirst().orElse(null);
            assertNotNull("the task was not sent", sent);
            // The body must wrap the task in a Task object and carry the typed title. Using the
            // body as the failure message shows what was actually sent.
            assertTrue(sent.body, sent.body.contains("\"Task\":{") && sent.body.contains("\"Title\":\"Stretch my legs\""));
        }
    }

    @Test
    public void aReusedTaskRowShowsNoTimeOrRepeatForATaskWithoutASchedule() {
        // Inflating with a null parent gives a free-standing cell that both binds write into.
        View cell = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.wp_pct_cell, null);
        // Binding twice into one holder mirrors reuse: first a task built from an empty
        // FrequencyInfo, then a task built without one.
        TaskViewHolder row = new TaskViewHolder(cell, null);
        row.bind(new PatientCreatedTask(new FrequencyInfo()));
        row.bind(new PatientCreatedTask());
        // Both schedule fields must end up empty, so any text left over from the first bind fails
        // the test.
        assertEquals("", ((TextView) cell.findViewById(R.id.pctTime)).getText().toString());
        assertEquals("", ((TextView) cell.findViewById(R.id.pctRepetition)).getText().toString());
    }
}
