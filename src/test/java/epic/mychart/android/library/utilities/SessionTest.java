/*
 * Signs in a user with proxy access to one more account, switches the session to that account and
 * checks what Session keeps and drops, which audit posts reach the portal, and that choosing the
 * same account again keeps its data. A second test checks the 2017 feature bits stored in the
 * session.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.general.AuthenticateResponse;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void aProxyUserSwitchesToAnotherPatientAndThePatientsDataIsDropped() throws Exception {
        try (final PortalServer portal = PortalServer.start()) {
            // The audit endpoint is published before sign-in so the posts that a switch sends get
            // an answer.
            portal.publish("rest/logAudit", "text/xml", "<LogAuditResponse/>");
            CorePortal.signIn(portal, "<PatientAccess><AccountID>WPR2</AccountID><Name>Kid Doe</Name>"
                    + "<EnabledFeatures><string>MEDICATIONS</string></EnabledFeatures></PatientAccess>");

            boolean asked = false;
            for (PortalServer.Request request : portal.getRequests()) {
                asked |= "/rest/patientAccesses".equals(request.path);
            }
            assertTrue("the accounts were not asked for", asked);
            // Two accesses come from one listed account: index 0 is the user's own record, as the
            // current WPR1 shows, and index 1 is WPR2.
            assertEquals(2, Session.getPatientAccessCount());
            assertEquals("WPR1", Session.getCurrentAccountId());
            assertFalse(Session.isCurrentProxy());
            // Pat has no MEDICATIONS point, so the flag stays off until the switch.
            assertFalse(Session.hasCurrentFlag("medications"));
            Session.put("patientMedications", "list of Pat");
            Session.put("keep_deviceSetting", "on");

            Session.setLocalUserIndex(RuntimeEnvironment.getApplication(), 1);
            assertEquals("WPR2", Session.getCurrentAccountId());
            assertEquals("Kid Doe", Session.getCurrentName());
            assertTrue(Session.isCurrentProxy());
            // The flag is asked for in lower case yet matches the account's MEDICATIONS point.
            assertTrue(Session.hasCurrentFlag("medications"));
            // The switch drops ordinary keys but keeps those starting with keep_, and key lookups
            // ignore case, as the upper-case check shows.
            assertFalse(Session.contains("patientMedications"));
            assertTrue(Session.contains("KEEP_DEVICESETTING"));
            // The signed-in user stays Pat Doe; only the current patient changes.
            assertEquals("Pat Doe", Session.getUser().getName());

            // Entering the other patient's record is written to the portal's audit log.
            final List<String> audits = new ArrayList<>();
            // Audits are posted in the background, so the list is rebuilt from all requests on
            // each round until two have arrived.
            CorePortal.idleUntil(() -> {
                audits.clear();
                for (PortalServer.Request request : portal.getRequests()) {
                    if ("POST /rest/logAudit".equals(request.method + " " + request.path)) {
                        audits.add(request.body);
                    }
                }
                return audits.size() >= 2;
            });
            assertEquals(2, audits.size());
            assertTrue(audits.get(0), audits.get(0).contains("<AccountID>WPR1</AccountID>") && audits.get(0).contains("Child WPR ID: WPR2"));
            assertTrue(audits.get(1), audits.get(1).contains("<AccountID>WPR2</AccountID>") && audits.get(1).contains("Entering proxy context"));

            // Choosing the same patient again keeps what was loaded for them.
            Session.put("patientMedications", "list of Kid");
            // Choosing the index that is already current does not clear the session, so the value
            // put just before it stays.
            Session.setLocalUserIndex(RuntimeEnvironment.getApplication(), 1);
            assertTrue(Session.contains("PatientMedications"));
            // An index past the last access gives null rather than throwing.
            assertNull(Session.getPatientAccess(2));
        }
    }

    @Test
    public void featureFlagsNeedEveryBitOfTheFlag() {
        Session.put("keep_features2017", AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED.getValue()
                | AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES.getValue());
        assertTrue(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED));
        assertTrue(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES));
        // The upper-case key replaces the value stored under keep_features2017, leaving only the
        // PASSWORD_SERVICES bits.
        Session.put("KEEP_FEATURES2017", AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES.getValue());
        assertFalse(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED));
        Session.remove("keep_features2017");
        assertFalse(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES));
    }
}
