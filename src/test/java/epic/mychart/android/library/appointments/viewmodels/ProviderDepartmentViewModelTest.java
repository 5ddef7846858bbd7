/*
 * Checks that ProviderDepartmentViewModel, bound to a visit whose primary department lists a phone
 * number, sets a call button icon and shows that number. The appointment comes from an XML literal
 * with a provider and a department but no note about arriving early.
 */
package epic.mychart.android.library.appointments.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class ProviderDepartmentViewModelTest {

    /** A visit whose department has a phone number, and no early-arrival note, offers a call to that number. */
    @Test
    public void departmentPhoneIsShownAndOfferedForACall() {
        Appointment visit = XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN>"
                + "<Date>2099-03-05T10:30:00</Date><VisitType>Annual Physical</VisitType><Provider><Name>Dr. Smith</Name></Provider>"
                + "<PrimaryDepartment><ID>D1</ID><Name>North Family Medicine</Name><Phone>555-201-3000</Phone></PrimaryDepartment>"
                + "</Appointment></Appointments>", "Appointment", Appointment.class).getObjects().get(0);
        ProviderDepartmentViewModel details = new ProviderDepartmentViewModel();
        details.bind(new AppointmentWrapper(visit));

        // A non-null icon is how the test tells that a call is offered.
        assertNotNull(details.callButtonIcon.getValue());
        // The phone text must equal the XML value exactly, so any reformatting of the number would
        // fail the test.
        assertEquals("555-201-3000", details.phoneText.getValue().getText(RuntimeEnvironment.getApplication()));
    }
}
