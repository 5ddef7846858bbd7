package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Provides a DatePickerDialog wrapped as a fragment
 * Will return -1 (unspecified) for all date parts if the user chooses to leave the date unspecified
 */
public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {
    private final static String selectedYearKey = "DatePickerFragment#_selectedYear", selectedMonthKey = "DatePickerFragment#_selectedMonth", selectedDayKey = "DatePickerFragment#_selectedDay";
    /**
     * The possible outcomes for a resultant dialogInterface.
     */
    private enum DismissAction {
        /**
         * Indicates the dialog was dismissed via the "Select" Button and therefore a DateSelectionListener
         * Should expect to receive selected date values.
         */
        Select,
        /**
         * Indicates the dialog was dismissed via the "No Time Specified" Button and therefore a
         * DateSelectionListener Should expect to receive unspecified date values.
         */
        LeaveUnspecified,
        /**
         * Indicates the dialog was dismisses via the "Cancel" Button and therefore a DateSelectionListener
         * Should expect to receive cancellation event notification.
         */
        Cancel
    }

    /**
     * Defines what dates can be chosen using this picker
     */
    public enum AllowedDateType{
        All,Past,Future
    }

    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Starts as Cancel; onClick records Select once a button has reported the date, so onDismiss
     * reports a cancellation only when no button was pressed.
     */
    private DismissAction dismissResult = DismissAction.Cancel;
    private DateSelectionListener listener;
    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;

    private AllowedDateType allowedDateType;
    private TimeZone timeZone;
    private CharSequence message;
    private CharSequence title;
    private CharSequence acceptButtonText;
    private CharSequence rejectButtonText;




    /**
     * Create a new instance of DatePickerFragment that will initialize
     * with the given values.
     */
    public DatePickerFragment(int defaultYear, int defaultMonth, int defaultDay, AllowedDateType allowedDateType, TimeZone timeZone) {
        this.allowedDateType = allowedDateType;
        this.timeZone = timeZone != null? timeZone: TimeZone.getDefault();
        // A negative part is replaced by today's part in the chosen zone. Example: (-1, 4, 10)
        // gives the current year, May, day 10.
        if(defaultYear < 0 || defaultMonth < 0 || defaultDay < 0) {
            final Calendar cal = Calendar.getInstance(this.timeZone, LocaleUtil.getCurrentLocale());
            this.defaultYear = defaultYear < 0? cal.get(Calendar.YEAR): defaultYear;
            this.defaultMonth = defaultMonth < 0? cal.get(Calendar.MONTH): defaultMonth;
            this.defaultDay = defaultDay < 0? cal.get(Calendar.DATE): defaultDay;
        }else {
            this.defaultYear = defaultYear;
            this.defaultMonth = defaultMonth;
            this.defaultDay = defaultDay;
        }
    }

    public DatePickerFragment(){
        // -1 for every part means "today" in the default zone, with all dates allowed.
        this(-1, -1, -1, AllowedDateType.All, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the no-arg constructor has just set today's date, so the saved values
        // override it here.
        if(savedInstanceState != null) {
            defaultYear = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultYear");
            defaultMonth = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultMonth");
            defaultDay = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultDay");
            this.allowedDateType = AllowedDateType.valueOf(savedInstanceState.getString("epic.mychart.android.library.fragments.WPDatePickerFragment#_allowedDateType"));
            // The zone round-trips by ID, which onSaveInstanceState writes from a zone that is
            // never null.
            this.timeZone = TimeZone.getTimeZone(savedInstanceState.getString("epic.mychart.android.library.fragments.WPDatePickerFragment#_tz"));
            this.message = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_message");
            this.title = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_title");
            this.acceptButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_acceptButton");
            this.rejectButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_rejectButton");
            this.selectedYear = savedInstanceState.getInt(selectedYearKey);
            this.selectedMonth = savedInstanceState.getInt(selectedMonthKey);
            this.selectedDay = savedInstanceState.getInt(selectedDayKey);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultYear", defaultYear);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultMonth", defaultMonth);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultDay", defaultDay);
        outState.putString("epic.mychart.android.library.fragments.WPDatePickerFragment#_tz", timeZone.getID());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_message", message);
        outState.putString("epic.mychart.android.library.fragments.WPDatePickerFragment#_allowedDateType", allowedDateType.name());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_title", title);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_acceptButton", acceptButtonText);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#_rejectButton", rejectButtonText);
        outState.putInt(selectedYearKey, selectedYear);
        outState.putInt(selectedMonthKey, selectedMonth);
        outState.putInt(selectedDayKey, selectedDay);
    }

    /**
     * Sets a custom charsequence text for the reject button (cancel button)
     * @param text text to display
     */
    public void setRejectButtonText(CharSequence text){
        this.rejectButtonText = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity());

        // Cleared so the initial date is midnight of the default day.
        Calendar someDate = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
        someDate.clear();
        someDate.set(this.defaultYear, this.defaultMonth, this.defaultDay);
        dialog.setInitialDate(someDate);
        // The selection starts at the default unless restored, so pressing accept without moving
        // the wheel returns the default or restored date.
        if(savedInstanceState == null) {
            selectedYear = this.defaultYear;
            selectedMonth = this.defaultMonth;
            selectedDay = this.defaultDay;
        }

        if(!StringUtils.isNullOrEmpty(message)){
            dialog.setMessage(message);
        }


        CharSequence rejectButtonText = this.rejectButtonText;
        CharSequence acceptButtonText = this.acceptButtonText;

        // By default the reject button reads "leave unspecified", matching the -1 values sent on
        // BUTTON_NEGATIVE.
        if(StringUtils.isNullOrEmpty(rejectButtonText)){
            rejectButtonText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }
        if(StringUtils.isNullOrEmpty(acceptButtonText)){
            acceptButtonText = getString(R.string.wp_generic_done);
        }

        dialog.setNegativeButton(rejectButtonText, this);
        dialog.setPositiveButton(acceptButtonText, this);


        if(!StringUtils.isNullOrEmpty(title)){
            dialog.setTitle(title);
        }


        // The cast selects the OnDismissListener overload of the builder call.
        dialog.setOnDismissListener((DialogInterface.OnDismissListener) this);
        dialog.setDateChangedListener(this);
        // now is the full current instant. setMaxDate and setMinDate truncate it to the end or
        // start of today, so today stays selectable for both Past and Future.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
        switch (allowedDateType) {
            case All:
                break;
            case Past:
                dialog.setMaxDate(now);
                break;
            case Future:
                dialog.setMinDate(now);
                break;
        }

        // The dialog is built last because create() reads the initial date, bounds and listener set
        // above.
        return dialog.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener must be the target fragment; anything else throws when the fragment
        // attaches.
        Fragment parent = getTargetFragment();
        if(parent instanceof DateSelectionListener){
            this.listener = (DateSelectionListener)parent;
        }else{
            throw new ClassCastException(context.toString() + " must implement " + DateSelectionListener.class.getName());
        }
    }

    /**
     * This is called whenever the date picker "wheel" is changed!
     * @param view not used
     * @param year chosen year
     * @param monthOfYear the month where Jan is represented as 0
     * @param dayOfMonth the day of the month
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // whenever the datepicker "wheel" is changed!
        selectedYear = year;
        selectedMonth = monthOfYear;
        selectedDay = dayOfMonth;
    }


    /**
     * Called when the user clicks either the accept or the "leave unspecified" button
     * @param dialogInterface instance of the dialog
     * @param i which button was clicked
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch(i){
            case DialogInterface.BUTTON_POSITIVE:
                dismissResult = DismissAction.Select;
                if(listener != null){
                    // The month is 0-based, as delivered by the picker.
                    listener.onDateSet(this, selectedYear, selectedMonth, selectedDay);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismissResult = DismissAction.Select;
                if(listener != null){
                    // -1 for every part signals an unspecified date.
                    listener.onDateSet(this, -1, -1, -1);
                }
                break;
        }
    }
    /**
     * Notifies the listener that the dialog was dismissed and releases it
     * @param dialog used to trigger this method
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listener != null){
            if(dismissResult == DismissAction.LeaveUnspecified){
                listener.onDateSet(this, -1, -1, -1);
            }else if(dismissResult == DismissAction.Cancel) {
                listener.onCancelled();
            }
            // The listener is released so dismissal is reported at most once.
            listener = null;
        }
    }

    /**
     * Allows the starting Fragment to listen for the status of the dialog
     */
    public interface DateSelectionListener {
        /**
         * Called when a date has been selected
         * @param dialog instance of dialog
         * @param year Chosen year
         * @param month the month where Jan is represented as 0
         * @param day Chosen day
         */
        boolean onDateSet(DatePickerFragment dialog, int year, int month, int day);

        /**
         * Called when the dialog is dismissed
         */
        void onCancelled();
    }

}
