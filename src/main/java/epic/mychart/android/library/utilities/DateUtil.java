package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats dates for display and for the web services, parses the dates the web services send, and
 * does calendar arithmetic.
 */
public final class DateUtil
{
    /**
     * The offset at the end of a server date and time, such as "Z", "-05:00" or "+0100".
     */
    private static final Pattern TIME_ZONE_PATTERN = Pattern.compile("(Z|[+-]\\d{2}:?\\d{2})$");

    /**
     * No instances; every member is static.
     */
    private DateUtil()
    {
    }

    /**
     * The ways a date can be shown. Server styles use fixed, locale-independent patterns; the
     * others follow the user's locale.
     */
    public enum DateStyle
    {
        /** Short date, such as 1/31/2020. */
        DATE,
        /** Medium date, such as Jan 31, 2020. */
        MEDIUM,
        /** Long date, such as January 31, 2020. */
        LONG,
        /** Full date, such as Friday, January 31, 2020. */
        FULL,
        /** Short time in the device's 12 or 24 hour setting, such as 3:30 PM. */
        TIME,
        /** Time on the 24 hour clock, such as 15:30. */
        TIME_24,
        /** Short date and time. */
        DATETIME,
        /** Medium date and short time. */
        MEDIUM_DATE_AND_TIME,
        /** Full date and short time. */
        FULL_DATE_AND_TIME,
        /** Month and day, such as January 31. */
        LONG_WITHOUT_YEAR,
        /** Abbreviated month and day, such as Jan 31. */
        MEDIUM_WITHOUT_YEAR,
        /** Weekday, month and day, such as Friday, January 31. */
        FULL_WITHOUT_TIME_OR_YEAR,
        /** Month and year, such as January 2020. */
        MONTH_YEAR,
        /** Abbreviated weekday, month and day, such as Fri, January 31. */
        DAY_IN_WEEK_AND_FULL_MONTH,
        /** Abbreviated weekday and month, and day, such as Fri, Jan 31. */
        DAY_IN_WEEK_AND_MONTH,
        /** Relative to now, such as 5 minutes ago or yesterday. */
        RELATIVE,
        /** Today, tomorrow or yesterday followed by the long date; other days as a full date. */
        DAY_WITH_RELATIVE_DATE,
        /** Server date and time: 2020-01-31T15:30:00. */
        SERVER("yyyy-MM-dd'T'HH:mm:ss"),
        /** Server date and time with its offset: 2020-01-31T15:30:00-06:00. */
        SERVER_WITH_TIMEZONE("yyyy-MM-dd'T'HH:mm:ssXXX"),
        /** Server date: 2020-01-31. */
        SERVER_DATE("yyyy-MM-dd"),
        /** Server time: 15:30:00. */
        SERVER_TIME("HH:mm:ss"),
        /** ISO 8601 with milliseconds and offset: 2020-01-31T15:30:00.000-06:00. */
        ISO_8601("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        /**
         * Null for the locale styles; a fixed pattern for the server styles, which isServerStyle
         * tests.
         */
        private final String serverPattern;

        DateStyle()
        {
            // Locale styles carry no fixed pattern, so they are never server styles.
            this(null);
        }

        DateStyle(String serverPattern)
        {
            this.serverPattern = serverPattern;
        }

        /**
         * @return Whether the style is a fixed web service format.
         */
        public boolean isServerStyle()
        {
            return serverPattern != null;
        }
    }

    /**
     * Date formats that parse user input as well as format.
     */
    public enum DatePattern
    {
        /** Medium date, such as Jan 31, 2020. */
        MEDIUM_DATE,
        /** Abbreviated month and day, such as Jan 31. */
        MONTH_DATE_SHORT
    }

    //region Formatting

    /**
     * Formats the date in the style, in the device's time zone.
     *
     * @param context Needed for the locale styles; may be null for server styles.
     * @return The text, or an empty string for a null date.
     */
    public static String formatStyled(Context context, Date date, DateStyle style)
    {
        return formatWithStyle(context, date, style, TimeZone.getDefault());
    }

    /**
     * Formats the date in the short date style.
     */
    public static String formatDate(Context context, Date date)
    {
        return formatStyled(context, date, DateStyle.DATE);
    }

