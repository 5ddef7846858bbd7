/*
 * Checks that a zone's offset and display names depend on the reference date handed to
 * TimeZoneInfo. It also checks that sorting puts the default zone first, pinned zones next and the
 * rest by city name.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneInfoTest {

    /**
     * SUMMER falls inside northern daylight-saving time and WINTER outside it, which is what
     * splits the two New York offsets.
     */
    private static final Date SUMMER = Date.from(Instant.parse("2026-07-01T12:00:00Z"));
    private static final Date WINTER = Date.from(Instant.parse("2026-01-15T12:00:00Z"));

    @Test
    public void offsetsAndNamesFollowDaylightTimeAtTheReferenceDate() {
        TimeZoneInfo summer = new TimeZoneInfo("America/New_York", SUMMER);
        TimeZoneInfo winter = new TimeZoneInfo("America/New_York", WINTER);
        // Offsets are in milliseconds: -4 h is -14,400,000 and -5 h is -18,000,000.
        assertEquals(-4 * 3600000, summer.getCurrentOffset());
        assertEquals(-5 * 3600000, winter.getCurrentOffset());
        // America/New_York yields the city name New York, with a space where the ID has an
        // underscore.
        assertEquals("New York", summer.getCityName());
        assertEquals("GMT-04:00", summer.getGmtOffsetName());
        assertEquals("GMT-05:00", winter.getGmtOffsetName());
        assertEquals(0, new TimeZoneInfo("GMT", SUMMER).getCurrentOffset());
        // Kolkata has a half-hour offset, 5 h 30 min or 19,800,000 ms, so offsets are not limited
        // to whole hours.
        assertEquals(5 * 3600000 + 1800000, new TimeZoneInfo("Asia/Kolkata", SUMMER).getCurrentOffset());
    }

    @Test
    public void theDefaultZoneThenPinnedZonesComeFirstAndTheRestByCity() {
        TimeZoneInfo denver = new TimeZoneInfo("America/Denver", WINTER);
        TimeZoneInfo chicago = new TimeZoneInfo("America/Chicago", WINTER);
        TimeZoneInfo phoenix = new TimeZoneInfo("America/Phoenix", WINTER);
        TimeZoneInfo anchorage = new TimeZoneInfo("America/Anchorage", WINTER);
        phoenix.setDefaultZone(true);
        denver.setPinned(true);
        // The list starts in an order unlike the expected one, so the result comes from compareTo.
        // Phoenix comes first as the default zone and Denver next as pinned, then Anchorage
        // precedes Chicago by name.
        List<TimeZoneInfo> zones = new ArrayList<>(Arrays.asList(chicago, denver, anchorage, phoenix));
        Collections.sort(zones);
        assertEquals(Arrays.asList(phoenix, denver, anchorage, chicago), zones);
    }
}
