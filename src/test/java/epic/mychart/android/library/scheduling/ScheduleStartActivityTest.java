/*
 * Signs in to a local portal, publishes the scheduling information, visit-type and provider
 * replies, and opens the scheduling start screen. It checks that the screen shows the first
 * reason, the doctor marked as primary, and that doctor's center. Pressing find times must then
 * open the slots screen with that doctor's departments and the chosen reason.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleStartActivityTest {

    /** Scheduling shows the first reason and the patient's own doctor, and looks for times with that doctor's department. */
    @Test
    public void startPicksTheReasonAndPrimaryDoctorAndOpensTheirTimes() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "MOBSCHED", "APPTREVIEW");
            portal.publish("rest_2011/0/scheduling/information", "text/xml", "<SchedulingInformation><Allowed>true</Allowed>"
                    + "<ReasonsForVisit><ReasonForVisit><ID>5</ID><Name>Sick visit</Name></ReasonForVisit>"
                    + "<ReasonForVisit><ID>6</ID><Name>Physical</Name></ReasonForVisit></ReasonsForVisit></SchedulingInformation>");
            // Visit types are published only for reason 5, the first reason, so the screen must
            // ask for them for Sick visit; a request for Physical (6) would find no reply.
            portal.publish("rest_2011/0/scheduling/visitTypes/5", "text/xml", "<VisitTypeInformation><VisitType><ID>VT1</ID>"
                    + "<Name>Sick visit</Name><CanSchedule>true</CanSchedule><AllowedStartDate>2026-03-05</AllowedStartDate>"
                    + "<AllowedEndDate>2026-03-20</AllowedEndDate></VisitType></VisitTypeInformation>");
            // Dr. Other comes first but has IsPCP false, so showing Dr. Smith proves the choice
            // follows IsPCP, not list order.
            portal.publish("rest_2011/0/scheduling/providers/5", "text/xml", "<SchedulingProvidersInformation><CanSchedule>true</CanSchedule>"
                    + "<Centers><Center><ID>C1</ID><Name>Main Campus</Name></Center></Centers>"
                    + "<SchedulingDepartments><SchedulingDepartment><ID>D1</ID><Name>North Clinic</Name><Center><ID>C1</ID><Name>Main Campus</Name></Center></SchedulingDepartment></SchedulingDepartments>"
                    + "<SchedulingProviders>"
                    + "<SchedulingProvider><ID>P2</ID><Name>Dr. Other</Name><IsPCP>false</IsPCP><DepartmentIDs><string>D1</string></DepartmentIDs></SchedulingProvider>"
                    + "<SchedulingProvider><ID>P1</ID><Name>Dr. Smith</Name><IsPCP>true</IsPCP><DepartmentIDs><string>D1</string></DepartmentIDs></SchedulingProvider>"
                    + "</SchedulingProviders></SchedulingProvidersInformation>");

            Intent intent = ScheduleStartActivity.createIntent(RuntimeEnvironment.getApplication(), ScheduleStartActivity.ScheduleOrigin.MAIN_ACTIVITY);
            ActivityController<ScheduleStartActivity> screen = Robolectric.buildActivity(ScheduleStartActivity.class, intent).setup();
            // Lets the screen's requests and their replies finish before its text is read.
            CorePortal.idle(60);

            String shown = CorePortal.texts(screen.get().getWindow().getDecorView());
            // The failure message adds the portal's request list, showing which endpoints were or
            // were not called.
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Sick visit"));
            assertTrue(shown, shown.contains("Dr. Smith"));
            assertTrue(shown, shown.contains("Main Campus"));

            screen.get().findViewById(R.id.ScheduleStart_FindAvailableTimes).performClick();
            Intent slots = shadowOf(screen.get()).getNextStartedActivity();
            // getNextStartedActivity returns null when nothing was started, hence this check
            // before reading the component.
            assertNotNull(slots);
            assertEquals(SlotsViewActivity.class.getName(), slots.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            HashMap<String, ArrayList<String>> departments = (HashMap<String, ArrayList<String>>)
                    slots.getSerializableExtra("epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider_ids");
            // Only P1 appears, mapped to D1; P2 is left out even though it shares department D1.
            assertEquals("{P1=[D1]}", departments.toString());
            // The reason is passed as the long 5, which is the ID of Sick visit.
            assertEquals(5L, slots.getLongExtra("epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_reason_index", -1));
        }
    }
}
