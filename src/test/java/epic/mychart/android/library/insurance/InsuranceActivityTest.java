/*
 * Drives the insurance screens against a local PortalServer, with the INSURANCE feature included
 * at sign-in. The first test lists two coverages, taps the second and checks that its id is passed
 * to CoverageDetailsActivity, which then fetches that coverage's ID card and shows it in a
 * WebView. The second test shows that a single coverage skips the list: the list screen passes
 * both the id and the card HTML onward and finishes. The third test shows the no-coverages view
 * when the response has no Coverages element.
 */
package epic.mychart.android.library.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class InsuranceActivityTest {

    /**
     * Intent extra keys that the test reads back from the intents the screens start.
     */
    private static final String COVERAGE_ID = "epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID";
    private static final String COVERAGE_CARD = "epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD";

    @Test
    public void coveragesAreListedAndTheTappedOnesCardIsLoaded() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "INSURANCE");
            portal.publish("rest_2014/0/insurance/getcoverages", "text/xml", "<CoveragesResponse><Coverages>"
                    + "<Coverage><CoverageID>C1</CoverageID><DisplayName>Blue Plan</DisplayName><MemberID>M-111</MemberID></Coverage>"
                    + "<Coverage><CoverageID>C2</CoverageID><DisplayName>Dental Plus</DisplayName><MemberID>M-222</MemberID></Coverage>"
                    + "</Coverages></CoveragesResponse>");
            // Only the second coverage's card is published, so the card request must put the
            // tapped coverage's id in its path.
            portal.publish("rest_2014/0/insurance/getidcard/C2", "text/xml",
                    "<IDCardResponse><HTMLString>&lt;p&gt;Dental card&lt;/p&gt;</HTMLString></IDCardResponse>");

            ActivityController<InsuranceActivity> list = Robolectric.buildActivity(InsuranceActivity.class).setup();
            // Waiting for the last coverage name means the whole list has been built.
            CorePortal.idleUntilShown(list.get().getWindow().getDecorView(), "Dental Plus");

            String shown = CorePortal.texts(list.get().getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Blue Plan") && shown.contains("Dental Plus"));
            assertTrue(shown, shown.contains("M-222"));

            LinearLayout rows = list.get().findViewById(R.id.wp_coveragesList);
            // Rows are the LinearLayout's children in response order, so index 1 is the second
            // coverage.
            rows.getChildAt(1).performClick();
            Intent details = shadowOf(list.get()).getNextStartedActivity();
            assertNotNull(details);
            assertEquals(CoverageDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals("C2", details.getStringExtra(COVERAGE_ID));

            // The details screen is launched from the recorded intent, the way the platform would
            // start it.
            ActivityController<CoverageDetailsActivity> card = Robolectric.buildActivity(CoverageDetailsActivity.class, details).setup();
            WebView idCard = card.get().findViewById(R.id.wp_idCard);
            // The card loads asynchronously, and the WebView becomes visible only after it has
            // loaded.
            CorePortal.idleUntil(() -> idCard.getVisibility() == View.VISIBLE);
            assertTrue(CorePortal.requests(portal), CorePortal.requests(portal).contains("GET /rest_2014/0/insurance/getidcard/C2"));
            assertEquals(View.VISIBLE, idCard.getVisibility());
        }
    }

    @Test
    public void aSingleCoverageOpensItsCardStraightAway() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "INSURANCE");
            portal.publish("rest_2014/0/insurance/getcoverages", "text/xml", "<CoveragesResponse><Coverages>"
                    + "<Coverage><CoverageID>C1</CoverageID><DisplayName>Blue Plan</DisplayName><MemberID>M-111</MemberID></Coverage>"
                    + "</Coverages></CoveragesResponse>");
            portal.publish("rest_2014/0/insurance/getidcard/C1", "text/xml",
                    "<IDCardResponse><HTMLString>&lt;p&gt;Blue card&lt;/p&gt;</HTMLString></IDCardResponse>");

            ActivityController<InsuranceActivity> list = Robolectric.buildActivity(InsuranceActivity.class).setup();
            // With exactly one coverage the list screen finishes without any user input, so the
            // test waits for that.
            CorePortal.idleUntil(() -> list.get().isFinishing());

            Intent details = shadowOf(list.get()).getNextStartedActivity();
            assertNotNull(CorePortal.requests(portal), details);
            assertEquals("C1", details.getStringExtra(COVERAGE_ID));
            // The card HTML arrives XML-escaped in the response and is passed on in unescaped
            // form.
            assertEquals("<p>Blue card</p>", details.getStringExtra(COVERAGE_CARD));
            assertTrue(list.get().isFinishing());
        }
    }

    @Test
    public void aResponseWithoutCoveragesShowsTheNoCoveragesMessage() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "INSURANCE");
            // The response has no Coverages element at all, not an empty one.
            portal.publish("rest_2014/0/insurance/getcoverages", "text/xml", "<CoveragesResponse></CoveragesResponse>");

            ActivityController<InsuranceActivity> list = Robolectric.buildActivity(InsuranceActivity.class).setup();
            View loading = list.get().findViewById(R.id.wp_loading_dialog);
            // The loading indicator going away shows that the coverages request has been handled.
            CorePortal.idleUntil(() -> loading.getVisibility() == View.GONE);
            assertEquals(CorePortal.requests(portal), View.GONE, loading.getVisibility());
            assertEquals(View.VISIBLE, list.get().findViewById(R.id.wp_noCoveragesView).getVisibility());
        }
    }
}
