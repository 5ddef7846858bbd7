package com.brivitra.patientengagement.todo.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

/**
 * Custom DatePickerDialog
 */

@SuppressWarnings("WeakerAccess")
public class DatePickerDialog extends androidx.appcompat.app.AlertDialog.Builder {
    /**
     * Must be set before create(), because create() reads it to seed the picker.
     */
    private DatePicker.OnDateChangedListener dateChangedListener;
    private Calendar initialDate;
    private Calendar minDate;
    private Calendar maxDate;

    public DatePickerDialog(Context context) {
        super(context);
    }

    @Override
    @TargetApi(11)
    public androidx.appcompat.app.AlertDialog create() {
        // The base dialog is built first so the inflated content view can be attached to it.
        androidx.appcompat.app.AlertDialog dialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout rootView = new FrameLayout(getContext());
        View dateDialogView = inflater.inflate(R.layout.wp_date_picker_dialog, rootView, false);
        dialog.setView(dateDialogView);
        final DatePicker datePicker = (DatePicker)dateDialogView.findViewById(R.id.wp_datepickerdialog_datepicker);
        // The picker is seeded from initialDate, so setInitialDate must have been called before
        // create(); a null initialDate fails here.
        datePicker.init(initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DATE),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked day is rebuilt in initialDate's zone and cleared to midnight
                        // so it compares cleanly with minDate (start of day) and maxDate (end of
                        // day).
                        Calendar cachedCalendar = Calendar.getInstance(initialDate.getTimeZone(), LocaleUtil.getCurrentLocale());
                        cachedCalendar.clear();
                        cachedCalendar.set(year, monthOfYear, dayOfMonth);
                        // An out-of-range day snaps back to the bound. updateDate fires this
                        // listener again with the bound, so the outer listener only ever receives
                        // in-range dates.
                        if (!isWithinMinDate(cachedCalendar)) {
                            view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DATE));
                        } else if (!isWithinMaxDate(cachedCalendar)) {
                            view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DATE));
                        } else {
                            if (dateChangedListener != null) {
                                dateChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
                            }
                        }
                    }
                });

        //should only show spinners, disable calendar view
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
            // Below API 22 the calendar view is hidden so only the spinners show.
            datePicker.setCalendarViewShown(false);
        }


        // The picker's own bounds are applied after init, so the initial date is set before any
        // bound is enforced.
        if(minDate != null){
            datePicker.setMinDate(minDate.getTimeInMillis());
        }
        if(maxDate != null){
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }
        return dialog;
    }


    /**
     * Checks whether a given date is within the maxDate
     * @param cdp as a calender in the same timezone as "initialDate"
     * @return true if the date is not after maxDate
     */
    protected boolean isWithinMaxDate(Calendar cdp){
        if(maxDate != null){
            // Inclusive: a date equal to maxDate is allowed.
            return !maxDate.before(cdp);
        }
        return true;
    }

    /**
     * Checks whether a given date is within the minDate
     * @param cdp as a calender in the same timezone as "initialDate"
     * @return true if the date is not before minDate
     */
    protected boolean isWithinMinDate(Calendar cdp){
        if(minDate != null){
            // Inclusive: a date equal to minDate is allowed.
            return !minDate.after(cdp);
        }
        return true;
    }

    /**
     * Must be called to set the initial date of this calendar
     * @param date date to display
     */
    public void setInitialDate(Calendar date){
        this.initialDate = date;
    }

    /**
     * The date picker only fires an event to listen to when the date is changed. Use this to listen for that event.
     * @param listener listener
     */
    public void setDateChangedListener(DatePicker.OnDateChangedListener listener){
        this.dateChangedListener = listener;
    }


    /**
     * Sets maxDate, but as a Calendar that will automatically be converted to the end of the day of
     * the specified calendar in the correct timezone
     * @param cal Calendar to be converted to a date in the same timezone
     */
    public void setMaxDate(Calendar cal){
        if(cal != null) {
            maxDate = Calendar.getInstance(cal.getTimeZone(), LocaleUtil.getCurrentLocale());
            maxDate.clear();
            // Only year, month and day are kept, at midnight in cal's zone.
            maxDate.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            // Example: 5 March 14:30 becomes 5 March 00:00, then 6 March 00:00, then 5 March
            // 23:59:59.999, so all of 5 March stays selectable.
            maxDate.add(Calendar.DATE, 1);
            maxDate.add(Calendar.MILLISECOND, -1);
        }else{
            maxDate = null;
        }
    }

    /**
     * Sets minDate, but as a Calendar that will automatically be converted to the start of the day of
     * the specified calendar in the correct timezone
     * @param cal Calendar to be converted to a date in the same timezone
     */
    public void setMinDate(Calendar cal){
        if(cal != null) {
            minDate = Calendar.getInstance(cal.getTimeZone(), LocaleUtil.getCurrentLocale());
            minDate.clear();
            // Cleared first, so minDate is midnight at the start of cal's day.
            minDate.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        }else{
            minDate = null;
        }
    }
}
