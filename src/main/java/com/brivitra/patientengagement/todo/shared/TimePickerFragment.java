package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Provides a TimePickerDialog wrapped as a fragment
 */
public class TimePickerFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    public enum AllowedTimeType{
        All,PAST,FUTURE
    }

    private int selectedHour = -1;
    private int selectedMinute = -1;
    private boolean accepted;
    private TimeSelectionListener listener;
    private int defaultHour;
    private int defaultMinute;
    private AllowedTimeType allowedTimeType;
    private TimeZone timeZone;

    private CharSequence message;
    private CharSequence title;
    private CharSequence acceptButtonText;
    private CharSequence rejectButtonText;


    /**
     * Create a new instance of TimePickerFragment that will initialize
     * with the given values.
     *
     * @param defaultHour      The initial hour that will be shown in the dialog.
     * @param defaultMinute    The initial minute that will be shown in the dialog.
     * @param allowedTimeType  Which time range is restricted.
     * @param timeZone         the timezone that should be used, or null if not known
     */
    public static TimePickerFragment newInstance(int defaultHour, int defaultMinute, AllowedTimeType allowedTimeType, TimeZone timeZone) {

        TimePickerFragment frag = new TimePickerFragment();
        Bundle args = new Bundle();
        // A null zone becomes the default zone, and its ID goes into the arguments.
        if(timeZone == null){
            timeZone = TimeZone.getDefault();
        }
        args.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz", timeZone.getID());
        // A negative hour or minute is replaced by the current one in that zone. Example: (-1, 15)
        // at 08:40 gives 08:15.
        if(defaultHour < 0 || defaultMinute < 0) {
            final Calendar cal = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
            defaultHour = defaultHour < 0? cal.get(Calendar.HOUR_OF_DAY): defaultHour;
            defaultMinute = defaultMinute < 0? cal.get(Calendar.MINUTE): defaultMinute;
        }
        args.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour", defaultHour);
        args.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute", defaultMinute);
        args.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType", allowedTimeType.name());
        frag.setArguments(args);
        return frag;
    }


    /**
     * Sets the listener for this fragment to notify of its status, should be set before
     * the fragment is created, in order to ensure that the caller knows the status of the
     * fragment.
     * @return self
     */
    public TimePickerFragment setListener(TimeSelectionListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments win over saved state. They are cleared in onDestroyView, so a later recreation
        // reads the saved state instead. The message and title never come from arguments.
        if(args != null && args.size() > 0) {
            this.defaultHour = args.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour");
            this.defaultMinute = args.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute");
            this.timeZone = TimeZone.getTimeZone(args.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz"));
            this.allowedTimeType = AllowedTimeType.valueOf(args.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType"));
        }else if(savedInstanceState != null){
            this.defaultHour = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour");
            this.defaultMinute = savedInstanceState.getInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute");
            this.allowedTimeType = AllowedTimeType.valueOf(savedInstanceState.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType"));
            this.timeZone = TimeZone.getTimeZone(savedInstanceState.getString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz"));
            this.message = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#message");
            this.title = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#title");
            this.acceptButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton");
            this.rejectButtonText = savedInstanceState.getCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton");
        }else{
            // With neither arguments nor saved state, the default is the current time in the
            // default zone, with all times allowed.
            this.timeZone = TimeZone.getDefault();
            Calendar cal =  Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
            this.defaultHour = cal.get(Calendar.HOUR_OF_DAY);
            this.defaultMinute = cal.get(Calendar.MINUTE);
            this.allowedTimeType = AllowedTimeType.All;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour", defaultHour);
        outState.putInt("epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute", defaultMinute);
        outState.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#tz", timeZone.getID());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#message", message);
        outState.putString("epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType", allowedTimeType.name());
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#title", title);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton", rejectButtonText);
        outState.putCharSequence("epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton", acceptButtonText);
    }

    /**
     * Sets the text for the "accept" button, should be called before the fragment is created
     * in order to have any affect.
     * @param text text
     * @return self
     */
    public TimePickerFragment setAcceptButtonText(CharSequence text){
        this.acceptButtonText = text;
        return this;
    }
    /**
     * Sets the text for the "reject" button, should be called before the fragment is created
     * in order to have any affect.
     * @param text text
     * @return self
     */
    public TimePickerFragment setRejectButtonText(CharSequence text){
        this.rejectButtonText = text;
        return this;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialog dialog = new TimePickerDialog(getActivity());
        dialog.setDefaultTime(defaultHour, defaultMinute);
        // The selection starts at the default, so accepting without moving the picker returns the
        // default time.
        this.selectedHour = defaultHour;
        this.selectedMinute = defaultMinute;

        if(!StringUtils.isNullOrEmpty(message)){
            dialog.setMessage(message);
        }



        CharSequence acceptText = acceptButtonText;
        CharSequence rejectText = rejectButtonText;

        if(StringUtils.isNullOrEmpty(acceptText)){
            acceptText = getString(R.string.wp_todo_task_done);
        }

        if(StringUtils.isNullOrEmpty(rejectText)){
            rejectText = getString(R.string.wp_todo_personalize_timepicker_cancel);
        }

        dialog.setNegativeButton(rejectText, this);
        dialog.setPositiveButton(acceptText, this);

        if(!StringUtils.isNullOrEmpty(title)){
            dialog.setTitle(title);
        }

        dialog.setOnDismissListener((DialogInterface.OnDismissListener) this);
        dialog.setTimeChangedListener(this);
        // Bounds use only the current hour and minute. The date plays no part in the limit.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
        switch (allowedTimeType) {
            case All:
                break;
            case PAST:
                dialog.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;
            case FUTURE:
                dialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;
        }


        return dialog.create();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // whenever the timepicker "wheel" is changed!
        selectedHour = hourOfDay;
        selectedMinute = minute;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                // This is set before the listener call and reported later through onFinished.
                accepted = true;
                if(listener != null){
                    listener.onTimeSet(this, selectedHour, selectedMinute);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if(listener != null){
                    // -1, -1 signals that no time was chosen.
                    listener.onTimeSet(this, -1, -1);
                }
                break;
        }
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listener != null){
            // onFinished is sent once, then the listener is released so no later dismissal repeats
            // it.
            listener.onFinished(accepted);
            listener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bundle args = getArguments();
        if(args != null){
            // Emptied arguments make the next onCreate skip the argument branch.
            args.clear();
        }
    }

    /**
     * Allows the starting Fragment to listen for the status of the dialog
     */
    public interface TimeSelectionListener {
        /**
         * Called when a time has been selected
         * @param dialog instance of dialog
         * @param hourOfDay Chosen hour
         * @param minute Chosen minute
         */
        boolean onTimeSet(TimePickerFragment dialog, int hourOfDay, int minute);

        /**
         * Called when the dialog is dismissed
         * @param accepted whether the accept button was clicked
         */
        void onFinished(boolean accepted);
    }


}
