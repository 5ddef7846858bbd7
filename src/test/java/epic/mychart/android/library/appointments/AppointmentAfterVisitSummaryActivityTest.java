/*
 * Signs in with the recent-appointments and visit-summary features, serves one encounter, and
 * opens the after-visit summary screen for it. It then checks that the visit type and the
 * provider's name appear among the texts shown on the screen.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppointmentAfterVisitSummaryActivityTest {

    /** Opening a past visit's summary loads the visit and shows what it was and who saw the patient. */
    @Test
    public void visitSummaryShowsThePastVisit() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "RECENTAPPTS", "VISITSUMMARY");
            // The path ends in D0, the same identifier handed to makeAvsIntent, so the screen's
            // fetch finds this encounter.
            portal.publish("rest/0/encounter/D0", "text/xml", "<Encounter><Dat>D0</Dat><Date>2001-02-03T09:00:00</Date>"
                    + "<VisitType>Flu Shot</VisitType><Provider><Name>Dr. Jones</Name></Provider></Encounter>");

            Intent intent = AppointmentAfterVisitSummaryActivity.makeAvsIntent(RuntimeEnvironment.getApplication(), "D0");
            assertNotNull(intent);
            ActivityController<AppointmentAfterVisitSummaryActivity> screen = Robolectric.buildActivity(AppointmentAfterVisitSummaryActivity.class, intent).setup();
            // Idles a fixed number of rounds so the encounter request and the screen update finish
            // before the texts are read.
            CorePortal.idle(40);

            String shown = CorePortal.texts(screen.get().getWindow().getDecorView());
            // On failure the message adds the recorded requests, showing whether the encounter was
            // ever fetched.
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Flu Shot"));
            assertTrue(shown, shown.contains("Dr. Jones"));
        }
    }
}
