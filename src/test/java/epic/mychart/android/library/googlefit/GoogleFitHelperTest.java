/*
 * Checks that GoogleFitHelper.syncReadings groups flowsheet readings by data type, posts one
 * AddExternalReadings request per group to a local PortalServer and reports the outcome through a
 * callback. The first run gets a success reply and expects two posts. The second run gets a
 * NotLinked reply and expects DISCONNECTED after only one more post. The reading helper builds
 * readings from XML, and syncPosts filters the server's request log down to the sync endpoint.
 */
package epic.mychart.android.library.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitHelperTest {

    /**
     * Builds a numeric reading through the app's own XML parsing; only the data type and value
     * vary, and the time taken is fixed.
     */
    private static FlowsheetReading reading(int dataType, String value) {
        return XmlUtils.parseObject("<FlowsheetReading><DataType>" + dataType + "</DataType><ValueType>1</ValueType>"
                + "<NumericValue>" + value + "</NumericValue><InstantTaken>2026-03-05T08:00:00</InstantTaken></FlowsheetReading>",
                "FlowsheetReading", FlowsheetReading.class);
    }

    /**
     * Keeps only requests to the sync path, in the order the server logged them, so other traffic
     * the helper causes doesn't change the counts.
     */
    private static List<PortalServer.Request> syncPosts(PortalServer portal) {
        List<PortalServer.Request> posts = new ArrayList<>();
        for (PortalServer.Request request : portal.getRequests()) {
            if (request.path.equals("/rest_2014/Flowsheets/AddExternalReadings")) {
                posts.add(request);
            }
        }
        return posts;
    }

    @Test
    public void syncSendsOneRequestPerDataTypeAndStopsWhenTheLinkIsGone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Two readings share the first data type and one has the second, so grouping by type
            // should give two posts, with the first post carrying two readings.
            List<FlowsheetReading> readings = Arrays.asList(reading(32001, "80.5"), reading(32005, "72"), reading(32001, "81"));
            portal.publish("rest_2014/Flowsheets/AddExternalReadings", "text/xml",
                    "<AddExternalReadingsResponse><Status>Success</Status></AddExternalReadingsResponse>");
            // A one-element array lets the lambda store the result, because a local captured by a
            // lambda must be effectively final.
            final SyncResult[] result = new SyncResult[1];
            GoogleFitHelper.syncReadings(portal.getUrl() + "rest", "DEVICE1", "LINK1", false, null, readings, false, "", true,
                    r -> result[0] = r);
            // The sync finishes asynchronously, so the test runs pending work until the callback
            // has set a result.
            CorePortal.idleUntil(() -> result[0] != null);

            assertEquals(SyncResult.SUCCESS, result[0]);
            List<PortalServer.Request> posts = syncPosts(portal);
            assertEquals(2, posts.size());
            assertTrue(posts.get(0).body, posts.get(0).body.contains("<RowDataType>32001</RowDataType>")
                    && posts.get(0).body.contains("<ExternalLinkID>LINK1</ExternalLinkID>"));
            // Splitting on the opening tag and subtracting one counts its occurrences; the -1
            // limit keeps trailing empty pieces, so two tags give three pieces and 3 − 1 = 2.
            assertEquals(2, posts.get(0).body.split("<NewFlowsheetReading>", -1).length - 1);
            assertTrue(posts.get(1).body, posts.get(1).body.contains("<RowDataType>32005</RowDataType>"));

            portal.publish("rest_2014/Flowsheets/AddExternalReadings", "text/xml",
                    "<AddExternalReadingsResponse><Status>NotLinked</Status></AddExternalReadingsResponse>");
            // Clearing the slot makes the next wait block until the second run's callback, instead
            // of passing at once on the first run's result.
            result[0] = null;
            GoogleFitHelper.syncReadings(portal.getUrl() + "rest", "DEVICE1", "LINK1", false, null, readings, false, "", true,
                    r -> result[0] = r);
            CorePortal.idleUntil(() -> result[0] != null);
            assertEquals(SyncResult.DISCONNECTED, result[0]);
            // The 2 posts of the first run plus 1 means the helper stopped after the first
            // NotLinked reply and never posted the second group.
            assertEquals(3, syncPosts(portal).size());
        }
    }
}
