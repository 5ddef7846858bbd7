/*
 * Checks the test results list and the encounter results tab against a local portal server. The
 * first three tests sign in with the lab features and open the list through the springboard
 * feature intent. They check that paging fetches the first page and then the page named by the
 * next link, that tapping a row starts the detail activity with the result's id, and that a result
 * date is shown. The last test opens the encounter results fragment, clicks its All tab, and
 * expects the patient-wide list in place of the stay's results.
 */
package com.brivitra.patientengagement.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.utilities.CorePortal;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TestResultsComponentTest {

    @Test
    public void testResultsScreenListsThePatientsResultsPageByPage() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // An empty sign-in XML string, plus the two feature names that grant the lab list and
            // the lab details.
            CorePortal.signIn(portal, null, "", "LABS", "LABDETAILS");
            Context context = RuntimeEnvironment.getApplication();
            // The first page is published at the path ending in "(null)", the path the list
            // requests before it has a next link; NextLabLink gives the path segment of the
            // following page.
            portal.publish("rest/0/testList/(null)", "application/json", "{\"TestList\":["
                    + "{\"ObjectID\":\"R1\",\"Name\":\"Lipid Panel\",\"OrderedBy\":\"Dr. Grey\"},"
                    + "{\"ObjectID\":\"R2\",\"Name\":\"Basic Metabolic Panel\",\"IsAbnormal\":true}"
                    + "],\"NextLabLink\":\"PAGE2\"}");
            // An empty next link ends paging, so no third page request follows.
            portal.publish("rest/0/testList/PAGE2", "application/json", "{\"TestList\":["
                    + "{\"ObjectID\":\"R3\",\"Name\":\"Hemoglobin A1c\"}"
                    + "],\"NextLabLink\":\"\"}");

            Intent intent = SpringboardFeature.TEST_RESULTS_LIST.getComponentIntent(context, Session.getPatientContext());
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, intent).setup();

            final android.view.View root = screen.get().getWindow().getDecorView();
            // the list asks for the next page when its loading row shows
            CorePortal.idleUntil(() -> CorePortal.texts(root).contains("Hemoglobin A1c"));
            String shown = CorePortal.texts(root);
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Lipid Panel"));
            assertTrue(shown, shown.contains("Dr. Grey"));
            // a result without an ordering provider says so
            assertTrue(shown, shown.contains(context.getString(R.string.wp_test_results_no_ordering_provider)));
            assertTrue(shown, shown.indexOf("Basic Metabolic Panel") > shown.indexOf("Lipid Panel"));
            assertTrue(shown, shown.indexOf("Hemoglobin A1c") > shown.indexOf("Basic Metabolic Panel"));
            // endsWith checks that the last two requests were the first page and then page two, in
            // that order, with nothing after them.
            assertTrue(CorePortal.requests(portal), CorePortal.requests(portal).endsWith("GET /rest/0/testList/(null)\nGET /rest/0/testList/PAGE2\n"));
        }
    }

    @Test
    public void tappingAResultOpensItsDetail() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "LABS", "LABDETAILS");
            Context context = RuntimeEnvironment.getApplication();
            portal.publish("rest/0/testList/(null)", "application/json",
                    "{\"TestList\":[{\"ObjectID\":\"R1\",\"Name\":\"Lipid Panel\"}],\"NextLabLink\":\"\"}");

            Intent intent = SpringboardFeature.TEST_RESULTS_LIST.getComponentIntent(context, Session.getPatientContext());
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, intent).setup();
            CorePortal.idleUntilShown(screen.get().getWindow().getDecorView(), "Lipid Panel");

            RecyclerView list = screen.get().findViewById(R.id.wp_testreults_recyclerview);
            // In this test, adapter position 0 holds the only result row; clicking it goes through
            // the list's item click handling.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent detail = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(TestResultDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The detail intent carries the result's ObjectID under the "id" extra.
            assertEquals("R1", detail.getStringExtra("id"));
        }
    }

    @Test
    public void aResultsDateIsShown() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "LABS", "LABDETAILS");
            portal.publish("rest/0/testList/(null)", "application/json",
                    "{\"TestList\":[{\"ObjectID\":\"R1\",\"Name\":\"Lipid Panel\",\"ResultDate\":\"2024-03-05T12:00:00Z\"}],\"NextLabLink\":\"\"}");

            Intent intent = SpringboardFeature.TEST_RESULTS_LIST.getComponentIntent(RuntimeEnvironment.getApplication(), Session.getPatientContext());
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, intent).setup();
            CorePortal.idleUntilShown(screen.get().getWindow().getDecorView(), "Lipid Panel");
            String shown = CorePortal.texts(screen.get().getWindow().getDecorView());
            // The instant is expected in month/day/year form without zero padding. The time is
            // midday UTC, so most default time zones keep the same calendar day.
            assertTrue(shown, shown.contains("3/5/2024"));
        }
    }

    @Test
    public void aStaysAllTabListsThePatientsResults() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<NowContextID>1</NowContextID>", "LABS", "LABDETAILS");
            // Sets up the encounter that the results fragment is opened for; the stay tab is
            // served by its own endpoint.
            EncounterContext stay = CorePortal.nowEncounter(portal, "WB_RESULTS");
            // The stay list uses a different endpoint and response shape, and its single next-item
            // entry marked done ends paging.
            portal.publish("rest_2017/0/TestResults/List", "application/json", "{\"Response\":{\"TestList\":["
                    + "{\"ObjectID\":\"S1\",\"Name\":\"Blood Culture\"}],\"nextLabMap\":[{\"NextItemID\":\"\",\"Done\":true}]}}");
            portal.publish("rest/0/testList/(null)", "application/json",
                    "{\"TestList\":[{\"ObjectID\":\"R1\",\"Name\":\"Lipid Panel\"}],\"NextLabLink\":\"\"}");

            ITestResultsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(), api.getEncounterTestResultsFragment(stay, "Results"))).setup();
            android.view.View root = screen.get().getWindow().getDecorView();
            CorePortal.idleUntilShown(root, "Blood Culture");
            android.view.View tab = CorePortal.find(root, "All");
            // The "All" label may sit inside a non-clickable view, so the loop climbs parents
            // until it reaches the clickable tab.
            while (!tab.isClickable()) {
                tab = (android.view.View) tab.getParent();
            }
            tab.performClick();
            CorePortal.idleUntilShown(root, "Lipid Panel");
            String shown = CorePortal.texts(root);
            // The stay result must be gone, showing that the All tab replaces the list rather than
            // adding to it.
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Lipid Panel") && !shown.contains("Blood Culture"));
        }
    }
}
