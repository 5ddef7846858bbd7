/*
 * Tests the flowsheet screens. The first test publishes a Flowsheets response on a signed-in fake
 * portal with one Status 1 and one Status 2 flowsheet. It checks that the list shows the active
 * header, the first flowsheet, the completed header and then the second flowsheet. Tapping the
 * first one must open FlowsheetDetailActivity with that flowsheet in the intent, and the detail
 * screen must then post GetReadings for its episode. The other tests cover the week bar chart and
 * a parcel round trip of readings and flowsheets.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthActivityTest {

    @Test
    public void listShowsActiveAndCompletedFlowsheetsAndOpensTheTappedOne() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Sign-in passes "PTENTDFLSH" as it stands.
            CorePortal.signIn(portal, null, "", "PTENTDFLSH");
            // The list order asserted below places the Status 1 flowsheet under the active header
            // and the Status 2 flowsheet under the completed header.
            portal.publish("rest_2014/0/Flowsheets", "text/xml", "<GetFlowsheetsResponse><Status>Success</Status><Flowsheets>"
                    + "<Flowsheet><EpisodeID>E1</EpisodeID><Name>Blood Pressure</Name><Status>1</Status><EntryMode>1</EntryMode>"
                    + "<Rows><FlowsheetRow><ID>R1</ID><Name>Systolic</Name><Unit>mmHg</Unit></FlowsheetRow></Rows></Flowsheet>"
                    + "<Flowsheet><EpisodeID>E2</EpisodeID><Name>Weight Log</Name><Status>2</Status></Flowsheet>"
                    + "</Flowsheets></GetFlowsheetsResponse>");

            ActivityController<TrackMyHealthActivity> controller = Robolectric.buildActivity(TrackMyHealthActivity.class).setup();
            // Waits until the last expected item is on screen, so the whole list has been loaded
            // and drawn.
            CorePortal.idleUntilShown(controller.get().getWindow().getDecorView(), "Weight Log");

            String shown = CorePortal.texts(controller.get().getWindow().getDecorView());
            String active = controller.get().getString(R.string.wp_flowsheet_active);
            String completed = controller.get().getString(R.string.wp_flowsheet_completed);
            // The failure message includes the requests the fake portal received, to show whether
            // the list was ever fetched.
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Blood Pressure"));
            assertTrue(shown, shown.indexOf(active) < shown.indexOf("Blood Pressure")
                    && shown.indexOf("Blood Pressure") < shown.indexOf(completed)
                    && shown.indexOf(completed) < shown.indexOf("Weight Log"));

            RecyclerView list = findRecycler(controller.get().getWindow().getDecorView());
            assertNotNull(list);
            // Searches the visible list children for the cell titled Blood Pressure and clicks
            // that cell's root view.
            View bloodPressure = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.wp_flowsheet_title);
                if (title != null && "Blood Pressure".contentEquals(title.getText())) {
                    bloodPressure = list.getChildAt(i).findViewById(R.id.wp_flowsheet_root);
                }
            }
            assertNotNull(shown, bloodPressure);
            bloodPressure.performClick();
            // Returns the intent the list activity started in response to the click.
            Intent opened = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals(FlowsheetDetailActivity.class.getName(), opened.getComponent().getClassName());
            Flowsheet chosen = opened.getParcelableExtra(FlowsheetDetailActivity.ARG_FLOWSHEET);
            assertEquals("E1", chosen.getEpisodeId());

            // Building the detail activity from that intent reads the flowsheet back from the
            // extra. The test then waits until the readings request has been sent.
            Robolectric.buildActivity(FlowsheetDetailActivity.class, opened).setup();
            CorePortal.idleUntil(() -> CorePortal.requests(portal).contains("/Flowsheets/GetReadings"));
            PortalServer.Request readings = null;
            // Keeps the last GetReadings request if more than one was sent.
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.endsWith("/Flowsheets/GetReadings")) {
                    readings = request;
                }
            }
            assertNotNull(CorePortal.requests(portal), readings);
            assertTrue(readings.body, readings.body.contains("<EpisodeID>E1</EpisodeID>"));
        }
    }

    @Test
    public void weekBarChartCountsTodaysReadingInItsLastBar() {
        FlowsheetRowWithReadings steps = new FlowsheetRowWithReadings(XmlUtils.parseObject(
                "<FlowsheetRow><ID>R1</ID><Name>Steps</Name><ValueType>1</ValueType></FlowsheetRow>", "FlowsheetRow", FlowsheetRow.class));
        FlowsheetReading today = new FlowsheetReading();
        // The reading is stamped with the current time, so it falls on today.
        today.setInstantTaken(new Date());
        today.setNumericValue(4000);
        steps.addReading(today);

        // The week chart starts at TimePeriod.WEEK's start date and has 8 bars, so today is index
        // 7, the last bar.
        BarData week = FlowsheetGraphBuilder.createBarChart(steps, TimePeriod.WEEK.getStartDate());

        assertEquals(8, week.getSize());
        // A delta of 0 requires the bar to hold exactly the 4000 of today's reading.
        assertEquals(4000, week.getValue(7), 0);
    }

    @Test
    public void readingsAndRowsFromTheServerSurviveAParcel() {
        GetReadingsResponse response = XmlUtils.parseObject("<GetReadingsResponse><Status>Success</Status><Readings><FlowsheetReading>"
                + "<RowID>R1</RowID><InstantTaken>2026-03-05T09:00:00</InstantTaken><NumericValue>70</NumericValue><ValueType>1</ValueType>"
                + "</FlowsheetReading></Readings></GetReadingsResponse>", "GetReadingsResponse", GetReadingsResponse.class);
        // The reading is parsed with no original instant, and it is still null after the parcel.
        FlowsheetReading reading = CorePortal.throughAParcel(response.getReadings().get(0));
        assertEquals("R1", reading.getRowId());
        assertNull(reading.getOriginalInstantTaken());

        Flowsheet flowsheet = CorePortal.throughAParcel(XmlUtils.parseObject("<Flowsheet><EpisodeID>E1</EpisodeID><Name>Blood Pressure</Name><Status>1</Status>"
                + "<EntryMode>1</EntryMode><EntryType>1</EntryType><Rows><FlowsheetRow><ID>R1</ID><Name>Systolic</Name></FlowsheetRow></Rows></Flowsheet>",
                "Flowsheet", Flowsheet.class));
        // getRowMap is keyed by row ID.
        assertEquals("Systolic", flowsheet.getRowMap().get("R1").getName());
        // The row itself has no ValueType, so its value type stays null even though the flowsheet
        // has an EntryType.
        assertNull(flowsheet.getRowMap().get("R1").getValueType());
    }

    /**
     * Depth-first search that returns the first visible RecyclerView. An invisible RecyclerView is
     * not returned, but as a ViewGroup its children are still searched.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView && view.getVisibility() == View.VISIBLE) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
