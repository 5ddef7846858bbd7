package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers for the locale the app shows text in.
 */
public class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * @return The locale the app is shown in: the first of the device's preferred locales.
     */
    public static Locale getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = LocaleList.getDefault();
            // From N on, the first of the user's ordered preferred locales is used. Otherwise, and
            // for an empty list, the default locale is used.
            if (locales != null && !locales.isEmpty()) {
                return locales.get(0);
            }
        }
        return Locale.getDefault();
    }

    /**
     * @return The locale the app is shown in.
     */
    public static Locale getLocale() {
        return getCurrentLocale();
    }

    /**
     * @return true if the locale's short date puts the month before the day, as "1/31" does.
     */
    public static boolean isMonthFirst() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, getCurrentLocale());
        if (format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) format).toPattern();
            // "M/d/yy" puts M at 0 before d at 2, giving true. "dd/MM/yyyy" gives false.
            int month = pattern.indexOf('M');
            int day = pattern.indexOf('d');
            if (month >= 0 && day >= 0) {
                return month < day;
            }
        }
        // A format that isn't a SimpleDateFormat, or a pattern missing M or d, is taken as month
        // first.
        return true;
    }

    /**
     * @return true if the locale's short time shows hours 0-23 with no AM/PM marker, as "13:05"
     * does.
     */
    public static boolean is24HourFormat() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, getCurrentLocale());
        if (format instanceof SimpleDateFormat) {
            // Quoted literal text is dropped so that its letters aren't read as pattern letters.
            String pattern = ((SimpleDateFormat) format).toPattern().replaceAll("'[^']*'", "");
            // H runs 0-23 and k runs 1-24. The 12-hour letters h and K don't count, so "h:mm a"
            // gives false and "HH:mm" gives true.
            return pattern.indexOf('H') >= 0 || pattern.indexOf('k') >= 0;
        }
        return false;
    }

    /**
     * @return true if the context lays out text from right to left.
     */
    public static boolean isRightToLeft(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
