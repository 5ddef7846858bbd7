package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class WebServerListAdapterTest {

    /**
     * The filter's result arrives later on the main thread. Each round rebuilds the names, so the
     * last snapshot is returned when the count never matches.
     */
    private static List<String> search(WebServerListAdapter adapter, String text, int expected) throws InterruptedException {
        adapter.getFilter().filter(text);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            names.clear();
            for (int j = 0; j < adapter.getCount(); j++) {
                names.add(adapter.getItem(j).getOrgName());
            }
            if (names.size() == expected) {
                break;
            }
        }
        return names;
    }

    @Test
    public void searchRanksWholePhrasesThenWholeWordsThenPartsAndReadsZipCodesAsStates() throws Exception {
        ArrayList<WebServer> servers = new ArrayList<>(XmlUtils.parseListFromString("<ArrayOfWebServer>"
                + "<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><locations>Wisconsin</locations></WebServer>"
                + "<WebServer><OrgID>ORG2</OrgID><name>Northwood Health</name><locations>Iowa, Minnesota</locations></WebServer>"
                + "<WebServer><OrgID>ORG3</OrgID><name>South Clinic</name><locations>Iowa</locations></WebServer>"
                + "<WebServer><OrgID>ORG4</OrgID><name>Lakeside</name><locations>Texas</locations>"
                + "<ArrayOfOptions><Option><key>MNEMONICS</key><value>LKS|Lake Hospital</value></Option></ArrayOfOptions></WebServer>"
                + "</ArrayOfWebServer>", "WebServer", WebServer.class).getObjects());
        WebServerListAdapter adapter = new WebServerListAdapter(RuntimeEnvironment.getApplication(), servers, true);

        // "north" is a whole word of North Clinic's name but only the start of Northwood's.
        assertEquals("[North Clinic, Northwood Health]", search(adapter, "north", 2).toString());
        // The whole phrase beats a single shared word.
        assertEquals("[South Clinic, North Clinic]", search(adapter, "south clinic", 2).toString());
        // A place or a short name the organization goes by finds it too.
        assertEquals("[Northwood Health]", search(adapter, "minnesota", 1).toString());
        // Matching ignores case: lks finds LKS, and north finds North.
        assertEquals("[Lakeside]", search(adapter, "lks", 1).toString());
        // A bracket in the search text is matched as it is, not read as part of a pattern.
        assertEquals("[North Clinic, Northwood Health]", search(adapter, "north (", 2).toString());
        // A zip code finds the organizations of its state: 537xx is in Wisconsin, 52xxx in Iowa, 75xxx in Texas.
        assertEquals("[North Clinic]", search(adapter, "53703", 1).toString());
        // Both list Iowa. Any state in a comma-separated location list counts.
        assertEquals("[Northwood Health, South Clinic]", search(adapter, "52240", 2).toString());
        // Three digits of a zip code are already enough to pick the state.
        assertEquals("[Lakeside]", search(adapter, "752", 1).toString());
        // Clearing the search shows every organization again.
        assertEquals(4, search(adapter, "", 4).size());
    }
}
