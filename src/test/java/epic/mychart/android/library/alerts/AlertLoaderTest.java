/*
 * Runs the alert loader against a local portal server that serves a fixed two-alert list. It waits
 * for the asynchronous callback and checks which alerts survive and what they carry. A failure
 * callback aborts the test and shows the requests made so far.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AlertLoaderTest {

    @Test
    public void alertsAreFetchedAndBuiltForThePatientWithoutClickableOnesOnAnOldPortal() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Signing in with no feature data leaves the portal without the feature whose absence
            // the later size check relies on.
            CorePortal.signIn(portal, null);
            // Type 40 with count 3 is the alert expected to remain; the type 41 alert is expected
            // to be dropped.
            portal.publish("rest/0/alerts", "text/xml", "<ArrayOfAlert>"
                    + "<Alert><Type>40</Type><Count>3</Count></Alert>"
                    + "<Alert><Type>41</Type><Count>1</Count></Alert>"
                    + "</ArrayOfAlert>");
            // A one-element array lets the anonymous callback hand its list out, since captured
            // locals must be effectively final; it stays null until success.
            @SuppressWarnings("unchecked") final List<BaseAlert>[] loaded = new List[1];
            AlertLoader.loadAlerts(RuntimeEnvironment.getApplication(), Session.getPatientAccess(0), new AlertLoader.LoadCallback() {
                @Override
                public void onLoadSucceeded(List<BaseAlert> alerts) {
                    loaded[0] = alerts;
                }

                @Override
                public void onLoadFailed(epic.mychart.android.library.api.patient.IWPPatient patient, ServiceResult errors) {
                    throw new AssertionError("alerts failed: " + portal.getRequests());
                }
            });
            // Loading finishes off the calling path, so the test idles until the callback has
            // stored a list.
            CorePortal.idleUntil(() -> loaded[0] != null);
            assertNotNull("no alerts; requests: " + portal.getRequests(), loaded[0]);
            // The portal lacks the 2016 alerts feature, so clickable alerts (the letters one) are dropped.
            assertEquals(1, loaded[0].size());
            assertEquals(AlertType.NEW_MESSAGE, loaded[0].get(0).getType());
            // The count of 3 comes straight from the served XML, and patient index 0 matches the
            // patient access passed to the loader.
            assertEquals(3, loaded[0].get(0).getCount());
            assertEquals(0, loaded[0].get(0).getPatientIndex());
        }
    }
}
