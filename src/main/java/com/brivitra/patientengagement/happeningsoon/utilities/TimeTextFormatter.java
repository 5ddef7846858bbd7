/*
 * Turns event dates into localized display text according to how precisely the time is known
 * (DateSpecificity). A single time becomes an exact clock time, a time rounded to the hour, a
 * time-of-day name, or a day name. A span becomes an exact range or a duration. Durations over 90
 * minutes are given in hours via hoursBetween, and shorter ones in minutes. All text comes from
 * string and plural resources of the supplied Context.
 */
package com.brivitra.patientengagement.happeningsoon.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.DateSpecificity;
import com.brivitra.patientengagement.happeningsoon.models.TimeOfDay;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeTextFormatter {
    public static String formatTime(Date time, DateSpecificity specificity, Context context) {
        // Switching on a null specificity throws a NullPointerException.
        switch (specificity) {
            case EXACT:
                String formattedTime = DateUtil.formatDate(time, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                return context.getString(R.string.wp_happening_soon_time_exact, formattedTime);
            case NEARBY:
                // Rounded to the hour first, so 9:40 reads as 10:00 and 9:20 as 9:00.
                String formattedTimeNearby = formatRoundedTime(time, context);
                return context.getString(R.string.wp_happening_soon_time_nearby, formattedTimeNearby);
            case TIME_OF_DAY:
                return TimeOfDay.getDisplayName(TimeOfDay.fromDate(time), context);
            case DAY_ONLY:
                return formatDay(time, context);
            default:
                return "";
        }
    }

    public static String formatTimeSpan(Date start, Date end, DateSpecificity specificity, Context context) {
        // Computed once for every case; the value is negative when end precedes start.
        int minutes = minutesBetween(start, end);
        switch (specificity) {
            case EXACT:
                String formattedTimeStart = DateUtil.formatDate(start, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                String formattedTimeEnd = DateUtil.formatDate(end, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                return context.getString(R.string.wp_happening_soon_timespan_exact, formattedTimeStart, formattedTimeEnd);
            case NEARBY:
                String formattedTimeStartNearby = formatRoundedTime(start, context);
                // 90 minutes stays in minutes and 91 switches to hours. For example, 100 minutes
                // becomes 1 hour with 40 minutes left over, which rounds up to 2.
                if (minutes > 90) {
                    // Hours!
                    int hours = hoursBetween(start, end);
                    // The count chooses the plural form and is also a format argument after the
                    // rounded start time.
                    return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_nearby_hours, hours, formattedTimeStartNearby, hours);
                } else {
                    // Minutes!
                    return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_nearby_minutes, minutes, formattedTimeStartNearby, minutes);
                }
            case TIME_OF_DAY:
                // Only the start time decides the time of day.
                TimeOfDay timeOfDay = TimeOfDay.fromDate(start);

                if (minutes > 90) {
                    // Hours
                    int hours = hoursBetween(start, end);
                    switch (timeOfDay) {
                        case MORNING:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_hours, hours, hours);
                        case AFTERNOON:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_afternoon_hours, hours, hours);
                        case EVENING:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_evening_hours, hours, hours);
                        case NIGHT:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_hours, hours, hours);
                        default:
                            // Unknown Time of Day - Drop it to general Duration
                    }
                } else {
                    // Minutes!
                    switch (timeOfDay) {
                        case MORNING:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_minutes, minutes, minutes);
                        case AFTERNOON:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_afternoon_minutes, minutes, minutes);
                        case EVENING:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_evening_minutes, minutes, minutes);
                        case NIGHT:
                            return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_minutes, minutes, minutes);
                        default:
                            // Unknown Time of Day - Drop it to general Duration
                    }
                }
            // TIME_OF_DAY reaches this case by falling through when its time of day matched none
            // of the four named values, so it then gets duration-only text.
            case DAY_ONLY:
                if (minutes > 90) {
                    // Hours!
                    int hours = hoursBetween(start, end);
                    return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_durationonly_hours, hours, hours);
                } else {
                    // Minutes!
                    return context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_durationonly_minutes, minutes, minutes);
                }
            default:
                return "";
        }
    }

    private static int minutesBetween(Date start, Date end) {
        // TimeUnit.convert truncates toward zero, so 89,999 ms counts as 1 minute.
        long diffInMs = end.getTime() - start.getTime();
        return (int) TimeUnit.MINUTES.convert(diffInMs, TimeUnit.MILLISECONDS);
    }

    // Whole hours of the span, rounded up when more than half an hour is left over.
    private static int hoursBetween(Date start, Date end) {
        int minutes = minutesBetween(start, end);
        int hours = minutes / 60;

        int diffMins = minutes % 60;
        // 150 minutes leaves a remainder of 30, which is not over 30, giving 2 hours; 151 minutes
        // gives 3.
        if (diffMins > 30) {
            hours++;
        }
        return hours;
    }

    public static String formatDay(Date time, Context context) {
        // Checked in order yesterday, today, tomorrow; any other date falls back to a medium
        // month-and-date format.
        if (DateUtil.isYesterday(time)) {
            return context.getString(R.string.wp_happening_soon_time_yesterday);
        } else if (DateUtil.isToday(time)) {
            return context.getString(R.string.wp_happening_soon_time_today);
        } else if (DateUtil.isTomorrow(time)) {
            return context.getString(R.string.wp_happening_soon_time_tomorrow);
        } else {
            return DateUtil.formatDate(time, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE);
        }
    }

    private static String formatRoundedTime(Date time, Context context) {
        Date roundedDate = roundToHour(time);
        return DateUtil.formatTime(roundedDate, context);
    }

    private static Date roundToHour(Date date) {
        // Calendar.getInstance works in the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Only minutes above 30 round up: 9:31 becomes 10:00 and 9:30 becomes 9:00. Adding an hour
        // carries into the date, so 23:45 becomes 0:00 of the next day.
        if (c.get(Calendar.MINUTE) > 30) {
            c.add(Calendar.HOUR, 1);
        }
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }
}
