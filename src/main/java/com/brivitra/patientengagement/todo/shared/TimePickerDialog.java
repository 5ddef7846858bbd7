package com.brivitra.patientengagement.todo.shared;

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

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.todo.R;

/**
 * Replacement for TimePickerDialog which allows for a specified min and max time.
 */
public class TimePickerDialog extends androidx.appcompat.app.AlertDialog.Builder {
    /**
     * -1 means unset. A bound counts only when both its hour and minute are set.
     */
    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = -1;
    private int maxMinute = -1;
    private int defaultHour = -1;
    private int defaultMinute = -1;
    private TimePicker.OnTimeChangedListener timeChangedListener;
    /**
     * True while the time is changed in code, so those change callbacks are not clamped again.
     */
    private boolean isUpdating = false;

    public TimePickerDialog(Context context) {
        super(context);
    }

    /**
     * Sets the chosen time to be used initially.
     * @param hour hour
     * @param minute minute
     */
    public void setDefaultTime(int hour, int minute){
        defaultHour = hour;
        defaultMinute = minute;
    }

    /**
     * Listens for when the user has selected a new time.
     * @param listener listener
     */
    public void setTimeChangedListener(TimePicker.OnTimeChangedListener listener){
        this.timeChangedListener = listener;
    }

    @Override
    public androidx.appcompat.app.AlertDialog create() {
        final androidx.appcompat.app.AlertDialog dialog = super.create();
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout rootView = new FrameLayout(getContext());
        View timeDialogView = inflater.inflate(R.layout.wp_time_picker_dialog, rootView, false);
        dialog.setView(timeDialogView);
        final TimePicker picker = (TimePicker) timeDialogView.findViewById(R.id.wp_timepickerdialog_timepicker);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                onPickerTimeChanged(timePicker, hourOfDay, minute);
            }
        });
        // The default time and the 24-hour switch may fire change callbacks. These are not
        // clamped, but they are still passed to the listener.
        isUpdating = true;
        setPickerTime(picker, defaultHour, defaultMinute);
        // The picker uses 24-hour mode if either the locale utility or the system setting asks for
        // it.
        picker.setIs24HourView(LocaleUtil.is24HourFormat() || DateFormat.is24HourFormat(getContext()));
        isUpdating = false;
        // The text watcher is attached only on API levels 14 and 15.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            attachTextWatcher(picker);
        }

        return dialog;
    }

    /**
     * Watches the minute text field of the picker so that typed changes
     * are reported as time changes as well.
     * @param picker timepicker to attach to
     */
    private void attachTextWatcher(final TimePicker picker){
        // This walks a fixed child path: child 0, then its child 3, then that view's child 1. If
        // any step has an unexpected type, it returns without a watcher.
        View tpChildView = picker.getChildAt(0);
        if(!(tpChildView instanceof ViewGroup)) return;
        View linLayout = ((ViewGroup)tpChildView).getChildAt(3);
        if(!(linLayout instanceof ViewGroup)) return;
        View minute = ((ViewGroup)linLayout).getChildAt(1);
        if(!(minute instanceof EditText)) return;
        ((EditText)minute).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onPickerTimeChanged(picker, getPickerHour(picker), getPickerMinute(picker));
            }
        });
    }

    private void onPickerTimeChanged(TimePicker picker, int hourOfDay, int minute){
        // Comparison is by hour, then minute. Example: with min 9:30, a change to 9:15 clamps to
        // 9:30, and the resulting callback (isUpdating true) passes 9:30 on to the listener.
        if(!isUpdating && hasMinTime() && (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))){
            applyMinTime(picker);
        }else if(!isUpdating && hasMaxTime() && (hourOfDay > maxHour || (hourOfDay == maxHour && minute >maxMinute))){
            applyMaxTime(picker);
        }else{
            if(timeChangedListener != null) {
                timeChangedListener.onTimeChanged(picker, hourOfDay, minute);
            }
        }
    }

    /**
     * Sets a minimum time to select from
     * @param hour hour
     * @param minute minute
     */
    public void setMinTime(int hour, int minute){
        minHour = hour;
        minMinute = minute;
    }

    /**
     * Sets a maximum time to select from
     * @param hour hour
     * @param minute minute
     */
    public void setMaxTime(int hour, int minute){
        maxHour = hour;
        maxMinute = minute;
    }

    /**
     * Applies the min time selection to the picker. If there isn't a minimum
     * time specified, nothing will happen
     * @param picker picker to apply min time to
     */
    public void applyMinTime(TimePicker picker){
        if(hasMinTime()){
            isUpdating = true;
            // isUpdating stays true only around this call, so the callback it triggers is
            // forwarded rather than clamped again.
            setPickerTime(picker, minHour, minMinute);
            isUpdating = false;
        }
    }

    /**
     * Applies the max time selection to the picker. If there isn't a maximum
     * time specified, nothing will happen
     * @param picker picker to apply max time to
     */
    private void applyMaxTime(TimePicker picker){
        if(hasMaxTime()){
            isUpdating = true;
            setPickerTime(picker, maxHour, maxMinute);
            isUpdating = false;
        }
    }

    /**
     * Returns whether or not there is a minimum time specified (neither minHour nor minMinute is -1)
     * @return true if there is a minimum time specified
     */
    public boolean hasMinTime(){
        //if not both min hour, and min minute have been set, there is no time range
        return minHour != -1 && minMinute != -1;
    }
    /**
     * Returns whether or not there is a maximum time specified (neither maxHour nor maxMinute is -1)
     * @return true if there is a maximum time specified
     */
    public boolean hasMaxTime(){
        //if not both max hour, and max minute have been set, there is no time range
        return maxHour != -1 && maxMinute != -1;
    }

    //Static methods used to make getting and setting the time easier because the methods are deprecated
    //in favor of the new ones in API 23

    /**
     * Applies the specified time to the picker.
     * @param picker picker
     * @param hour hour
     * @param minute minute
     */
    public static void setPickerTime(TimePicker picker, int hour, int minute){
        // API 23 added setHour/setMinute; older levels use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setHour(hour);
            picker.setMinute(minute);
        }else{
            //noinspection deprecation
            picker.setCurrentHour(hour);
            //noinspection deprecation
            picker.setCurrentMinute(minute);
        }
    }

    /**
     * Returns the current chosen hour from the picker
     * @param picker picker
     * @return hour selected
     */
    public static int getPickerHour(TimePicker picker){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? picker.getHour() : picker.getCurrentHour();
    }

    /**
     * Returns the current chosen minute from the picker
     * @param picker picker
     * @return minute selected
     */
    public static int getPickerMinute(TimePicker picker){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? picker.getMinute() : picker.getCurrentMinute();
    }
}
