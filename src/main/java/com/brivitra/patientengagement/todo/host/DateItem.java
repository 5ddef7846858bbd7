/*
 * Wraps a single Date as a list item and turns dates into display labels. dateLabel checks today
 * first and then tomorrow. Any other date falls back to a medium month-day-year format, so a date
 * that is today never reaches the formatter.
 */
package com.brivitra.patientengagement.todo.host;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskMatcher;

import java.util.Date;

public class DateItem implements TaskMatcher {

    private final Date date;

    private DateItem(Date date) {
        this.date = date;
    }

    public static DateItem of(Date date) {
        return new DateItem(date);
    }

    @Override
    public boolean matches(TaskMatcher other) {
        // A date item matches no other matcher, not even another DateItem that holds the same
        // date.
        return false;
    }

    public static String dateLabel(Context context, Date date) {
        if (DateUtil.isToday(date)) {
            return context.getString(R.string.wp_today);
        } else if (DateUtil.isTomorrow(date)) {
            return context.getString(R.string.wp_tomorrow);
        } else {
            return DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        }
    }

    public Date getDate() {
        return date;
    }
}
