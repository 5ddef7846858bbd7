package epic.mychart.android.library.shared.picker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * The parts of a date as a date card shows them: the day, the short month, and the year, in the
 * date's time zone.
 */
public class DateViewModel
{
    private final String day;
    private final String month;
    private final String monthContentDescription;
    private final String year;

    /**
     * @param date     The date to show.
     * @param timeZone The zone the date is shown in; null is the device's zone.
     */
    public DateViewModel(Date date, TimeZone timeZone)
    {
        // A null zone uses the device's default time zone.
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        Locale locale = LocaleUtil.getFormatterLocale();
        // "d" has no leading zero, so the 5th of a month gives "5", not "05".
        day = format(date, "d", locale, zone);
        // Upper-casing uses the formatter locale, so letters with locale-specific case rules come
        // out correctly.
        month = format(date, "MMM", locale, zone).toUpperCase(locale);
        monthContentDescription = format(date, "MMMM", locale, zone);
        year = format(date, "yyyy", locale, zone);
    }

    private static String format(Date date, String pattern, Locale locale, TimeZone zone)
    {
        // A new SimpleDateFormat is made for each call because instances are not thread-safe and
        // carry their own zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(date);
    }

    public String getDay()
    {
        return day;
    }

    public String getMonth()
    {
        return month;
    }

    /**
     * @return The full name of the month, which a screen reader reads instead of the short one.
     */
    public String getMonthContentDescription()
    {
        return monthContentDescription;
    }

    public String getYear()
    {
        return year;
    }
}
