package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for formatting, parsing and comparing dates. Day comparisons use the device's time zone.
 */
public class DateUtil {

    /**
     * How long ago a change may have happened and still be recent.
     */
    private static final long RECENT_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * The forms in which the server sends dates, tried in order by {@link #parseDate(String)}.
     */
    private static final String[] SERVER_PARSE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "M/d/yyyy h:mm:ss a",
            "M/d/yyyy"
    };

    /**
     * The styles dates are displayed or sent in. Display styles follow the device's locale; the server style does not.
     */
    public enum DateFormatStyle {
        /** For example "January 5". */
        LONG_MONTH_DATE("MMMMd", false),
        /** For example "January 5, 2024". */
        LONG_MONTH_DATE_YEAR("MMMMdyyyy", false),
        /** For example "Jan 5". */
        MEDIUM_MONTH_DATE("MMMd", false),
        /** For example "Jan 5, 2024". */
        MEDIUM_MONTH_DATE_YEAR("MMMdyyyy", false),
        /** For example "1/5/2024". */
        SHORT_MONTH_DATE_YEAR("Mdyyyy", false),
        /** For example "3:07 PM", or "15:07" where the locale uses a 24-hour clock. */
        SHORT_HOURS_MINUTES("hmm", false),
        /** The date as the server reads it, for example "01/05/2024". */
        SERVER_DATE("MM/dd/yyyy", true);

        private final String pattern;
        private final boolean fixedPattern;

        DateFormatStyle(String pattern, boolean fixedPattern) {
            this.pattern = pattern;
            this.fixedPattern = fixedPattern;
        }

        /**
         * @return A new formatter for the style.
         */
        public DateFormat getFormat() {
            if (fixedPattern) {
                return new SimpleDateFormat(pattern, Locale.US);
            }
            Locale locale = Locale.getDefault();
            String skeleton = pattern;
            if (this == SHORT_HOURS_MINUTES) {
                // The locale's short time style picks a 12- or 24-hour clock.
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            }
            String localized = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
            return new SimpleDateFormat(localized, locale);
        }
    }

    private DateUtil() {
    }

    //region formatting

    /**
     * @return The date in the style, in the device's time zone; an empty string for a null date.
     */
    public static String formatDate(Date date, DateFormatStyle style) {
        return formatDateInTimeZone(date, style, TimeZone.getDefault());
    }

    /**
     * @return The date in the style, in the time zone; an empty string for a null date.
     */
    public static String formatDateInTimeZone(Date date, DateFormatStyle style, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        DateFormat format = style.getFormat();
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    /**
     * @return The date in the style, in the device's time zone; an empty string for a null date.
     */
    public static String format(Date date, DateFormatStyle style) {
        return formatDate(date, style);
    }

    /**
     * @return The date in the style, in the time zone; an empty string for a null date.
     */
    public static String format(Date date, DateFormatStyle style, TimeZone timeZone) {
        return formatDateInTimeZone(date, style, timeZone);
    }

    /**
     * @return The date in the style, in the device's time zone; an empty string for a null date.
     */
    public static String getDateString(Date date, DateFormatStyle style) {
        return formatDate(date, style);
    }

    /**
     * @return The time of day of the date, with the 12- or 24-hour clock the user chose on the device.
     */
    public static String formatTime(Date date, Context context) {
        if (date == null) {
            return "";
        }
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }
    //endregion

    //region parsing

    /**
     * Parses a date sent by the server.
     * @return The date, or null when the text is empty or in none of the server's forms.
     */
    public static Date parseDate(String text) {
        if (StringUtils.isNullOrWhiteSpace(text)) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : SERVER_PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
    //endregion

    //region days

    /**
     * Sets the time of day of the calendar to midnight, keeping its date and time zone.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * @return Midnight at the start of the date's day; null for a null date.
     */
    public static Date getStartOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * @return Midnight at the start of the date's day; null for a null date.
     */
    public static Date startOfDay(Date date) {
        return getStartOfDay(date);
    }

    /**
     * @return The date without its time of day: midnight at the start of its day; null for a null date.
     */
    public static Date stripTime(Date date) {
        return getStartOfDay(date);
    }

    /**
     * @return true if both dates fall on the same day; false if either is null.
     */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        return getStartOfDay(first).getTime() == getStartOfDay(second).getTime();
    }

    /**
     * @return The number of whole days from the date's day to today: 0 for today, 1 for yesterday,
     * negative for a later day.
     */
    public static int getDaysAgo(Date date) {
        return -getDayOffsetFromToday(date);
    }

    public static boolean isToday(Date date) {
        return date != null && getDayOffsetFromToday(date) == 0;
    }

    public static boolean isTomorrow(Date date) {
        return date != null && getDayOffsetFromToday(date) == 1;
    }

    public static boolean isYesterday(Date date) {
        return date != null && getDayOffsetFromToday(date) == -1;
    }

    /**
     * @return true if the date's day is before today.
     */
    public static boolean isPastDay(Date date) {
        return date != null && getDayOffsetFromToday(date) < 0;
    }

    /**
     * @return true if the date's day is before today.
     */
    public static boolean isPastDate(Date date) {
        return isPastDay(date);
    }

    /**
     * @return true if the date is later than now.
     */
    public static boolean isInFuture(Date date) {
        return date != null && date.getTime() > System.currentTimeMillis();
    }

    /**
     * @return true if the date is earlier than now.
     */
    public static boolean isInPast(Date date) {
        return date != null && date.getTime() < System.currentTimeMillis();
    }

    /**
     * @return true if the date is no later than now and no more than a day ago.
     */
    public static boolean isRecent(Date date) {
        if (date == null) {
            return false;
        }
        long age = System.currentTimeMillis() - date.getTime();
        return age >= 0 && age <= RECENT_MILLIS;
    }

    /**
     * Counts calendar days, so days that are longer or shorter at a daylight-saving change still count as one.
     */
    private static int getDayOffsetFromToday(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return (int) (toEpochDay(day) - toEpochDay(Calendar.getInstance()));
    }

    /**
     * @return The number of days from 1970-01-01 to the calendar's local date.
     */
    private static long toEpochDay(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long dayMillis = TimeUnit.DAYS.toMillis(1);
        long millis = utc.getTimeInMillis();
        // Rounds down for dates before 1970 too, where plain division would round toward zero.
        long days = millis / dayMillis;
        return (millis % dayMillis < 0) ? days - 1 : days;
    }
    //endregion
}
