/*
 * Checks how times and spans are worded at each date specificity. Nearby times read as "Around" a
 * rounded hour, time-of-day wording names the part of day at the start, and day-only shows just
 * the date or just the duration. The zone and locale are fixed in setUp and restored in tearDown.
 * Expected clock text comes from DateUtil.formatTime, so the checks follow the app's own hour
 * style.
 */
package com.brivitra.patientengagement.happeningsoon.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.models.DateSpecificity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeTextFormatterTest {
    private TimeZone savedZone;
    private Locale savedLocale;
    private Context context;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    /** A fixed day far from today, so no "today"/"tomorrow" wording applies. */
    private static Date at(int day, int hour, int minute) {
        // clear() drops the fields getInstance filled from the current moment, milliseconds
        // included, so only the fields set below count.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2031, Calendar.MARCH, day, hour, minute, 0);
        return c.getTime();
    }

    @Test
    public void nearbyTimesRoundToTheHourAndLongSpansSwitchToHours() {
        // The expected hour strings come from the same formatter, so the test does not depend on
        // 12- or 24-hour display.
        String eleven = DateUtil.formatTime(at(4, 11, 0), context);
        String ten = DateUtil.formatTime(at(4, 10, 0), context);
        // 10:31 rounds up to 11 while exactly 10:30 stays at 10, so half past rounds down.
        assertEquals("Around " + eleven, TimeTextFormatter.formatTime(at(4, 10, 31), DateSpecificity.NEARBY, context));
        assertEquals("Around " + ten, TimeTextFormatter.formatTime(at(4, 10, 30), DateSpecificity.NEARBY, context));

        // A 90-minute span is still given in minutes. At 91 minutes it switches to hours and shows
        // 2, since 91 minutes is about 1.5 hours and rounds up.
        assertEquals("Around " + ten + " for 90 minutes",
                TimeTextFormatter.formatTimeSpan(at(4, 10, 0), at(4, 11, 30), DateSpecificity.NEARBY, context));
        assertEquals("Around " + ten + " for 2 hours",
                TimeTextFormatter.formatTimeSpan(at(4, 10, 0), at(4, 11, 31), DateSpecificity.NEARBY, context));
    }

    @Test
    public void timeOfDaySpansAreLabelledByTheirStartAndCountWholeHours() {
        // The label follows the start: 15:59 is afternoon although the span ends at 16:29, and
        // 16:00 already counts as evening.
        assertEquals("This afternoon for 30 minutes",
                TimeTextFormatter.formatTimeSpan(at(4, 15, 59), at(4, 16, 29), DateSpecificity.TIME_OF_DAY, context));
        assertEquals("This evening for 1 minute",
                TimeTextFormatter.formatTimeSpan(at(4, 16, 0), at(4, 16, 1), DateSpecificity.TIME_OF_DAY, context));
        // Exactly three hours gives 3. The next case shows that a partial hour is dropped rather
        // than rounded up.
        assertEquals("This morning for 3 hours",
                TimeTextFormatter.formatTimeSpan(at(4, 8, 0), at(4, 11, 0), DateSpecificity.TIME_OF_DAY, context));
        // 2 hours 20 minutes is 2 hours, not 3
        assertEquals("This morning for 2 hours",
                TimeTextFormatter.formatTimeSpan(at(4, 8, 50), at(4, 11, 10), DateSpecificity.TIME_OF_DAY, context));
        // A night span that runs past midnight
        assertEquals("Tonight for 2 hours",
                TimeTextFormatter.formatTimeSpan(at(4, 23, 0), at(5, 1, 0), DateSpecificity.TIME_OF_DAY, context));
        // 19:59 is still evening and 20:00 starts tonight, which marks that boundary.
        assertEquals("This evening", TimeTextFormatter.formatTime(at(4, 19, 59), DateSpecificity.TIME_OF_DAY, context));
        assertEquals("Tonight", TimeTextFormatter.formatTime(at(4, 20, 0), DateSpecificity.TIME_OF_DAY, context));
    }

    @Test
    public void dayOnlyShowsTheDateAndTheDurationAlone() {
        // Day-only shows the short month and day with no time. Spans give the bare duration, 45 as
        // minutes and four whole hours as hours.
        assertEquals("Mar 4", TimeTextFormatter.formatTime(at(4, 9, 0), DateSpecificity.DAY_ONLY, context));
        assertEquals("45 minutes",
                TimeTextFormatter.formatTimeSpan(at(4, 9, 0), at(4, 9, 45), DateSpecificity.DAY_ONLY, context));
        assertEquals("4 hours",
                TimeTextFormatter.formatTimeSpan(at(4, 9, 0), at(4, 13, 0), DateSpecificity.DAY_ONLY, context));
    }
}
