/*
 * Parses alerts from XML whose options are a list of integer keys paired with strings, and checks
 * how those options turn into alert info and a display date. Date results are checked for a single
 * dated alert, a grouped alert, an alert without a date and one with no options. A second test
 * wraps a parsed alert in an appointment alert and checks its fallback text when no date is given.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class AlertFormattedDateTest {

    /**
     * The count and the raw options markup are spliced into one alert of type 40, which the first
     * test expects to read as a new-message alert.
     */
    private static DummyAlert alert(int count, String options) {
        return XmlUtils.parseObject("<Alert><Type>40</Type><Count>" + count + "</Count><Options>" + options + "</Options></Alert>",
                "Alert", DummyAlert.class);
    }

    /**
     * Entries are built one by one, so a test can repeat a key and see which value is kept.
     */
    private static String entry(int key, String value) {
        return "<KeyValueOfintstring><Key>" + key + "</Key><Value>" + value + "</Value></KeyValueOfintstring>";
    }

    @Test
    public void alertOptionsAreReadAndItsDateIsShownInTheServersZone() {
        Context context = RuntimeEnvironment.getApplication();
        // Key 4 appears twice: the later value is the one kept, and its escaped tags are stripped,
        // giving "Dr. B"; the empty-valued entry must leave the subject null.
        DummyAlert single = alert(1, entry(4, "Dr. A") + entry(4, "Dr. &lt;b&gt;B&lt;/b&gt;") + entry(7, "")
                + entry(3, "2020-03-05T23:30:00.000-06:00"));
        assertEquals(AlertType.NEW_MESSAGE, single.getType());
        assertEquals("Dr. B", single.getAlertInfo().getProviderName());
        assertNull(single.getAlertInfo().getSubject());

        AlertFormattedDate date = AlertFormattedDate.forAlert(context, single);
        assertNotNull(date);
        // A date in 2020 cannot be today.
        assertFalse(date.isToday());
        // 23:30 at -06:00 is already the 6th in UTC, but the alert shows the server's day and time.
        assertTrue(date.getFormattedDate(), date.getFormattedDate().contains("March 5"));
        // Expecting 11:30 rather than 23:30 means the time is shown in 12-hour form.
        assertTrue(date.getFormattedTime(), date.getFormattedTime().startsWith("11:30"));

        // Grouped alerts carry no date; a preformatted date wins; no date at all gives none.
        assertNull(AlertFormattedDate.forAlert(context, alert(2, entry(3, "2020-03-05T23:30:00.000-06:00"))).getFormattedDate());
        assertNull(AlertFormattedDate.forAlert(context, alert(1, entry(4, "Dr. A"))));
        assertNull(AlertFormattedDate.forAlert(context, alert(1, "")));
    }

    @Test
    public void anAppointmentAlertThatAllowsArrivalButHasNoDateShowsTheGeneralText() {
        Context context = RuntimeEnvironment.getApplication();
        // Type 20 with key 500 set to "true" gives an alert that allows user-initiated arrival,
        // and no date entry is supplied.
        DummyAlert dummy = XmlUtils.parseObject("<Alert><Type>20</Type><Count>1</Count><Options>" + entry(500, "true") + "</Options></Alert>",
                "Alert", DummyAlert.class);
        UpcomingAppointmentsAlert alert = new UpcomingAppointmentsAlert(context, dummy);
        assertTrue(alert.isUserInitiatedArrivalAllowed());
        assertEquals("You have an upcoming appointment.", alert.getDisplayString(context));
    }
}
