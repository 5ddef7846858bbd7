package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.prelogin.WebServer;
import portal.PortalServer;

/** The phone book (the list of organizations) as the service plumbing fetches it before sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookServiceTest {

    @Test
    public void thePhoneBookListsTheOrganizationsAndKeepsTheReportAddress() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // ReportAddress sits beside the WebServer elements, not inside one, so it belongs to
            // the list as a whole.
            portal.publish("orginfo.xml", "text/xml", "<ArrayOfWebServer>"
                    + "<ReportAddress>" + portal.getUrl() + "report</ReportAddress>"
                    + "<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>" + portal.getUrl() + "north/</url></WebServer>"
                    + "<WebServer><OrgID>ORG2</OrgID><name>South Clinic</name><url>" + portal.getUrl() + "south/</url></WebServer>"
                    + "</ArrayOfWebServer>");
            // commit writes synchronously, so the address is stored before getPhoneBook runs.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MyChartManager.sPrefKeyPhoneBook, portal.getUrl() + "orginfo.xml").commit();

            // The callbacks only fill these lists; the test polls them, since the answer arrives
            // after background work and main-thread idling.
            final List<DataContainer<WebServer>> successes = new ArrayList<>();
            final List<ServiceResult> failures = new ArrayList<>();
            new ServiceTask<>(new ServiceCallback<DataContainer<WebServer>>() {
                @Override
                public void onSuccess(DataContainer<WebServer> result) {
                    successes.add(result);
                }

                @Override
                public void onFailure(ServiceResult result) {
                    failures.add(result);
                }
            }).getPhoneBook();
            // Either list filling ends the wait; if neither does within the thousand rounds, the
            // checks below fail.
            CorePortal.idleUntil(() -> !successes.isEmpty() || !failures.isEmpty());

            assertEquals(0, failures.size());
            DataContainer<WebServer> servers = successes.get(0);
            assertEquals(2, servers.getObjects().size());
            // Organizations keep their order from the XML, so index 1 is the second one, ORG2.
            assertEquals("ORG2", servers.getObjects().get(1).getOrgId());
            assertEquals(portal.getUrl() + "report", AppPreferences.getStringOrDefault("Preference_Report_Address", null));
            assertEquals("/orginfo.xml", portal.getRequests().get(0).path);
        }
    }

}
