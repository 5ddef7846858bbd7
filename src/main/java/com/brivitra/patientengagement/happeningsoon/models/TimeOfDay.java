package com.brivitra.patientengagement.happeningsoon.models;

import android.content.Context;

import com.brivitra.patientengagement.happeningsoon.R;

import java.util.Calendar;
import java.util.Date;

/*
 * Different times of the day with labels for displaying them in the UI
 */

public enum TimeOfDay {
    MORNING,
    AFTERNOON,
    EVENING,
    NIGHT;

    /*
     * getDisplayName
     *
     * returns the localized string to display for [timeOfDay]
     */
    public static String getDisplayName(TimeOfDay timeOfDay, Context context) {
        // A null timeOfDay throws here before the switch runs.
        switch (timeOfDay) {
            case MORNING:
                return context.getString(R.string.wp_happening_soon_time_morning);
            case AFTERNOON:
                return context.getString(R.string.wp_happening_soon_time_afternoon);
            case EVENING:
                return context.getString(R.string.wp_happening_soon_time_evening);
            case NIGHT:
                return context.getString(R.string.wp_happening_soon_time_night);
            // Never reached for the four constants above; it only satisfies the compiler.
            default:
                return "";
        }
    }

    /*
     * fromDate
     *
     * returns the time of day corresponding to [date]
     */
    public static TimeOfDay fromDate(Date date) {
        // Uses the device's default time zone, so the same instant can map to different buckets on
        // different devices.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hour ranges: 0–11 morning, 12–15 afternoon, 16–19 evening, 20–23 night. For example
        // 15:59 is afternoon and 16:00 is evening.
        if (hour < 12) {
            return MORNING;
        } else if (hour < 16) {
            return AFTERNOON;
        } else if (hour < 20) {
            return EVENING;
        } else {
            return NIGHT;
        }
    }
}
