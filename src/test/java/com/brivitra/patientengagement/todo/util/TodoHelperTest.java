package com.brivitra.patientengagement.todo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TodoHelperTest {

    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        // Pinning the default zone keeps the expected instants independent of the machine running
        // the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Turns an ISO-8601 instant string into a Date, so expected values can be written in UTC.
     */
    private static Date at(String instant) {
        return Date.from(Instant.parse(instant));
    }

    private static NotificationGroup group(String json) {
        return GsonUtil.getGson().fromJson(json, NotificationGroup.class);
    }

    @Test
    public void notificationTimeKeepsTheWallClockOrTheGroupTimeInTheReminderZone() {
        Date winter = at("2026-01-15T12:00:00Z");
        TimeZoneInfo newYork = new TimeZoneInfo("America/New_York", winter);
        TimeZoneInfo chicago = new TimeZoneInfo("America/Chicago", winter);
        // due 22:00 in New York on the 14th
        Date due = at("2026-01-15T03:00:00Z");

        // With no due time there is nothing to convert, so the result is null.
        assertNull(TodoHelper.computeNotificationTime(null, null, newYork, chicago));
        // without a group, 22:00 New York becomes 22:00 Chicago
        assertEquals(at("2026-01-15T04:00:00Z"), TodoHelper.computeNotificationTime(due, null, newYork, chicago));
        // A group numbered 0 is handled the same as no group.
        assertEquals(at("2026-01-15T04:00:00Z"), TodoHelper.computeNotificationTime(due, group("{\"Number\":0}"), newYork, chicago));

        // a morning group puts it at the group's time of day, in the reminder zone, on the day it is due
        NotificationGroup personalized = group("{\"Number\":1,\"DefaultTime\":\"1840-12-31T09:00:00Z\",\"PersonalizedTime\":\"1840-12-31T08:00:00Z\"}");
        // The personalized 08:00 wins over the default. It is placed in Chicago on the day the
        // task is due in New York, which is the day before the due instant's UTC day, giving 14:00
        // UTC.
        assertEquals(at("2026-01-14T14:00:00Z"), TodoHelper.computeNotificationTime(due, personalized, newYork, chicago));
        NotificationGroup standard = group("{\"Number\":1,\"DefaultTime\":\"1840-12-31T09:00:00Z\"}");
        // Without a personalized time the default 09:00 is used, giving 15:00 UTC.
        assertEquals(at("2026-01-14T15:00:00Z"), TodoHelper.computeNotificationTime(due, standard, newYork, chicago));
    }

    @Test
    public void recurrenceIsWordedInWeeksOnlyForWholeWeeks() {
        Context context = RuntimeEnvironment.getApplication();
        PatientCreatedTask once = GsonUtil.getGson().fromJson("{\"Occurrences\":1,\"FrequencyInfo\":{\"CycleLength\":14}}", PatientCreatedTask.class);
        // A single occurrence means the cycle length is ignored.
        assertEquals("Does not repeat", TodoHelper.getRecurrenceDescription(context, once));
        PatientCreatedTask fortnightly = GsonUtil.getGson().fromJson("{\"FrequencyInfo\":{\"CycleLength\":14}}", PatientCreatedTask.class);
        // A cycle of 14 divides by 7 and is worded as 2 weeks; 7 gives the singular week, and 3
        // stays in days.
        assertEquals("Every 2 weeks", TodoHelper.getRecurrenceDescription(context, fortnightly));
        PatientCreatedTask weekly = GsonUtil.getGson().fromJson("{\"FrequencyInfo\":{\"CycleLength\":7}}", PatientCreatedTask.class);
        assertEquals("Every week", TodoHelper.getRecurrenceDescription(context, weekly));
        PatientCreatedTask everyThreeDays = GsonUtil.getGson().fromJson("{\"FrequencyInfo\":{\"CycleLength\":3}}", PatientCreatedTask.class);
        assertEquals("Every 3 days", TodoHelper.getRecurrenceDescription(context, everyThreeDays));
        // A task without frequency info has no description, and null comes back rather than an
        // empty string.
        assertNull(TodoHelper.getRecurrenceDescription(context, new PatientCreatedTask()));
    }

    @Test
    public void reminderGroupsAreNamedByTheirTimeOfDayOrTheirOwnTitle() {
        Context context = RuntimeEnvironment.getApplication();
        // A null group gives an empty label.
        assertEquals("", TodoHelper.getReminderGroupName(null, context));
        // Numbers 1 and 7 get fixed labels regardless of title, and 99 maps to Other. A number
        // without a fixed label, such as 42, falls back to the group's own title.
        assertEquals("Morning", TodoHelper.getReminderGroupName(group("{\"Number\":1,\"Title\":\"AM\"}"), context));
        assertEquals("By end of day", TodoHelper.getReminderGroupName(group("{\"Number\":7,\"Title\":\"Any\"}"), context));
        assertEquals("Other", TodoHelper.getReminderGroupName(group("{\"Number\":99,\"Title\":\"Misc\"}"), context));
        assertEquals("After lunch", TodoHelper.getReminderGroupName(group("{\"Number\":42,\"Title\":\"After lunch\"}"), context));
    }
}