    /**
     * Formats the date in the style, in the given time zone.
     *
     * @param context  Needed for the locale styles; may be null for server styles.
     * @param timeZone The zone the date is shown in; null is the device's zone.
     * @return The text, or an empty string for a null date.
     */
    public static String formatWithStyle(Context context, Date date, DateStyle style, TimeZone timeZone)
    {
        if (date == null)
        {
            return "";
        }
        // A null zone falls back to the device's zone, so the calls below always pass a zone on.
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        Locale locale = LocaleUtil.getFormatterLocale();
        switch (style)
        {
            case RELATIVE:
                // Measured against the current clock, so the same date gives different text at
                // different times. Spans under a minute are shown in minutes rather than seconds.
                return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            case DAY_WITH_RELATIVE_DATE:
                String longDate = formatWithStyle(context, date, DateStyle.LONG, zone);
                // Shifting the date a day either way and testing against today catches yesterday
                // and tomorrow as well as today.
                if (isToday(date, zone) || isToday(addDays(date, -1), zone) || isToday(addDays(date, 1), zone))
                {
                    // Both ends are moved to the start of their day, so with day resolution the
                    // text is today, yesterday or tomorrow whatever the hour.
                    CharSequence day = DateUtils.getRelativeTimeSpanString(startOfDay(date).getTime(), startOfDay(new Date()).getTime(), DateUtils.DAY_IN_MILLIS);
                    return day + ", " + longDate;
                }
                return formatWithStyle(context, date, DateStyle.FULL, zone);
            case TIME:
                // Without a context the device's 24 hour setting can't be read, so the locale's
                // short time is used.
                if (context != null && android.text.format.DateFormat.is24HourFormat(context))
                {
                    return formatWithStyle(context, date, DateStyle.TIME_24, zone);
                }
                // Goes on to the locale's short time format below.
                break;
            default:
                break;
        }
        // A new format on each call. DateFormat instances keep parse state and aren't thread-safe,
        // so none is shared.
        DateFormat format = createFormat(style, locale);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * Formats the date with a pattern of {@link SimpleDateFormat}, in the user's locale.
     */
    public static String formatPattern(Date date, String pattern)
    {
        if (date == null)
        {
            return "";
        }
        // No zone is set on the format, so the date is shown in the device's zone.
        return new SimpleDateFormat(pattern, LocaleUtil.getFormatterLocale()).format(date);
    }

    /**
     * @return A format of the pattern in the user's locale.
     */
    public static DateFormat getFormat(DatePattern pattern)
    {
        Locale locale = LocaleUtil.getFormatterLocale();
        switch (pattern)
        {
            case MONTH_DATE_SHORT:
                // getBestDateTimePattern orders month and day for the locale, such as "MMM d" in
                // US English and "d MMM" in British English.
                return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
            case MEDIUM_DATE:
            default:
                // Anything else falls back to the medium date.
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }
    }

    private static DateFormat createFormat(DateStyle style, Locale locale)
    {
        if (style.isServerStyle())
        {
            // Locale.US keeps the digits and the fixed text ASCII whatever the user's locale, as
            // the web services expect.
            return new SimpleDateFormat(style.serverPattern, Locale.US);
        }
        switch (style)
        {
            case DATE:
                return DateFormat.getDateInstance(DateFormat.SHORT, locale);
            case MEDIUM:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            case LONG:
                return DateFormat.getDateInstance(DateFormat.LONG, locale);
            case FULL:
                return DateFormat.getDateInstance(DateFormat.FULL, locale);
            case TIME:
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            case TIME_24:
                // Fixed 24 hour pattern, used when the device is set to the 24 hour clock.
                return new SimpleDateFormat("HH:mm", locale);
            case DATETIME:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            case MEDIUM_DATE_AND_TIME:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
            case FULL_DATE_AND_TIME:
                return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, locale);
            case LONG_WITHOUT_YEAR:
                return bestPattern(locale, "MMMMd");
            case MEDIUM_WITHOUT_YEAR:
                return bestPattern(locale, "MMMd");
            case FULL_WITHOUT_TIME_OR_YEAR:
                return bestPattern(locale, "EEEEMMMMd");
            case MONTH_YEAR:
                return bestPattern(locale, "MMMMyyyy");
            case DAY_IN_WEEK_AND_FULL_MONTH:
                return bestPattern(locale, "EEEMMMMd");
            case DAY_IN_WEEK_AND_MONTH:
                return bestPattern(locale, "EEEMMMd");
            default:
                // RELATIVE and DAY_WITH_RELATIVE_DATE reach here only through parse; formatting
                // returns earlier for them. Here they get the long date.
                return DateFormat.getDateInstance(DateFormat.LONG, locale);
        }
    }

    private static DateFormat bestPattern(Locale locale, String skeleton)
    {
        // The skeleton names only the fields. Android picks the locale's order and separators.
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale);
    }

    //endregion

    //region Parsing

