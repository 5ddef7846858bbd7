/*
 * Robolectric tests of the medication list and of the refills-due alert, each against a
 * PortalServer that try-with-resources closes. The list test publishes two medications, waits
 * until the second one's name is shown, and then checks how names, common name, dosage and refill
 * counts are rendered. The alert test only signs in and checks the intent that the alert produces.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MedicationsActivityTest {

    @Test
    public void listShowsTheMedicationsWithTheirDosageAndRefills() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "MEDSREVIEW");
            // The first medication has a primary name, common name, dosage and 3 refills. The
            // second has only an OrderName and 0 refills, and the assertions expect that OrderName
            // to be the text shown for it.
            portal.publish("rest_2012/0/medications", "text/xml", "<ArrayOfMedication>"
                    + "<Medication><ID>M1</ID><PrimaryName>Lisinopril 10 mg tablet</PrimaryName><CommonName>Zestril</CommonName>"
                    + "<DosageText>1 tablet daily</DosageText><RefillsRemaining>3</RefillsRemaining></Medication>"
                    + "<Medication><ID>M2</ID><OrderName>Metformin 500 mg</OrderName><RefillsRemaining>0</RefillsRemaining></Medication>"
                    + "</ArrayOfMedication>");

            ActivityController<MedicationsActivity> controller = Robolectric.buildActivity(MedicationsActivity.class).setup();
            View screen = controller.get().getWindow().getDecorView();
            CorePortal.idleUntilShown(screen, "Metformin 500 mg");

            String shown = CorePortal.texts(screen);
            assertTrue(CorePortal.texts(screen) + "\n" + CorePortal.requests(portal), shown.contains("Lisinopril 10 mg tablet"));
            // The common name and the dosage are expected together on one line, joined by a comma
            // and a space.
            assertTrue(shown, shown.contains("Zestril, 1 tablet daily"));
            assertTrue(shown, shown.contains("Metformin 500 mg"));
            // A count of 3 must read "3 refills remaining", while a count of 0 must read "No
            // refills remaining" rather than "0 refills remaining".
            assertTrue(shown, shown.contains("3 refills remaining") && shown.contains("No refills remaining"));
        }
    }

    @Test
    public void aRefillsDueAlertOfAPatientWithoutMedicationsOpensNothingInsteadOfCrashing() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // No medications are published in this test. The alert is built from a DummyAlert, and
            // getActivityIntent must return null rather than throw.
            CorePortal.signIn(portal, null);
            assertNull(new RxRefillsDueAlert(new DummyAlert()).getActivityIntent(RuntimeEnvironment.getApplication()));
        }
    }
}
