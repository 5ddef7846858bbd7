package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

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
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SlotReviewActivityTest {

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

    private static PortalServer.Request find(PortalServer portal, String path) {
        for (PortalServer.Request request : portal.getRequests()) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    /** Booking a reviewed time needs the required comment, posts the slot with it, and opens the new visit in the list. */
    @Test
    public void bookingPostsTheSlotWithTheRequiredCommentAndOpensTheNewVisit() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "MOBSCHED", "APPTREVIEW");
            portal.publish("rest_2011/0/scheduling/slotReview", "text/xml", "<SlotReviewInformation>"
                    + "<CommentsRequired>true</CommentsRequired><Date>2026-03-05</Date><Time>09:30:00</Time><Length>30</Length>"
                    + "<VisitType><ID>VT1</ID><Name>Sick visit</Name></VisitType>"
                    + "<Warnings><string>referralrequired</string></Warnings></SlotReviewInformation>");
            portal.publish("rest_2011/0/scheduling/post", "text/xml", "<PostAppointmentInformation>"
                    + "<Success>true</Success><CSN>C77</CSN></PostAppointmentInformation>");
            Slot slot = XmlUtils.parseListFromString("<Slots><Slot><Date>2026-03-05</Date><Time>09:30:00</Time><Length>30</Length>"
                    + "<Appointments></Appointments></Slot></Slots>", "Slot", Slot.class).getObjects().get(0);
            HashMap<String, ArrayList<String>> providers = new HashMap<>();
            providers.put("P1", new ArrayList<>(Collections.singletonList("D1")));

            Intent intent = SlotReviewActivity.createIntent(RuntimeEnvironment.getApplication(), slot, 5, providers,
                    ScheduleStartActivity.ScheduleOrigin.APPOINTMENTS_ACTIVITY);
            ActivityController<SlotReviewActivity> screen = Robolectric.buildActivity(SlotReviewActivity.class, intent).setup();
            CorePortal.idle(40);
            PortalServer.Request review = find(portal, "/rest_2011/0/scheduling/slotReview");
            assertNotNull(CorePortal.requests(portal), review);
            assertTrue(review.body, review.body.contains("<ReasonForVisitIndex>5</ReasonForVisitIndex>")
                    && review.body.contains("<ProviderID>P1</ProviderID>") && review.body.contains("<ID>D1</ID>")
                    && review.body.contains("<Date>2026-03-05</Date><Time>09:30:00</Time>"));
            String shown = CorePortal.texts(screen.get().getWindow().getDecorView());
            assertTrue(shown, shown.contains(screen.get().getString(R.string.wp_slotreview_referralrequired)));

            screen.get().findViewById(R.id.SlotReview_Schedule).performClick();
            CorePortal.idle(10);
            assertNull(find(portal, "/rest_2011/0/scheduling/post"));

            ((EditText) screen.get().findViewById(R.id.SlotReview_Comments)).setText("Cough for a week");
            screen.get().findViewById(R.id.SlotReview_Schedule).performClick();
            CorePortal.idle(30);
            PortalServer.Request post = find(portal, "/rest_2011/0/scheduling/post");
            assertNotNull(CorePortal.requests(portal), post);
            assertTrue(post.body, post.body.contains("<![CDATA[Cough for a week]]>") && post.body.contains("<Time>09:30:00</Time>"));

            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertNotNull(next);
            assertEquals("C77", next.getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN"));
        }
    }
}
