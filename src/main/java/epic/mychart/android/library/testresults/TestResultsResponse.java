/*
 * Parses the GetTestResultsResponse XML of the H2G path into a page of test results and the
 * per-organization paging trackers. TestResultsActivity appends these results to its list and
 * replaces its trackers with the parsed ones.
 */
package epic.mychart.android.library.testresults;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestResultsResponse implements XmlParsable {
    private DataContainer<TestResultHeader> testResults;
    private List<IncrementalLoadingTracker> loadingTrackers;

    /**
     * Both members start empty, so the getters return non-null values even when the response has
     * neither tag.
     */
    public TestResultsResponse() {
        testResults = new DataContainer<>();
        loadingTrackers = new ArrayList<>();
    }

    @Override
    public void parseXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException {

        // Reads events until XmlUtils reports that the parent element has ended. Tag names are
        // matched in lower case, and unknown tags are skipped.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, parentName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser)))
                {
                    case "testlist":
                        // A testlist element replaces the whole container instead of adding to it.
                        testResults = XmlUtils.readTypedList(parser, "Test", "TestList", TestResultHeader.class);
                        break;
                    case "nextlabmap":
                        // Cleared first, so a second nextlabmap element replaces the trackers
                        // instead of extending them.
                        loadingTrackers.clear();
                        loadingTrackers.addAll(XmlUtils.readTypedList(parser, "IncrementalLoadingTracker", "nextLabMap", IncrementalLoadingTracker.class).getObjects());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public DataContainer<TestResultHeader> getTestResults() {
        return testResults;
    }

    public List<IncrementalLoadingTracker> getLoadingTrackers() {
        return loadingTrackers;
    }
}
