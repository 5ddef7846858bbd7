/*
 * A builder that, when create() runs, inflates a date-picker layout into the dialog, seeds the
 * picker from the calendar given to setCalendar, and keeps the selection within optional day
 * bounds. setMinDate and setMaxDate turn the caller's calendars into whole-day bounds: the min
 * becomes midnight of its day and the max becomes the last millisecond of its day. The internal
 * listener normalizes each picked date, snaps the picker back to the nearer bound when the date
 * falls outside, and forwards only in-range dates to the outside listener. setCalendar must be
 * called before create(), since both create() and the listener read it.
 */
package epic.mychart.android.library.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;

/**
 * A {@link DatePicker} dialog. Includes extra functionality for enforcing minimum/maximum dates.
 */
public class DatePickerDialog extends AlertDialog.Builder
{
    /**
     * Outside listener, which hears only dates inside the bounds; it may stay null.
     */
    private DatePicker.OnDateChangedListener dateChangedListener;
    /**
     * Initial date, which also supplies the time zone for normalizing picked dates; it must be
     * non-null by the time create() runs.
     */
    private Calendar calendar;
    /**
     * Normalized lower bound at midnight of its day; null means no minimum.
     */
    private Calendar minDate;
    /**
     * Normalized upper bound at the last millisecond of its day; null means no maximum.
     */
    private Calendar maxDate;

    public DatePickerDialog(Context context)
    {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public AlertDialog create()
    {
        final AlertDialog dialog = super.create();

        // Collect our custom view/child views
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The throwaway FrameLayout parent lets the layout params resolve, and attachToRoot false
        // keeps the view out of it.
        final View view = inflater.inflate(R.layout.wp_date_picker_dialog, new FrameLayout(getContext()), false);
        dialog.setView(view);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.wp_datepickerdialog_datepicker);

        final DatePicker.OnDateChangedListener internalListener = new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // Normalize the date
                Calendar date = Calendar.getInstance(calendar.getTimeZone(), LocaleUtil.getFormatterLocale());
                // clear() zeroes the time fields so the date sits at midnight, which lets the
                // comparisons work by day; a pick of 2020-03-05 against a min of 2020-03-05 00:00
                // counts as within.
                date.clear();
                date.set(year, monthOfYear, dayOfMonth);

                // The min bound is checked first; a rejected date moves the picker to the bound
                // and is never passed to the outside listener.
                if (!isWithinMinDate(date))
                {
                    view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                }
                else if (!isWithinMaxDate(date))
                {
                    view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
                }
                else if (dateChangedListener != null)
                {
                    dateChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
                }

            }
        };

        // Manually initialize the DatePicker
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), internalListener);

        // On Honeycomb and later, the picker's own limits are also applied, and the calendar view
        // is hidden below LOLLIPOP_MR1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                datePicker.setCalendarViewShown(false);
            }

            // Use setMin/MaxDate to enforce limits
            if (minDate != null)
            {
                // Both bounds keep their full millis, midnight for the min and 23:59:59.999 for
                // the max, so both end days stay selectable.
                datePicker.setMinDate(minDate.getTimeInMillis());
            }
            if (maxDate != null)
            {
                datePicker.setMaxDate(maxDate.getTimeInMillis());
            }
        }

        return dialog;
    }

    /**
     * Returns true when there is no max or the date is not after it; any midnight on the max day
     * passes because the max is that day's last millisecond.
     */
    protected boolean isWithinMaxDate(Calendar date)
    {
        if (maxDate != null)
        {
            return !maxDate.before(date);
        }

        return true;
    }

    /**
     * Returns true when there is no min or the date is not before it; equality counts as within.
     */
    protected boolean isWithinMinDate(Calendar date)
    {
        if (minDate != null)
        {
            return !minDate.after(date);
        }

        return true;
    }

    public void setCalendar(Calendar calendar)
    {
        this.calendar = calendar;
    }

    public void setDateChangedListener(DatePicker.OnDateChangedListener dateChangedListener)
    {
        this.dateChangedListener = dateChangedListener;
    }

    /**
     * Example: 2020-03-05 14:30 is cleared to 2020-03-05 00:00, advanced to 2020-03-06 00:00, then
     * reduced to 2020-03-05 23:59:59.999, all in the caller's time zone; null removes the bound.
     */
    public void setMaxDate(Calendar maxDate)
    {
        if (maxDate != null)
        {
            this.maxDate = Calendar.getInstance(maxDate.getTimeZone(), LocaleUtil.getFormatterLocale());
            this.maxDate.clear();
            this.maxDate.set(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));

            // Add a day, then subtract a millisecond, so the whole max day is included.
            this.maxDate.add(Calendar.DAY_OF_MONTH, 1);
            this.maxDate.add(Calendar.MILLISECOND, -1);
        }
        else
        {
            this.maxDate = null;
        }
    }

    /**
     * Keeps only the date in the caller's time zone and drops the time of day, so 14:30 becomes
     * 00:00; null removes the bound.
     */
    public void setMinDate(Calendar minDate)
    {
        if (minDate != null)
        {
            this.minDate = Calendar.getInstance(minDate.getTimeZone(), LocaleUtil.getFormatterLocale());
            this.minDate.clear();
            this.minDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
        }
        else
        {
            this.minDate = null;
        }
    }
}