    /**
     * Parses a date and time the web services send: 2020-01-31T15:30:00, with or without
     * milliseconds and an offset, or a plain 2020-01-31.
     *
     * @return The date, or null when the text is empty or not a server date.
     */
    public static Date parseServer(String text)
    {
        if (TextHelper.isNullOrEmpty(text))
        {
            return null;
        }
        String value = text.trim();
        // Longest pattern first. DateFormat.parse need not read the whole text, so SERVER_DATE
        // would accept 2020-01-31T15:30:00 and drop the time. SERVER would likewise drop an
        // offset.
        DateStyle[] styles = {DateStyle.ISO_8601, DateStyle.SERVER_WITH_TIMEZONE, DateStyle.SERVER, DateStyle.SERVER_DATE};
        for (DateStyle style : styles)
        {
            Date date = parse(value, style);
            if (date != null)
            {
                return date;
            }
        }
        return null;
    }

    /**
     * Parses the text in the style.
     *
     * @return The date, or null when the text is empty or not in the style.
     */
    public static Date parse(String text, DateStyle style)
    {
        if (TextHelper.isNullOrEmpty(text))
        {
            return null;
        }
        // Server styles always parse in Locale.US, matching createFormat; the others use the
        // user's locale.
        DateFormat format = createFormat(style, style.isServerStyle() ? Locale.US : LocaleUtil.getFormatterLocale());
        // Non-lenient, so an out-of-range field such as month 13 fails rather than rolling into
        // the next year.
        format.setLenient(false);
        try
        {
            // Parsing may stop before the end of the text, so anything after a full match is
            // ignored.
            return format.parse(text.trim());
        }
        catch (ParseException e)
        {
            // Text not in the style gives null rather than an exception.
            return null;
        }
    }

    /**
     * Reads the time zone from the offset at the end of a server date and time.
     *
     * @return The zone of the offset, or the device's zone when the text has no offset.
     */
    public static TimeZone parseTimeZone(String text)
    {
        if (!TextHelper.isNullOrEmpty(text))
        {
            // Anchored at the end. A plain date such as 2020-01-31 has no match, since no sign
            // there is followed by four digits.
            Matcher matcher = TIME_ZONE_PATTERN.matcher(text.trim());
            if (matcher.find())
            {
                String offset = matcher.group(1);
                if (offset.equals("Z"))
                {
                    // "Z" is UTC, given as GMT with no offset.
                    return TimeZone.getTimeZone("GMT");
                }
                if (!offset.contains(":"))
                {
                    // Adds the colon, so "+0100" becomes "+01:00".
                    offset = offset.substring(0, 3) + ":" + offset.substring(3);
                }
                // For example, "-06:00" gives the zone "GMT-06:00". It is a fixed offset with no
                // daylight saving rules.
                return TimeZone.getTimeZone("GMT" + offset);
            }
        }
        return TimeZone.getDefault();
    }

    //endregion

    //region Conversion

    /**
     * @return The milliseconds of the date, or -1 for null (read back by {@link #dateFromMillis}).
     */
    public static long toMillis(Date date)
    {
        // Dates before 1970 also have negative milliseconds, so dateFromMillis reads them back as
        // null too.
        return date == null ? -1 : date.getTime();
    }

    /**
     * @return The date of the milliseconds, or null for a negative value (see {@link #toMillis}).
     */
    public static Date dateFromMillis(long millis)
    {
        return millis < 0 ? null : new Date(millis);
    }

    /**
     * @return A key that is equal for equal days, such as 20200131 for January 31, 2020.
     * @param month The month as {@link Calendar} counts it, from 0.
     */
    public static int toDateKey(int year, int month, int day)
    {
        // Example: year 2020, month 0, day 31 gives (202000 + 1) * 100 + 31 = 20200131. Keys sort
        // in date order.
        return (year * 100 + month + 1) * 100 + day;
    }

    /**
     * @return A key that is equal for equal minutes, such as 202001311530 for 3:30 PM on January
     * 31, 2020.
     * @param month The month as {@link Calendar} counts it, from 0.
     */
    public static long toDateTimeKey(int year, int month, int day, int hour, int minute)
    {
        // Widened to long first, because 20200131 * 10000 does not fit in an int. Example:
        // (20200131 * 100 + 15) * 100 + 30 = 202001311530.
        return ((long)toDateKey(year, month, day) * 100 + hour) * 100 + minute;
    }

    //endregion

    //region Calendar arithmetic

