/*
 * Checks the saved-organizations list and the path for adding an organization. A two-entry
 * directory is published on the local server, its URL is stored as the phone-book preference, and
 * the first organization is saved as previously used. The test polls the list until it shows that
 * organization plus the add row. Clicking the add row starts the directory screen for a result.
 * Feeding back the second organization is expected to save it after the first, finish the screen,
 * and return both servers with the new one selected.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PreferredProvidersActivityTest {

    @Test
    public void addingAnOrganizationKeepsItAndOpensSignInOnIt() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String phoneBook = "<ArrayOfWebServer>"
                    + "<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>https://north.example/</url></WebServer>"
                    + "<WebServer><OrgID>ORG2</OrgID><name>South Clinic</name><url>https://south.example/</url></WebServer>"
                    + "</ArrayOfWebServer>";
            portal.publish("orginfo.xml", "text/xml", phoneBook);
            // commit writes synchronously, so the preference is in place before the activity
            // starts.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();
            // Parsing the same XML locally gives WebServer objects to save as history and to send
            // back as the picked result.
            List<WebServer> directory = XmlUtils.parseListFromString(phoneBook, "WebServer", WebServer.class).getObjects();
            // The user has signed in to North Clinic before.
            WebServerPreferences.saveWebServers(directory.subList(0, 1));

            ActivityController<PreferredProvidersActivity> providers = Robolectric.buildActivity(PreferredProvidersActivity.class).setup();
            ListView list = providers.get().findViewById(R.id.PreferredProviders_List);
            // Polls up to 100 times, each time sleeping 10 ms on the test thread and then
            // advancing the main looper 50 ms, so background loading can post its results. The
            // loop stops as soon as the adapter has two rows.
            for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // North Clinic, then the "add organization" row.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("ORG1", ((WebServer) list.getAdapter().getItem(0)).getOrgId());

            // Position 1 is the add row, since the saved organization is at position 0.
            shadowOf(list).performItemClick(1);
            ShadowActivity shadow = shadowOf(providers.get());
            Intent add = shadow.getNextStartedActivityForResult().intent;
            assertEquals(WebServerListActivity.class.getName(), add.getComponent().getClassName());

            // The user picks South Clinic in the directory.
            shadow.receiveResult(add, Activity.RESULT_OK, new Intent().putExtra(WebServerListActivity.EXTRA_ADD_ORG, directory.get(1)));

            assertTrue(providers.get().isFinishing());
            // Saved IDs each end with a caret, so two organizations give ORG1^ORG2^ with a
            // trailing caret.
            assertEquals("ORG1^ORG2^", WebServerPreferences.getSavedWebServers(providers.get()));
            Intent result = shadow.getResultIntent();
            assertNotNull(result);
            ArrayList<WebServer> servers = result.getParcelableArrayListExtra("epic.mychart.android.library.prelogin.LoginActivity#servers");
            assertEquals(2, servers.size());
            // Sign-in opens on the organization just picked.
            int selected = result.getIntExtra("epic.mychart.android.library.prelogin.LoginActivity#selectedIndex", -1);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            assertEquals(1, selected);
        }
    }
}
