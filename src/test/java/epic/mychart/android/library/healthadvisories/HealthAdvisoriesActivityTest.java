/*
 * Drives the health advisories list and the mark-complete flow against a local PortalServer. The
 * test signs in with the mark-complete feature value and features, publishes three advisories and
 * waits for the list to render. It then checks grouping and order from the visible text, and
 * checks that only the markable advisory shows a mark-complete control. Clicking that control
 * records an intent, which the test uses to launch HealthAdvisoryMarkCompleteActivity itself.
 * There it picks a date, accepts, and inspects the POST the server received and the activity's
 * result.
 */
package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoriesActivityTest {

    /**
     * Passed in the sign-in's Available2017Features element so the portal reports mark-complete as
     * available.
     */
    private static final long MARK_HMTOPIC_COMPLETE = 0x800;
    /**
     * Update block for advisories whose row must hide the mark-complete control.
     */
    private static final String NOT_MARKABLE = "<UpdateInformation><CanMarkAsComplete>false</CanMarkAsComplete></UpdateInformation>";

    @Test
    public void listGroupsTheAdvisoriesAndMarksOneComplete() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<Available2017Features>" + MARK_HMTOPIC_COMPLETE + "</Available2017Features>", "HEALTHADVISORIES", "HMMARKASCOMPLETE");
            // Flu shot is published last, yet the assertions expect it first among the overdue
            // items; it has the lower PriorityKey, so the screen order can't simply follow server
            // order.
            portal.publish("rest_2017/0/healthAdvisory", "text/xml", "<GetHealthAdvisoriesResponse><HealthAdvisories>"
                    + "<HealthAdvisory><TopicId>T2</TopicId><Name>Colonoscopy</Name><Status>100_OVERDUE</Status>"
                    + "<DueDate>2019-04-01</DueDate><PriorityKey>2</PriorityKey>" + NOT_MARKABLE + "</HealthAdvisory>"
                    + "<HealthAdvisory><TopicId>T3</TopicId><Name>Eye exam</Name><Status>500_NOTDUE</Status>" + NOT_MARKABLE + "</HealthAdvisory>"
                    + "<HealthAdvisory><TopicId>T1</TopicId><Name>Flu shot</Name><Status>100_OVERDUE</Status><PriorityKey>1</PriorityKey>"
                    + "<UpdateInformation><CanMarkAsComplete>true</CanMarkAsComplete><IsUpdatePending>false</IsUpdatePending></UpdateInformation>"
                    + "</HealthAdvisory>"
                    + "</HealthAdvisories></GetHealthAdvisoriesResponse>");

            ActivityController<HealthAdvisoriesActivity> list = Robolectric.buildActivity(HealthAdvisoriesActivity.class).setup();
            // Eye exam belongs to the last group, so waiting for it means the whole response has
            // been rendered.
            CorePortal.idleUntilShown(list.get().getWindow().getDecorView(), "Eye exam");

            String shown = CorePortal.texts(list.get().getWindow().getDecorView());
            // Each '|'-ended text containing one of the listed words becomes that word plus a
            // comma, and the second replace trims whatever follows the last comma; for example
            // Overdue|Flu shot| becomes Overdue,Flu shot,.
            String order = shown.replaceAll("[^|]*?(Overdue|Not due|Flu shot|Colonoscopy|Eye exam)[^|]*\\|", "$1,").replaceAll("[^,]*$", "");
            // The failure message adds the server's request log, which shows whether the list
            // request was made at all.
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.indexOf("Flu shot") > 0);
            assertTrue(order, order.startsWith("Overdue,Flu shot,"));
            assertTrue(order, order.indexOf("Flu shot") < order.indexOf("Colonoscopy") && order.indexOf("Colonoscopy") < order.indexOf("Eye exam"));

            // Only rows the RecyclerView has laid out are its children, so the loop checks the
            // rows actually on screen.
            RecyclerView rows = list.get().findViewById(R.id.wp_HealthAdvisories_List);
            View markComplete = null;
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(R.id.wp_title_view);
                if (title != null && "Flu shot".contentEquals(title.getText())) {
                    markComplete = rows.getChildAt(i).findViewById(R.id.wp_advisory_mark_complete_root);
                } else if (title != null) {
                    // Every other titled row must hide the control, because its update block says
                    // it can't be marked complete.
                    assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.wp_advisory_mark_complete_root).getVisibility());
                }
            }
            assertNotNull(markComplete);
            assertEquals(View.VISIBLE, markComplete.getVisibility());
            markComplete.performClick();
            // Under Robolectric the click only records the started intent; the test starts the
            // form from that intent itself below.
            Intent intent = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(HealthAdvisoryMarkCompleteActivity.class.getName(), intent.getComponent().getClassName());

            // The reply is published before the form starts, so the accept's request gets a
            // success response.
            portal.publish("rest_2017/0/healthAdvisory/MarkComplete", "text/xml", "<MarkCompleteResponse><Success>true</Success></MarkCompleteResponse>");
            ActivityController<HealthAdvisoryMarkCompleteActivity> form = Robolectric.buildActivity(HealthAdvisoryMarkCompleteActivity.class, intent).setup();
            String formShown = CorePortal.texts(form.get().getWindow().getDecorView());
            assertTrue(formShown, formShown.contains("Flu shot"));
            DatePicker picker = form.get().findViewById(R.id.wp_advisory_date_picker);
            // DatePicker months are zero-based, so month 2 comes out as the third month in the
            // DateCompleted value asserted below.
            picker.updateDate(2020, 2, 5);
            form.get().findViewById(R.id.wp_advisory_accept_button).performClick();
            // Accept sends the request asynchronously, and the form finishes only after it
            // completes.
            CorePortal.idleUntil(() -> form.get().isFinishing());

            PortalServer.Request sent = null;
            // The loop keeps the last matching request in the log, which is the one the accept
            // produced.
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.endsWith("/healthAdvisory/MarkComplete")) {
                    sent = request;
                }
            }
            assertNotNull(CorePortal.requests(portal), sent);
            assertEquals("POST", sent.method);
            // T1 is the Flu shot advisory, the only one allowed to be marked, and the date is the
            // picked one in year-month-day form.
            assertTrue(sent.body, sent.body.contains("<TopicID>T1</TopicID>") && sent.body.contains("<DateCompleted>2020-03-05</DateCompleted>"));
            assertTrue(form.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());
        }
    }
}
