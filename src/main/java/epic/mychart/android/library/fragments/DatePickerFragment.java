package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DatePickerDialog;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A date picker that can be shown in more places than just an activity.
 */
public class DatePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener
{
    //Listener
    private DatePickerListener listener;

    //Result Action
    private enum ResultAction
    {
        Select,
        LeaveUnspecified,
        Cancel
    }
    /**
     * Starts at Cancel; a button click that has already reported a date sets it to Select, so
     * onDismiss does not report again.
     */
    private ResultAction resultAction = ResultAction.Cancel;

    //Dialog building
    private CharSequence acceptButtonText;
    private CharSequence rejectButtonText;
    private CharSequence message;
    private CharSequence title;
    private DateRangeType allowedRange;

    //Cached data
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Each of the selected year, month and day has its own Bundle entry.
     */
    private static final String yearKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedYear";
    private static final String monthKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedMonth";
    private static final String dayKey = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedDay";

    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;

    private TimeZone timeZone;

    public enum DateRangeType
    {
        All,
        Past,
        Future
    }

    //region Fragment Overrides

    /**
     * Constructor for an initialized picker.
     * @param defaultYear The year to be shown initially (ignored if negative)
     * @param defaultMonth The month to be shown initially (ignored if negative)
     * @param defaultDay The day to be shown initially (ignored if negative)
     * @param rangeType The range of dates allowed for this picker
     * @param timeZone The time zone to use for the dates, or null for the device's default.
     */
    public DatePickerFragment(int defaultYear, int defaultMonth, int defaultDay, DateRangeType rangeType, TimeZone timeZone)
    {
        this.allowedRange = rangeType;
        // The zone ID is saved and restored, so it must be set here; null falls back to the
        // device's zone.
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;

        //If all of the defaults are non-negative, we use them exactly
        if (defaultYear >= 0 && defaultMonth >= 0 && defaultDay >= 0)
        {
            this.defaultYear = defaultYear;
            this.defaultMonth = defaultMonth;
            this.defaultDay = defaultDay;
        }
        else
        {
            //Otherwise we'll default to today for any negative values
            Calendar c = Calendar.getInstance(this.timeZone, LocaleUtil.getFormatterLocale());
            this.defaultYear = defaultYear >= 0 ? defaultYear : c.get(Calendar.YEAR);
            this.defaultMonth = defaultMonth >= 0 ? defaultMonth : c.get(Calendar.MONTH);
            this.defaultDay = defaultDay >= 0 ? defaultDay : c.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Constructor for an uninitialized picker.
     */
    public DatePickerFragment()
    {
        // -1 in every field starts the picker on today's date, in the device zone, with any date
        // allowed.
        this(-1, -1, -1, DateRangeType.All, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Values restored here replace the ones from the constructor, since the no-argument
        // constructor is what runs on recreation.
        if (savedInstanceState != null)
        {
            defaultYear = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear");
            defaultMonth = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth");
            defaultDay = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay");
            allowedRange = DateRangeType.valueOf(savedInstanceState.getString("epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType"));

            timeZone = TimeZone.getTimeZone(savedInstanceState.getString("epic.mychart.android.library.fragments.WPDatePickerFragment#tz"));

            //Grab any cached strings for buttons, title and message
            message = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#message");
            title = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#title");
            acceptButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton");
            rejectButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton");

            selectedYear = savedInstanceState.getInt(yearKey);
            selectedMonth = savedInstanceState.getInt(monthKey);
            selectedDay = savedInstanceState.getInt(dayKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //Cache any major read-only variables
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear", defaultYear);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth", defaultMonth);
        outState.putInt("epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay", defaultDay);
        outState.putString("epic.mychart.android.library.fragments.WPDatePickerFragment#tz", timeZone.getID());

        //Cache any strings for the buttons, title, or message
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#message", message);
        // Saved by name and read back with valueOf, so renaming a DateRangeType constant would
        // break restoring an older saved state.
        outState.putString("epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType", allowedRange.name());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#title", title);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton", acceptButtonText);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton", rejectButtonText);

        //Cache the currently showing values.
        outState.putInt(yearKey, selectedYear);
        outState.putInt(monthKey, selectedMonth);
        outState.putInt(dayKey, selectedDay);
    }

    //endregion

    //region Public Fields

    /**
     * Sets the message to be shown below the title, above the date selection.
     * @param message The message to be displayed under the title of the date picker.
     */
    public void setMessage(CharSequence message)
    {
        this.message = message;
    }

    /**
     * Sets the text to be displayed at the top of the date picker.
     * @param title A string to be used as the title of the date picker.
     */
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    /**
     * Set the text for the right-most button.
     * @param text A CharSequence containing the text for this button
     */
    public void setAcceptButtonText(CharSequence text)
    {
        acceptButtonText = text;
    }

    /**
     * Set the text for the left-most button.
     * @param text A CharSequence containing the text for this button.
     */
    public void setRejectButtonText(CharSequence text)
    {
        rejectButtonText = text;
    }

    //endregion

    //region Date Picker Stuff

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity());
        Calendar selectedDate = Calendar.getInstance(timeZone, LocaleUtil.getFormatterLocale());
        // Clearing first drops the time-of-day fields, so the calendar holds midnight of the
        // default date in the chosen zone.
        selectedDate.clear();
        selectedDate.set(defaultYear, defaultMonth, defaultDay);
        datePickerDialog.setCalendar(selectedDate);

        //Set initial values
        if (savedInstanceState == null)
        {
            selectedYear = defaultYear;
            selectedMonth = defaultMonth;
            selectedDay = defaultDay;
        }

        //Set the message if not null or empty.
        if (!TextHelper.isNullOrEmpty(message))
            datePickerDialog.setMessage(message);

        //Format strings to use for buttons
        CharSequence rejectText = rejectButtonText;
        CharSequence acceptText = acceptButtonText;
        // Empty or null button text falls back to "leave unspecified" for reject and "done" for
        // accept.
        rejectText = TextHelper.isNullOrEmpty(rejectText) ? getString(R.string.wp_datetimepicker_buttonLeaveUnspecified) : rejectText;
        acceptText = TextHelper.isNullOrEmpty(acceptText) ? getString(R.string.wp_generic_done) : acceptText;


        //Assign buttons
        datePickerDialog.setNegativeButton(rejectText, this);
        datePickerDialog.setPositiveButton(acceptText, this);

        //Set the title if not null or empty
        if (!TextHelper.isNullOrEmpty(title))
            datePickerDialog.setTitle(title);

        //Listen for the dismissal of this dialog
        datePickerDialog.setOnDismissListener(this);

        datePickerDialog.setDateChangedListener(this);

        //Adjust min and max date based on allowed range
        Calendar today = Calendar.getInstance(timeZone, LocaleUtil.getFormatterLocale());
        switch (allowedRange)
        {
            case All:
                break;
            case Future:
                datePickerDialog.setMinDate(today);
                break;
            case Past:
                datePickerDialog.setMaxDate(today);
                break;
        }

        return datePickerDialog.create();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            //Try to cast the activity to a DatePickerListener so we can listen for interactions
            this.listener = (DatePickerListener) activity;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(activity.toString() + " does not implement " + DatePickerListener.class.getName());
        }
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
    {
        selectedYear = year;
        selectedMonth = monthOfYear;
        selectedDay = dayOfMonth;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        switch(i)
        {
            case DialogInterface.BUTTON_POSITIVE:
                resultAction = ResultAction.Select;
                if (this.listener != null)
                    this.listener.onDateSet(this, selectedYear, selectedMonth, selectedDay);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                resultAction = ResultAction.Select;
                if (this.listener != null)
                    this.listener.onDateSet(this, -1, -1, -1);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        //Once the dialog is dismissed, grab the return value for the listener
        if (this.listener != null)
        {
            if (resultAction == ResultAction.LeaveUnspecified)
                listener.onDateSet(this, -1, -1, -1);
            else if (resultAction == ResultAction.Cancel)
                this.listener.onDateCancelled();

            // Dropping the listener makes sure the dismissal result is delivered only once.
            listener = null;
        }
    }


    //endregion

    //region Interface

    /**
     * A listener for date events.
     */
    public interface DatePickerListener
    {
        /**
         * Called when a Date has been selected.
         * @param datePickerFragment The date picker that was used to select this date.
         * @param year The year selected
         * @param month The month selected (0-indexed)
         * @param day The day selected
         *
         */
        boolean onDateSet(DatePickerFragment datePickerFragment, int year, int month, int day);

        /**
         * Called when a date has been cancelled.
         */
        void onDateCancelled();
    }


    //endregion
}
