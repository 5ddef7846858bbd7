/*
 * Drives the test results screens against a fake portal that serves XML. The first test publishes
 * a two-result list plus the detail for one result. It waits until both names are shown, taps the
 * first row, and checks that the detail intent carries that result's ObjectID as the "id" extra.
 * It then starts the detail activity from that same intent and waits for its component row. The
 * second test adds a branding post text, which the list shows as a row after the single result,
 * and checks that tapping that row starts no activity.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TestResultsActivityTest {

    @Test
    public void listShowsTheResultsAndOpensTheDetailOfTheTappedOne() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "LABDETAILS");
            // The service sends the order's name as Name and the result's id as ObjectID.
            portal.publish("rest/0/testList/-1", "text/xml", "<ArrayOfTest><TestList>"
                    + "<Test><Name>Lipid Panel</Name><ObjectID>T100</ObjectID><OrderedBy>Dr. Grey</OrderedBy>"
                    + "<IsAbnormal>true</IsAbnormal><Read>true</Read><ResultDate>2026-03-05T10:30:00</ResultDate></Test>"
                    + "<Test><Name>Glucose</Name><ObjectID>T200</ObjectID><Read>true</Read></Test>"
                    + "</TestList><NextLabLink></NextLabLink></ArrayOfTest>");
            // The detail path ends in the first result's ObjectID, the id the tapped row is
            // expected to pass on to the detail screen.
            portal.publish("rest_2011/0/testDetail/T100", "text/xml", "<TestDetail><Name>Lipid Panel</Name><ObjectID>T100</ObjectID>"
                    + "<Components><Component><Name>Cholesterol</Name><Value>250</Value><Unit>mg/dL</Unit><Flag>A</Flag>"
                    + "<Low>100</Low><High>200</High></Component></Components></TestDetail>");

            // setup() runs create, start and resume, which begins the list load that the next line
            // waits for.
            ActivityController<TestResultsActivity> list = Robolectric.buildActivity(TestResultsActivity.class).setup();
            // Waiting for "Glucose", the second entry, makes sure both rows are bound before the
            // screen text is collected.
            CorePortal.idleUntilShown(list.get().getWindow().getDecorView(), "Glucose");

            String shown = CorePortal.texts(list.get().getWindow().getDecorView());
            // The failure message includes the recorded requests, showing what the screen actually
            // fetched.
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Lipid Panel"));
            assertTrue(shown, shown.contains("Dr. Grey"));
            assertTrue(shown, shown.contains("Glucose"));

            ListView results = list.get().findViewById(R.id.wp_testresults_results_list);
            // Position 0 is the first result, the one with ObjectID T100.
            shadowOf(results).performItemClick(0);
            Intent detail = shadowOf(list.get()).getNextStartedActivity();
            assertNotNull("detail was not opened", detail);
            assertEquals(TestResultDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The extra carries ObjectID rather than Name, and it matches the detail path
            // published above.
            assertEquals("T100", detail.getStringExtra("id"));

            // Building the detail activity from the captured intent gives it the same extras that
            // a real launch would.
            ActivityController<TestResultDetailActivity> detailScreen = Robolectric.buildActivity(TestResultDetailActivity.class, detail).setup();
            CorePortal.idleUntilShown(detailScreen.get().getWindow().getDecorView(), "Cholesterol");
            String detailShown = CorePortal.texts(detailScreen.get().getWindow().getDecorView());
            assertTrue(CorePortal.texts(detailScreen.get().getWindow().getDecorView()) + "\n" + CorePortal.requests(portal), detailShown.contains("Cholesterol"));
            assertTrue(detailShown, detailShown.contains("250"));
            // The order name comes from the detail response, not from the list.
            assertTrue(detailShown, detailShown.contains("Lipid Panel"));
        }
    }

    @Test
    public void tappingThePostTextFooterOpensNothing() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "LABDETAILS");
            // The post text is placed in the current branding strings before the activity is
            // built, so the list can show it.
            BrandingStrings.getCurrentStrings().put("TESTRESULTSPOSTTEXT", "Call us about your results.");
            portal.publish("rest/0/testList/-1", "text/xml", "<ArrayOfTest><TestList>"
                    + "<Test><Name>Glucose</Name><ObjectID>T200</ObjectID><Read>true</Read></Test>"
                    + "</TestList><NextLabLink></NextLabLink></ArrayOfTest>");

            ActivityController<TestResultsActivity> list = Robolectric.buildActivity(TestResultsActivity.class).setup();
            // Waiting for the footer text means the list, including that row, is bound before the
            // tap.
            CorePortal.idleUntilShown(list.get().getWindow().getDecorView(), "Call us about your results.");

            ListView results = list.get().findViewById(R.id.wp_testresults_results_list);
            // Position 1 follows the only result, so it is the post-text footer row.
            shadowOf(results).performItemClick(1);
            // Null means the tap queued no activity start.
            assertNull(shadowOf(list.get()).getNextStartedActivity());
        }
    }
}
