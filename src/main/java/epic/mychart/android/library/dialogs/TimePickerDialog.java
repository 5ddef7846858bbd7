/*
 * A builder that keeps a time-picker dialog within an optional min and max time, each held as an
 * hour and minute where -1 means unset. create() inflates the layout, seeds the picker from
 * setTime, picks a 12- or 24-hour display, and sends every change through handleTimeChanged.
 * handleTimeChanged snaps an out-of-range time back to the bound and forwards only in-range times
 * to the outside listener. The updating flag is raised while the code sets the picker itself, so
 * change events from that set skip the bound checks and go straight to the listener. The setters
 * must run before create().
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.UiCompat;

/**
 * A {@link TimePicker} dialog that enforces optional minimum/maximum times.
 */
public class TimePickerDialog extends AlertDialog.Builder
{
    private TimePicker.OnTimeChangedListener onTimeChangedListener;
    /**
     * A bound counts only when both its hour and minute differ from -1.
     */
    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = -1;
    private int maxMinute = -1;
    /**
     * Initial time passed to the picker in create().
     */
    private int hour = -1;
    private int minute = -1;
    /**
     * True only while the code itself sets the picker; it disables the bound checks in
     * handleTimeChanged.
     */
    private boolean updating = false;

    public TimePickerDialog(Context context)
    {
        super(context);
    }

    public void setTime(int hour, int minute)
    {
        this.hour = hour;
        this.minute = minute;
    }

    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChangedListener)
    {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    @Override
    public AlertDialog create()
    {
        final AlertDialog dialog = super.create();

        // Collect our custom view/child views
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.wp_time_picker_dialog, new FrameLayout(getContext()), false);
        dialog.setView(view);

        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.wp_timepickerdialog_timepicker);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute)
            {
                handleTimeChanged(timePicker, hour, minute);
            }
        });

        // Manually initialize the TimePicker
        updating = true;
        // Raising updating around the seed keeps any change events it causes from being
        // range-checked.
        UiCompat.setTimePickerTime(timePicker, hour, minute);
        // Uses 24-hour mode for an Arabic locale or when the system setting asks for it.
        timePicker.setIs24HourView(LocaleUtil.isArabicLocale() || DateFormat.is24HourFormat(getContext()));
        updating = false;


        // On these API levels, also catch changes by watching the AM/PM text.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            // The watcher feeds the same handleTimeChanged path as the listener.
            attachTextWatcher(timePicker);
        }

        return dialog;
    }

    private void attachTextWatcher(final TimePicker timePicker)
    {
        // This is a very hacky way of getting the AM/PM EditText
        final View timeLayout = timePicker.getChildAt(0);
        // Walks child indices 0, then 3, then 1; if any step finds an unexpected view type it
        // returns quietly, leaving no watcher and throwing nothing.
        if (!(timeLayout instanceof ViewGroup))
        {
            return;
        }

        final View amPmLayout = ((ViewGroup) timeLayout).getChildAt(3);
        if (!(amPmLayout instanceof ViewGroup))
        {
            return;
        }

        final View amPmEditText = ((ViewGroup) amPmLayout).getChildAt(1);
        if (!(amPmEditText instanceof EditText))
        {
            return;
        }

        ((EditText) amPmEditText).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The text event carries no time, so the current hour and minute are read back
                // from the picker.
                handleTimeChanged(timePicker, UiCompat.getTimePickerHour(timePicker), UiCompat.getTimePickerMinute(timePicker));
            }
        });
    }

    /**
     * The min is checked first. With a min of 9:30, a pick of 9:15 has an equal hour and a smaller
     * minute, so the picker snaps to 9:30; with a max of 17:00, a pick of 17:05 snaps to 17:00.
     */
    private void handleTimeChanged(TimePicker view, int hour, int minute)
    {
        if (!updating && hasMinTime() && (hour < minHour || (hour == minHour && minute < minMinute)))
        {
            enforceMinTime(view);
        }
        else if (!updating && hasMaxTime() && (hour > maxHour || (hour == maxHour && minute > maxMinute)))
        {
            enforceMaxTime(view);
        }
        else if (onTimeChangedListener != null)
        {
            onTimeChangedListener.onTimeChanged(view, hour, minute);
        }
    }

    /**
     * There is no validation, and passing -1 for either value disables the minimum.
     */
    public void setMinTime(int minHour, int minMinute)
    {
        this.minHour = minHour;
        this.minMinute = minMinute;
    }

    /**
     * There is no validation, and passing -1 for either value disables the maximum.
     */
    public void setMaxTime(int maxHour, int maxMinute)
    {
        this.maxHour = maxHour;
        this.maxMinute = maxMinute;
    }

    /**
     * Public and a no-op without a min; the updating flag keeps the resulting change event out of
     * the bound checks.
     */
    public void enforceMinTime(TimePicker timePicker)
    {

        if (hasMinTime())
        {
            updating = true;
            UiCompat.setTimePickerTime(timePicker, minHour, minMinute);
            updating = false;
        }
    }

    private void enforceMaxTime(TimePicker timePicker)
    {
        if (hasMaxTime())
        {
            updating = true;
            UiCompat.setTimePickerTime(timePicker, maxHour, maxMinute);
            updating = false;
        }
    }

    /**
     * Both halves must be set, so setMinTime(9, -1) leaves no minimum.
     */
    public boolean hasMinTime()
    {
        return minHour != -1 && minMinute != -1;
    }

    /**
     * True only when both the max hour and the max minute are set.
     */
    public boolean hasMaxTime()
    {
        return maxHour != -1 && maxMinute != -1;
    }
}
