/*
 * Checks that FutureDetailsHeaderViewModel, bound to an ordinary visit parsed from XML that has a
 * date and visit type but no surgery time of day, shows date text containing the visit's year.
 */
package epic.mychart.android.library.appointments.viewmodels;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class FutureDetailsHeaderViewModelTest {

    /** An ordinary visit, with no surgery time of day, shows its date in the details header. */
    @Test
    public void visitWithoutSurgeryTimeOfDayShowsItsDate() {
        Appointment visit = XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN>"
                + "<Date>2099-03-05T10:30:00</Date><VisitType>Annual Physical</VisitType></Appointment></Appointments>",
                "Appointment", Appointment.class).getObjects().get(0);
        FutureDetailsHeaderViewModel header = new FutureDetailsHeaderViewModel();
        // The view model reads the appointment through an AppointmentWrapper, and its date field
        // is read only after bind.
        header.bind(new AppointmentWrapper(visit));

        // dateText holds a text object that needs a Context to produce its string, so the
        // application context is passed in.
        String date = header.dateText.getValue().getText(RuntimeEnvironment.getApplication());
        assertTrue(date, date.contains("2099"));
    }
}
