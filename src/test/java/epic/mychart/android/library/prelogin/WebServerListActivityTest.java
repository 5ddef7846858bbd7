/*
 * Opens the organization directory screen over a phone book served by a local portal, then waits
 * for the list adapter to fill. It types searches into the search box and checks the filtered
 * names, then taps a row and checks the organization returned as the activity result. open seeds
 * the preference and waits for all three rows. waitForList polls because loading and filtering
 * finish later than the call that starts them. shown reads the names straight from the adapter,
 * and search types text and then waits for the expected count.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebServerListActivityTest {

    /**
     * Two names share the word north and two entries list Iowa, so searches can narrow the list to
     * two entries or to one.
     */
    private static final String PHONE_BOOK = "<ArrayOfWebServer>"
            + "<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><locations>Wisconsin</locations><url>https://north.example/</url></WebServer>"
            + "<WebServer><OrgID>ORG2</OrgID><name>Northwood Health</name><locations>Iowa, Minnesota</locations><url>https://northwood.example/</url></WebServer>"
            + "<WebServer><OrgID>ORG3</OrgID><name>South Clinic</name><locations>Iowa</locations><url>https://south.example/</url></WebServer>"
            + "</ArrayOfWebServer>";

    private ActivityController<WebServerListActivity> open(PortalServer portal) {
        portal.publish("orginfo.xml", "text/xml", PHONE_BOOK);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();
        ActivityController<WebServerListActivity> list = Robolectric.buildActivity(WebServerListActivity.class).setup();
        // setup returns before the directory has loaded; without this wait the first assertion
        // would see an empty list.
        waitForList(list, 3);
        return list;
    }

    /** Waits (bounded) until the list shows the given number of organizations, and returns their names. */
    private static List<String> waitForList(ActivityController<WebServerListActivity> list, int count) {
        // The count is checked before any sleep, so a list that already has it returns at once.
        List<String> names = shown(list);
        // Gives up after 100 rounds of 10 ms sleep plus 50 ms looper time, returning the last
        // names seen, so a wrong count fails the equality check instead of hanging.
        for (int i = 0; i < 100 && names.size() != count; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown as an AssertionError so callers need no throws clause.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            names = shown(list);
        }
        return names;
    }

    private static List<String> shown(ActivityController<WebServerListActivity> list) {
        ListAdapter adapter = ((ListView) list.get().findViewById(R.id.WebServerList_List)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to WebServer, so the adapter must hold WebServer objects
            // for these name reads to work.
            names.add(((WebServer) adapter.getItem(i)).getOrgName());
        }
        return names;
    }

    private static List<String> search(ActivityController<WebServerListActivity> list, String text, int expected) {
        ((EditText) list.get().findViewById(R.id.WebServerList_Search)).setText(text);
        return waitForList(list, expected);
    }

    @Test
    public void pickingAnOrganizationFromTheDirectoryReturnsIt() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            ActivityController<WebServerListActivity> list = open(portal);
            assertEquals("[North Clinic, Northwood Health, South Clinic]", shown(list).toString());

            assertEquals("[North Clinic, Northwood Health]", search(list, "north", 2).toString());
            // An empty search restores all three organizations.
            assertEquals(3, search(list, "", 3).size());
            assertEquals("[South Clinic]", search(list, "south", 1).toString());
            ListView listView = list.get().findViewById(R.id.WebServerList_List);
            // After the search for "south", row 0 is South Clinic, so the result must be ORG3
            // rather than the first entry of the phone book.
            shadowOf(listView).performItemClick(0);

            ShadowActivity shadow = shadowOf(list.get());
            assertTrue(list.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            WebServer picked = shadow.getResultIntent().getParcelableExtra(WebServerListActivity.EXTRA_ADD_ORG);
            assertEquals("ORG3", picked.getOrgId());
            assertEquals("https://south.example/", picked.getUrl());
        }
    }
}