    public static Date addDays(Date date, int days)
    {
        // Works in the device's zone. Adding calendar days keeps the wall clock time across a
        // daylight saving change, so a day is not always 24 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * @return The day of the date at the time of day of the time.
     */
    public static Date combineTime(Date date, Date time)
    {
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // All four time fields are copied, so nothing of the date's own time of day is left.
        calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, timeCalendar.get(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * @return The number of calendar days from the start to the end; negative when the end comes
     * first.
     */
    public static int daysBetween(Date start, Date end)
    {
        Calendar startDay = Calendar.getInstance();
        // Both ends are moved to midnight first, so the hours don't count: 23:00 to 01:00 the next
        // day is 1 day.
        startDay.setTime(startOfDay(start));
        Calendar endDay = Calendar.getInstance();
        endDay.setTime(startOfDay(end));
        int days = 0;
        if (startDay.before(endDay))
        {
            // Steps one calendar day at a time, so a 23 or 25 hour day still counts as one. The
            // loop runs once per day of the span.
            while (startDay.before(endDay))
            {
                startDay.add(Calendar.DAY_OF_YEAR, 1);
                days++;
            }
        }
        else
        {
            while (endDay.before(startDay))
            {
                endDay.add(Calendar.DAY_OF_YEAR, 1);
                days--;
            }
        }
        return days;
    }

    /**
     * @return The number of calendar days from the start to the end, at most the maximum.
     */
    public static int daysBetween(Date start, Date end, int maximum)
    {
        // Caps only the top; a negative count passes through unchanged.
        return Math.min(daysBetween(start, end), maximum);
    }

    public static Date startOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Midnight in the device's zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return The last millisecond of the date's day.
     */
    public static Date endOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * @return The start of the day a week before today.
     */
    public static Date startOfLastWeek()
    {
        // WEEK_OF_YEAR back by one moves seven days back.
        return startOfDayBefore(Calendar.WEEK_OF_YEAR);
    }

    /**
     * @return The start of the day a month before today.
     */
    public static Date startOfLastMonth()
    {
        // Calendar.add clamps the day. From March 31 this gives the last day of February.
        return startOfDayBefore(Calendar.MONTH);
    }

    /**
     * @return The start of the day a year before today.
     */
    public static Date startOfLastYear()
    {
        return startOfDayBefore(Calendar.YEAR);
    }

    private static Date startOfDayBefore(int calendarField)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(new Date()));
        calendar.add(calendarField, -1);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date first, Date second)
    {
        // The year is compared as well, so the same date in different years is not the same day.
        return isSame(first, second, TimeZone.getDefault(), Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMonth(Date first, Date second)
    {
        return isSame(first, second, TimeZone.getDefault(), Calendar.MONTH);
    }

    /**
     * @return Whether both dates fall in the same minute of the same day.
     */
    public static boolean isSameMinute(Date first, Date second)
    {
        if (first == null || second == null)
        {
            // Two nulls count as the same minute; one null does not.
            return first == second;
        }
        // Integer division gives whole minutes since the epoch, so the result is independent of
        // the time zone. 10:00:59 and 10:01:00 are different minutes.
        return first.getTime() / DateUtils.MINUTE_IN_MILLIS == second.getTime() / DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * @return Whether the date falls in the current year.
     */
    public static boolean isSameYear(Date date)
    {
        return isSame(date, new Date(), TimeZone.getDefault(), Calendar.YEAR);
    }

    public static boolean isToday(Date date)
    {
        return isToday(date, TimeZone.getDefault());
    }

    /**
     * @return Whether the date falls on today's date in the time zone.
     */
    public static boolean isToday(Date date, TimeZone timeZone)
    {
        // Today is read in the given zone, so near midnight the answer can differ from the one for
        // the device's zone.
        return isSame(date, new Date(), timeZone == null ? TimeZone.getDefault() : timeZone, Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(Date date)
    {
        // Tomorrow is reckoned in the device's zone.
        return isSameDay(date, addDays(new Date(), 1));
    }

    public static boolean isWeekend(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday only, whatever the locale's week.
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /**
     * Compares the year and, unless the field is the year, the given field of both dates.
     */
    private static boolean isSame(Date first, Date second, TimeZone timeZone, int calendarField)
    {
        // A null gives false here, unlike isSameMinute, where two nulls are equal.
        if (first == null || second == null)
        {
            return false;
        }
        Calendar firstCalendar = Calendar.getInstance(timeZone);
        firstCalendar.setTime(first);
        Calendar secondCalendar = Calendar.getInstance(timeZone);
        secondCalendar.setTime(second);
        // MONTH and DAY_OF_YEAR repeat in every year, so the year must match too. For YEAR the
        // second test repeats the first.
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(calendarField) == secondCalendar.get(calendarField);
    }

    //endregion
}
