/*
 * Checks HealthAdvisoryStatus.populateStatus, which writes an advisory's status text, date and
 * colour resource into caller-supplied builders and a MutableInt, and also checks getLastDoneText.
 * One set of builders and one colour holder is reused for every advisory, so each call is expected
 * to overwrite what the call before it left there. Advisories are parsed from XML, and expected
 * dates are formatted with DateUtil, so the strings follow the device's date format.
 */
package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.MutableInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoryStatusTest {

    /**
     * Wraps the given fields in a fixed topic id and name and parses them the way server XML is
     * read.
     */
    private static HealthAdvisory advisory(String fields) {
        return XmlUtils.parseObject("<HealthAdvisory><TopicId>T</TopicId><Name>Topic</Name>" + fields + "</HealthAdvisory>",
                "HealthAdvisory", HealthAdvisory.class);
    }

    /**
     * Formats a server-style date as the app displays it, so the expected strings don't hard-code
     * a date format.
     */
    private static String date(Context context, String serverDate) {
        return DateUtil.formatDate(context, DateUtil.parse(serverDate, DateUtil.DateStyle.SERVER_DATE));
    }

    @Test
    public void statusTextDateAndColourFollowTheAdvisorysState() {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder status = new StringBuilder();
        StringBuilder date = new StringBuilder();
        // Starting at the Unknown colour shows that each call replaces the value.
        MutableInt color = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        // A non-empty start lets the pending case prove that the last-done line gets cleared.
        StringBuilder lastDone = new StringBuilder("Last done: long ago");

        HealthAdvisoryStatus.populateStatus(advisory("<Status>100_OVERDUE</Status><DueDate>2020-01-15</DueDate>"), context, status, date, color, lastDone);
        assertEquals("Overdue since " + date(context, "2020-01-15"), status.toString());
        assertEquals(R.color.wp_HealthAdvisory_Overdue, color.value);

        // A pending completion replaces the status and clears the last-done line.
        HealthAdvisory pending = advisory("<Status>100_OVERDUE</Status><UpdateInformation><IsUpdatePending>true</IsUpdatePending>"
                + "<EnteredDateISO>2020-02-01</EnteredDateISO></UpdateInformation>");
        HealthAdvisoryStatus.populateStatus(pending, context, status, date, color, lastDone);
        assertEquals("Pending: completed on " + date(context, "2020-02-01"), status.toString());
        assertEquals("", lastDone.toString());
        // After the call the advisory reports Pending, even though its XML status is overdue.
        assertEquals(HealthAdvisory.Status.Pending, pending.getStatus());

        // The "<blank>" override hides the text of a due advisory but keeps its colour.
        HealthAdvisoryStatus.populateStatus(advisory("<Status>200_DUE</Status><DueDateOverride>&lt;blank&gt;</DueDateOverride>"),
                context, status, date, color, lastDone);
        assertEquals("", status.toString());
        assertEquals(R.color.wp_HealthAdvisory_Due, color.value);

        HealthAdvisory done = advisory("<Status>700_SATISFIED</Status><LastDoneDate>2019-06-30</LastDoneDate>");
        HealthAdvisoryStatus.populateStatus(done, context, status, date, color, lastDone);
        assertEquals("Completed on " + date(context, "2019-06-30"), status.toString());
        assertEquals(R.color.wp_HealthAdvisory_Completed, color.value);
        // A satisfied advisory gets no last-done text, because its status line already carries the
        // date; a due advisory with the same date gets the "Last done:" line.
        assertEquals("", HealthAdvisoryStatus.getLastDoneText(done, context));
        assertEquals("Last done: " + date(context, "2019-06-30"),
                HealthAdvisoryStatus.getLastDoneText(advisory("<Status>200_DUE</Status><LastDoneDate>2019-06-30</LastDoneDate>"), context));

        // An unrecognised status code falls back to the server's StatusText.
        HealthAdvisoryStatus.populateStatus(advisory("<Status>999_OTHER</Status><StatusText>Deferred</StatusText>"), context, status, date, color, lastDone);
        assertEquals("Status: Deferred", status.toString());
        // The date builder is emptied, not left with the previous advisory's date.
        assertEquals("", date.toString());
    }

    @Test
    public void anAdvisoryWithoutAStatusIsUnknown() {
        // With no Status element the status is Unknown, even when a due date is present.
        assertEquals(HealthAdvisory.Status.Unknown, advisory("<DueDate>2020-01-15</DueDate>").getStatus());
    }
}
