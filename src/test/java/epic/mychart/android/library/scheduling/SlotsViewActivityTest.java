/*
 * Robolectric tests of scheduling: the slot list screen, the slot review screen, and SlotLoader on
 * its own. The default time zone is set to UTC for each test and restored afterwards, so date
 * parsing and formatting do not depend on the host's zone. The first test follows one slot from
 * the listed times, through review, to the booked visit, checking each request body along the way.
 * The second test checks that a loader's answer lands on the day it was asked for.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.DateUtil;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SlotsViewActivityTest {

    /**
     * Holds the host's zone between fixZone and restoreZone. TimeZone.setDefault affects the whole
     * JVM, so leaving UTC set would leak into other tests.
     */
    private TimeZone zone;

    @Before
    public void fixZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The times screen asks for the first day's slots with the chosen doctor and lists them; a tap opens the review
     * of that time, where booking needs the required comment, posts the slot with it and opens the new visit.
     */
    @Test
    public void showsTheFirstDaysTimesAndBooksATappedOneWithTheRequiredComment() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "MOBSCHED", "APPTREVIEW");
            // One slot with a single appointment, pool and option, naming provider P1 at
            // department D1, which is the pair the intent below asks for.
            portal.publish("rest_2011/0/scheduling/slots", "text/xml", "<Slots><Slot><Date>2026-03-05</Date><Time>09:30:00</Time><Length>30</Length>"
                    + "<Appointments><SlotAppointment><Index>1</Index><Pools><SlotAppointmentPool><Index>1</Index><Options>"
                    + "<SlotAppointmentPoolOption><Line>1</Line><VisitTypeID>VT1</VisitTypeID><Date>2026-03-05</Date><Time>09:30:00</Time>"
                    + "<Length>30</Length><Resource><Provider><ID>P1</ID><Name>Dr. Smith</Name></Provider>"
                    + "<Department><ID>D1</ID><Name>North Clinic</Name></Department></Resource></SlotAppointmentPoolOption>"
                    + "</Options></SlotAppointmentPool></Pools></SlotAppointment></Appointments></Slot></Slots>");
            // The review answer sets CommentsRequired to true and carries one warning string,
            // which the screen is expected to show as the referral-required text.
            portal.publish("rest_2011/0/scheduling/slotReview", "text/xml", "<SlotReviewInformation>"
                    + "<CommentsRequired>true</CommentsRequired><Date>2026-03-05</Date><Time>09:30:00</Time><Length>30</Length>"
                    + "<VisitType><ID>VT1</ID><Name>Sick visit</Name></VisitType>"
                    + "<Warnings><string>referralrequired</string></Warnings></SlotReviewInformation>");
            // The booking answer reports success with CSN C77, which the visit opened afterwards
            // must carry.
            portal.publish("rest_2011/0/scheduling/post", "text/xml", "<PostAppointmentInformation>"
                    + "<Success>true</Success><CSN>C77</CSN></PostAppointmentInformation>");
            // Maps each provider ID to its department IDs. The request bodies are checked for this
            // P1 and D1 pair.
            HashMap<String, ArrayList<String>> providers = new HashMap<>();
            providers.put("P1", new ArrayList<>(Collections.singletonList("D1")));

            // The start and end dates are one day apart. 5 appears in the bodies as
            // ReasonForVisitIndex, null is passed through as is, and the origin is the
            // appointments screen.
            Intent intent = SlotsViewActivity.createIntent(RuntimeEnvironment.getApplication(), providers,
                    DateUtil.parse("2026-03-05", DateUtil.DateStyle.SERVER_DATE), DateUtil.parse("2026-03-06", DateUtil.DateStyle.SERVER_DATE),
                    5, null, ScheduleStartActivity.ScheduleOrigin.APPOINTMENTS_ACTIVITY);
            ActivityController<SlotsViewActivity> screen = Robolectric.buildActivity(SlotsViewActivity.class, intent).setup();
            // Lets the first slots request finish and the list fill before the request log and the
            // list are read.
            CorePortal.idle(60);

            PortalServer.Request first = CorePortal.request(portal, "/rest_2011/0/scheduling/slots");
            assertNotNull(CorePortal.requests(portal), first);
            // Although the range covers two days, only the first day is requested: StartDate and
            // EndDate are both that day.
            assertTrue(first.body, first.body.contains("<ReasonForVisitIndex>5</ReasonForVisitIndex>")
                    && first.body.contains("<StartDate>2026-03-05</StartDate>") && first.body.contains("<EndDate>2026-03-05</EndDate>")
                    && first.body.contains("<ProviderID>P1</ProviderID>") && first.body.contains("<ID>D1</ID>"));

            ListView list = screen.get().findViewById(R.id.SlotsView_SlotList);
            String shown = CorePortal.texts(list);
            assertTrue(shown, shown.contains("Dr. Smith") && shown.contains("North Clinic"));

            // Tapping the first row records a start of SlotReviewActivity but does not run it, so
            // the test builds that activity itself from the recorded intent.
            list.performItemClick(list.getChildAt(0), 0, 0);
            Intent review = shadowOf(screen.get()).getNextStartedActivity();
            assertNotNull(review);
            assertEquals(SlotReviewActivity.class.getName(), review.getComponent().getClassName());

            // The review of the tapped time: booking it needs the required comment, posts the slot with it, and opens the new visit in the list.
            ActivityController<SlotReviewActivity> reviewScreen = Robolectric.buildActivity(SlotReviewActivity.class, review).setup();
            CorePortal.idle(40);
            PortalServer.Request reviewed = CorePortal.request(portal, "/rest_2011/0/scheduling/slotReview");
            assertNotNull(CorePortal.requests(portal), reviewed);
            assertTrue(reviewed.body, reviewed.body.contains("<ReasonForVisitIndex>5</ReasonForVisitIndex>")
                    && reviewed.body.contains("<ProviderID>P1</ProviderID>") && reviewed.body.contains("<ID>D1</ID>")
                    && reviewed.body.contains("<Date>2026-03-05</Date><Time>09:30:00</Time>"));
            shown = CorePortal.texts(reviewScreen.get().getWindow().getDecorView());
            assertTrue(shown, shown.contains(reviewScreen.get().getString(R.string.wp_slotreview_referralrequired)));

            // While the comments field is empty, tapping Schedule must send nothing to the post
            // path.
            reviewScreen.get().findViewById(R.id.SlotReview_Schedule).performClick();
            CorePortal.idle(10);
            assertNull(CorePortal.request(portal, "/rest_2011/0/scheduling/post"));

            ((EditText) reviewScreen.get().findViewById(R.id.SlotReview_Comments)).setText("Cough for a week");
            // Once a comment is typed, the same tap posts the slot. The comment travels inside a
            // CDATA section of the body, together with the slot's time.
            reviewScreen.get().findViewById(R.id.SlotReview_Schedule).performClick();
            CorePortal.idle(30);
            PortalServer.Request post = CorePortal.request(portal, "/rest_2011/0/scheduling/post");
            assertNotNull(CorePortal.requests(portal), post);
            assertTrue(post.body, post.body.contains("<![CDATA[Cough for a week]]>") && post.body.contains("<Time>09:30:00</Time>"));

            // The screen opened after booking carries the CSN from the post answer in the
            // appointments CSN extra.
            Intent next = shadowOf(reviewScreen.get()).getNextStartedActivity();
            assertNotNull(next);
            assertEquals("C77", next.getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN"));
        }
    }

    /** A day's slots stay with that day when the loader is pointed at another day before the answer comes. */
    @Test
    public void slotsGoToTheDayAskedForWhenTheLoaderMovesOnBeforeTheAnswer() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "MOBSCHED", "APPTREVIEW");
            portal.publish("rest_2011/0/scheduling/slots", "text/xml", "<Slots><Slot><Date>2026-03-05</Date><Time>09:30:00</Time>"
                    + "<Length>30</Length></Slot></Slots>");
            HashMap<String, ArrayList<String>> providers = new HashMap<>();
            providers.put("P1", new ArrayList<>(Collections.singletonList("D1")));
            // One DaySchedule for each day. The loader is created for the first day only.
            DaySchedule asked = new DaySchedule(DateUtil.parse("2026-03-05", DateUtil.DateStyle.SERVER_DATE));
            DaySchedule next = new DaySchedule(DateUtil.parse("2026-03-06", DateUtil.DateStyle.SERVER_DATE));

            // 5 is the same reason-for-visit index as in the first test, false is passed through
            // as is, and providers is the same P1 to D1 map.
            SlotLoader loader = new SlotLoader(5, asked, false, providers);
            // Starts the slots request with a callback that does nothing. The answer arrives
            // asynchronously.
            loader.loadSlots(null, day -> { });
            // Moving the loader to the next day before the answer arrives is the race under test.
            loader.setDay(next);
            // Waits until either day has slots, so the wait ends whichever day receives them.
            CorePortal.idleUntil(() -> !asked.getSlots().isEmpty() || !next.getSlots().isEmpty());

            // The one published slot must land on the day originally asked for, and the new day
            // must stay empty.
            assertEquals(CorePortal.requests(portal), 1, asked.getSlots().size());
            assertTrue(next.getSlots().isEmpty());
        }
    }
}
