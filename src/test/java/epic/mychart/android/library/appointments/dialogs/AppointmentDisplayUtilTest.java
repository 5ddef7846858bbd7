/*
 * Checks two text helpers for visits parsed from XML. One builds a duration phrase in hours and
 * minutes that can be suppressed, and the other builds the visit title, which falls back to the
 * names of its parts or to a default. A Robolectric application context supplies the resources.
 */
package epic.mychart.android.library.appointments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class AppointmentDisplayUtilTest {

    private static Appointment appointment(String body) {
        return XmlUtils.parseListFromString("<Appointments><Appointment><CSN>C1</CSN>" + body + "</Appointment></Appointments>",
                "Appointment", Appointment.class).getObjects().get(0);
    }

    /**
     * Resolves the descriptor to text, or gives null when the helper returns no descriptor.
     */
    private static String duration(String body) {
        Context context = RuntimeEnvironment.getApplication();
        epic.mychart.android.library.customobjects.TextProvider text = AppointmentDisplayUtil.getDurationDescriptor(appointment(body));
        return text == null ? null : text.getText(context);
    }

    /** The visit length is shown in hours and minutes, and not at all when the server says not to or it is a surgery. */
    @Test
    public void durationIsSplitIntoHoursAndMinutes() {
        // 90 minutes splits into 1 hour and 30 minutes; 120 gives exactly 2 hours with no minutes
        // part; 45 gives minutes only.
        assertEquals("1 hour 30 minutes", duration("<CanDisplayDuration>true</CanDisplayDuration><Duration>90</Duration>"));
        assertEquals("2 hours", duration("<CanDisplayDuration>true</CanDisplayDuration><Duration>120</Duration>"));
        assertEquals("45 minutes", duration("<CanDisplayDuration>true</CanDisplayDuration><Duration>45</Duration>"));
        // The server's display flag turns the duration off, and so does a surgery even when the
        // flag is set.
        assertNull(duration("<CanDisplayDuration>false</CanDisplayDuration><Duration>45</Duration>"));
        assertNull(duration("<CanDisplayDuration>true</CanDisplayDuration><IsSurgery>true</IsSurgery><Duration>45</Duration>"));
    }

    /** A panel visit without its own name is titled after its parts. */
    @Test
    public void panelVisitIsTitledAfterItsParts() {
        Context context = RuntimeEnvironment.getApplication();
        // Each part's number fills both its CSN and its name, so part n is named "Part n".
        String part = "<Appointment><CSN>P%d</CSN><VisitType>Part %d</VisitType></Appointment>";
        String two = String.format(part, 1, 1) + String.format(part, 2, 2);
        String four = two + String.format(part, 3, 3) + String.format(part, 4, 4);
        // Two parts are joined with "and"; with four, the first name is followed by the count of
        // the rest, 4 − 1 = 3.
        assertEquals("Part 1 and Part 2", appointment("<ComponentAppointments>" + two + "</ComponentAppointments>").getVisitTypeName(context));
        assertEquals("Part 1 and 3 more", appointment("<ComponentAppointments>" + four + "</ComponentAppointments>").getVisitTypeName(context));
        // A visit with no name and no parts falls back to the default title.
        assertEquals("Appointment", appointment("").getVisitTypeName(context));
    }
}
