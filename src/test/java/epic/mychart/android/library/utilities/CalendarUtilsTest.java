/*
 * Tests how CalendarUtils.buildCalendarIntent turns an appointment into calendar extras. The test
 * registers a calendar activity for the edit-event intent and pins the default zone to UTC,
 * restoring it in finally. A timed appointment starts at its arrival time and ends at its start
 * time plus its duration. A duration that may not be shown gives an end one hour after the start.
 * A time still to be decided gives an all-day event that starts at midnight and has no end time.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import epic.mychart.android.library.appointments.Models.Appointment;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {

    /**
     * Parses one appointment with fixed CSN, DAT and visit type, followed by the given elements.
     */
    private static Appointment appointment(String elements) {
        return XmlUtils.parseListFromString("<ArrayOfAppointment><Appointment><CSN>C1</CSN><DAT>D1</DAT>"
                + "<VisitType>Annual Physical</VisitType>" + elements + "</Appointment></ArrayOfAppointment>",
                "Appointment", Appointment.class).getObjects().get(0);
    }

    @Test
    public void anAppointmentIsAddedToTheCalendarFromArrivalToItsEnd() throws Exception {
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Registers an activity that answers ACTION_EDIT for the calendar event type, so the
            // package manager has a handler for the intent built below.
            ResolveInfo calendar = new ResolveInfo();
            calendar.activityInfo = new ActivityInfo();
            calendar.activityInfo.packageName = "org.example.calendar";
            calendar.activityInfo.name = "org.example.calendar.EditEvent";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"), calendar);

            long tenThirty = 4076389800000L; // 2099-03-05T10:30:00Z
            Intent timed = CalendarUtils.buildCalendarIntent(activity, appointment(
                    "<DateTime>2099-03-05T10:30:00.000+00:00</DateTime><ArrivalDateTime>2099-03-05T10:15:00.000+00:00</ArrivalDateTime>"
                            + "<Duration>30</Duration><CanDisplayDuration>true</CanDisplayDuration>"), true);
            // The begin time is the arrival time, 15 minutes before the start: tenThirty minus
            // 900000 ms.
            assertEquals(tenThirty - 15 * 60000, timed.getLongExtra("beginTime", 0));
            // The end time is the start time plus the 30-minute duration, not the arrival time
            // plus 30 minutes.
            assertEquals(tenThirty + 30 * 60000, timed.getLongExtra("endTime", 0));
            assertFalse(timed.getBooleanExtra("allDay", false));

            // A duration that may not be shown gives the usual hour.
            Intent hidden = CalendarUtils.buildCalendarIntent(activity, appointment(
                    "<DateTime>2099-03-05T10:30:00.000+00:00</DateTime><Duration>30</Duration>"), true);
            // Without CanDisplayDuration set to true, the 30-minute duration is ignored and the
            // end is 60 minutes after the start.
            assertEquals(tenThirty + 60 * 60000, hidden.getLongExtra("endTime", 0));

            // A time still to be decided is an all-day event on the day.
            Intent tbd = CalendarUtils.buildCalendarIntent(activity, appointment(
                    "<DateTime>2099-03-05T00:00:00.000+00:00</DateTime><IsTimeTBD>true</IsTimeTBD>"), false);
            assertTrue(tbd.getBooleanExtra("allDay", false));
            // The begin time is midnight of that day: tenThirty minus 10 hours 30 minutes (630
            // minutes, or 37800000 ms).
            assertEquals(tenThirty - (10 * 60 + 30) * 60000, tbd.getLongExtra("beginTime", 0));
            // An all-day event carries no endTime extra at all.
            assertFalse(tbd.hasExtra("endTime"));
        } finally {
            // Restored in finally so that a failed assert cannot leave later tests running in UTC.
            TimeZone.setDefault(before);
        }
    }
}
