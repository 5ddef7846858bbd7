package epic.mychart.android.library.appointments.Models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    /** A surgery whose second case has no procedures yet counts the first case's one procedure. */
    @Test
    public void proceduresAreCountedWhenALaterCaseHasNone() {
        // The second case has an empty Procedures element, so the count only comes out right if
        // every case's procedures are summed.
        Appointment appointment = XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN><Cases>"
                + "<SurgicalCase><CSN>S1</CSN><Procedures><Procedure><Name>Knee Repair</Name></Procedure></Procedures></SurgicalCase>"
                + "<SurgicalCase><CSN>S2</CSN><Procedures></Procedures></SurgicalCase>"
                + "</Cases></Appointment></Appointments>", "Appointment", Appointment.class).getObjects().get(0);

        // Summing gives 1 + 0 = 1; counting only the last case would give 0.
        assertEquals(1, appointment.countProcedures());
    }
}
