/*
 * Checks two things about an Appointment parsed from XML through XmlUtils. First, countProcedures
 * totals procedures across surgical cases even when a later case has none. Second, writing the
 * appointment to a Parcel and reading it back through CREATOR keeps its additional actions,
 * arrival status, surgical cases and procedure count.
 */
package epic.mychart.android.library.appointments.Models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    /** A surgery whose second case has no procedures yet counts the first case's one procedure. */
    @Test
    public void proceduresAreCountedWhenALaterCaseHasNone() {
        // The first case has one procedure and the second has an empty Procedures element, so the
        // expected total is 1 + 0 = 1.
        Appointment appointment = XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN><Cases>"
                + "<SurgicalCase><CSN>S1</CSN><Procedures><Procedure><Name>Knee Repair</Name></Procedure></Procedures></SurgicalCase>"
                + "<SurgicalCase><CSN>S2</CSN><Procedures></Procedures></SurgicalCase>"
                + "</Cases></Appointment></Appointments>", "Appointment", Appointment.class).getObjects().get(0);

        assertEquals(1, appointment.countProcedures());
    }

    /** An appointment handed to another screen in a Parcel keeps its actions, arrival status and surgical cases. */
    @Test
    public void parcelKeepsActionsArrivalStatusAndSurgicalCases() {
        Appointment appointment = XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN>"
                + "<AdditionalActions><string>ECHECKIN</string></AdditionalActions><ArrivalStatus>2</ArrivalStatus>"
                + "<PrimaryProcedureName>Knee Repair</PrimaryProcedureName><ProcedureCount>1</ProcedureCount><Cases>"
                + "<SurgicalCase><CSN>S1</CSN><Procedures><Procedure><Name>Knee Repair</Name></Procedure></Procedures></SurgicalCase>"
                + "</Cases></Appointment></Appointments>", "Appointment", Appointment.class).getObjects().get(0);
        // The parcel is written, then rewound to position 0, so that createFromParcel reads from
        // the start of the written data.
        Parcel parcel = Parcel.obtain();
        appointment.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Appointment copy = Appointment.CREATOR.createFromParcel(parcel);

        // All values are joined into one string so that one assertion shows every field: the
        // action list, arrival status 2 from the XML shown as CHECKEDIN, one surgical case, its
        // procedure name, and a count of 1.
        assertEquals("[ECHECKIN] CHECKEDIN 1 Knee Repair 1", copy.getAdditionalActions() + " " + copy.getArrivalStatus() + " "
                + copy.getSurgicalCases().size() + " " + copy.getSurgicalCases().get(0).getProcedures().get(0).getName() + " " + copy.countProcedures());
    }
}
