/*
 * Checks that SettingsFragment turns a digest time written as seconds after midnight UTC into a
 * Date and back. The default zone is set to one that is not UTC, so a mix-up with local time would
 * show.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        // Tokyo is UTC+9 with no daylight time, so reading 52200 as local time would give 05:30
        // UTC instead of 14:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void restoreZone() {
        // Restores the saved zone so later tests in the same JVM do not inherit Tokyo.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void theDigestTimeTravelsAsSecondsAfterMidnightUtc() {
        SettingsFragment settings = new SettingsFragment();
        // 14:30 UTC
        Date parsed = settings.parseTime("52200");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(parsed);
        assertEquals(14, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, utc.get(Calendar.MINUTE));
        // 52200 is 14 × 3600 + 30 × 60; formatting gives back the same string, and a null Date
        // gives an empty string.
        assertEquals("52200", settings.formatTime(parsed));
        assertEquals("", settings.formatTime(null));
    }
}
