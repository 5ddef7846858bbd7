package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.TimePickerDialog;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A DialogFragment that shows a time picker dialog.
 *
 */
public class WPTimePickerFragment
        extends androidx.fragment.app.DialogFragment
        implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener
{
    //region bundle keys
    private final static String TZ = "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    /**
     * Bundle keys are namespaced with the class name so they do not collide with other entries in
     * the same arguments or saved-state bundle.
     */
    private final static String DEFAULT_HOUR = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private final static String DEFAULT_MINUTE = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private final static String PROPERTY_TITLE = "epic.mychart.android.library.fragments.WPTimePickerFragment#title";
    private final static String PROPERTY_MESSAGE = "epic.mychart.android.library.fragments.WPTimePickerFragment#message";
    private final static String PROPERTY_REJECT_BUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";
    private final static String PROPERTY_ACCEPT_BUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";
    private final static String PROPERTY_ALLOWED_TYPE = "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    //endregion

    public enum AllowedType
    {
        All,
        Past,
        Future
    }

    /**
     * A listener for when a time is selected and when the dialog is dismissed.
     */
    public interface WPTimePickerListener
    {
        /**
         * Called when the user sets the time.
         *
         * @param dialogFragment The dialog fragment instance that accepted the time.
         * @param hour The hour provided, or -1 to signify that no time was selected
         * @param minute The minute provided.  Can be -1 if no time was selected.
         */
        boolean onTimeSelected(WPTimePickerFragment dialogFragment, int hour, int minute);

        /**
         * Called when the dialog is dismissed, regardless of whether a time was selected.
         * 
         * @param accepted Whether the accept button was pressed.
         */
        void onDialogDismissed(boolean accepted);
    }
    
    /**
     * The selected values start at -1, the same marker passed to the listener when no time is
     * chosen. They are overwritten with the defaults when the dialog is created.
     */
    private int defaultHour;
    private int defaultMinute;
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private CharSequence message;
    private CharSequence acceptButton;
    private CharSequence rejectButton;
    private TimeZone timeZone;
    private CharSequence title;
    private AllowedType allowedType;
    /**
     * The listener is not persisted. It is re-obtained from the activity in onAttach after
     * recreation.
     */
    private WPTimePickerListener listener; // don't save this in bundle. Instead we will save it in the enclosing activity itself
    private boolean accepted;  // whether they accepted it.

    /**
     * Sets up the dialogs fragment.
     * 
     * @param hour  The hour value to set, or negative to use the current hour.
     * @param minute The minute value to set, or negative to use the current minute.
     * @param allowedType Which times may be selected.
     * @param timeZone The timezone to use.
     */
    @SuppressWarnings("unused")
    public static WPTimePickerFragment newInstance(int hour,
                                                   int minute,
                                                   AllowedType allowedType,
                                                   TimeZone timeZone)
    {
        WPTimePickerFragment fragment = new WPTimePickerFragment();
        Bundle args = new Bundle();
        // A null time zone falls back to the device default, so the zone ID written below is never
        // null.
        if  (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }
        args.putString(TZ, timeZone.getID());

        // A negative hour or minute is replaced independently with the current value in the chosen
        // zone. For example, hour -1 with minute 30 becomes the current hour with minute 30.
        if(hour < 0 || minute < 0) {
            Calendar cal = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
            if (hour < 0) {
                hour = cal.get(Calendar.HOUR_OF_DAY);

            }
            if (minute < 0) {
                minute = cal.get(Calendar.MINUTE);
            }
        }
        args.putInt(DEFAULT_HOUR, hour);
        args.putInt(DEFAULT_MINUTE, minute);
        // allowedType must not be null here, because name() is called on it.
        args.putString(PROPERTY_ALLOWED_TYPE, allowedType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments take precedence over saved state. onDestroyView clears them, so after
        // recreation the saved-state branch is the one that runs.
        if (args != null && args.size() > 0)
        {
            defaultHour = args.getInt(DEFAULT_HOUR);
            defaultMinute = args.getInt(DEFAULT_MINUTE);
            timeZone = TimeZone.getTimeZone(args.getString(TZ));
            allowedType = AllowedType.valueOf(args.getString(PROPERTY_ALLOWED_TYPE));
        }
        else if (savedInstanceState != null)
        {
            defaultHour = savedInstanceState.getInt(DEFAULT_HOUR);
            defaultMinute = savedInstanceState.getInt(DEFAULT_MINUTE);
            allowedType = AllowedType.valueOf(savedInstanceState.getString(PROPERTY_ALLOWED_TYPE));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString(TZ));
            message = savedInstanceState.getCharSequence(PROPERTY_MESSAGE);
            title = savedInstanceState.getCharSequence(PROPERTY_TITLE);
            acceptButton = savedInstanceState.getCharSequence(PROPERTY_ACCEPT_BUTTON);
            rejectButton = savedInstanceState.getCharSequence(PROPERTY_REJECT_BUTTON);
        }
        else
        {
            // With neither arguments nor saved state, the picker defaults to the current time in
            // the device zone with no restriction on the time.
            timeZone = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
            defaultHour = cal.get(Calendar.HOUR_OF_DAY);
            defaultMinute = cal.get(Calendar.MINUTE);
            allowedType = AllowedType.All;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Message, title and button labels are set through setters and are not in the arguments,
        // so they survive recreation only through this bundle.
        super.onSaveInstanceState(outState);
        outState.putInt(DEFAULT_HOUR, defaultHour);
        outState.putInt(DEFAULT_MINUTE, defaultMinute);
        outState.putString(TZ, timeZone.getID());
        outState.putCharSequence(PROPERTY_MESSAGE, message);
        outState.putString(PROPERTY_ALLOWED_TYPE, allowedType.name());
        outState.putCharSequence(PROPERTY_TITLE, title);
        outState.putCharSequence(PROPERTY_REJECT_BUTTON, rejectButton);
        outState.putCharSequence(PROPERTY_ACCEPT_BUTTON, acceptButton);
    }

    /**
     * Sets the message.
     * @param message The message to set.
     */
    public void setMessage(CharSequence message)
    {
        this.message = message;
    }

    /**
     * Sets the accept button title
     * @param acceptButton The button title to set.  If null it'll use the default generic done button title.
     */
    public void setAcceptButton(CharSequence acceptButton)
    {
       this.acceptButton = acceptButton;
    }

    /**
     * Sets the reject button title.
     * @param rejectButton The button title to set.  If null it'll use the default leave unspecified button title.
     */
    public void setRejectButton(CharSequence rejectButton)
    {
        this.rejectButton = rejectButton;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        TimePickerDialog dlg = new TimePickerDialog(getActivity());
        dlg.setTime(defaultHour, defaultMinute);
        // The selected time is seeded from the defaults, so accepting without touching the picker
        // reports the default time.
        selectedHour = defaultHour;
        selectedMinute = defaultMinute;

        // Setup the message and buttons
        if (!TextHelper.isNullOrEmpty(message))
        {
            dlg.setMessage(message);
        }

        CharSequence accept = acceptButton;
        CharSequence reject = rejectButton;
        
        // Set accept and reject button texts
        if (TextHelper.isNullOrEmpty(accept))
        {
            accept = getString(R.string.wp_generic_done);
        }
        
        if (TextHelper.isNullOrEmpty(reject))
        {
            reject = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }

        dlg.setNegativeButton(reject, this);
        dlg.setPositiveButton(accept, this);
        
        if (!TextHelper.isNullOrEmpty(title))
        {
            dlg.setTitle(title);
        }

        // Attach appropriate listeners
        dlg.setOnDismissListener(this);
        dlg.setOnTimeChangedListener(this);

        // Past or Future bounds are taken from the current time in the picker's zone at the moment
        // the dialog is built. They are not updated while the dialog stays open.
        Calendar cal = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
        switch(allowedType)
        {
            case Past:
                dlg.setMaxTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                break;
            case Future:
                dlg.setMinTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                break;
            default:
                //nothing to do
        }

        return dlg.create();
    }

    @Override
    public void onAttach(@NonNull Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host activity must implement WPTimePickerListener. Otherwise attaching fails
            // with a ClassCastException that names the activity.
            listener = (WPTimePickerListener) activity;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(activity.toString() + " does not implement epic.mychart.android.library.fragments.WPTimePickerFragment.WPTimePickerListener");
        }
    }
    
    @Override
    public void onTimeChanged(TimePicker view, int hour, int minuteOfHour)
    {
        selectedHour = hour;
        selectedMinute = minuteOfHour;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int action)
    {
        switch (action) 
        {
            case DialogInterface.BUTTON_NEGATIVE:
                // Leave-unspecified reports -1 for both hour and minute. accepted stays false.
                listener.onTimeSelected(this, -1, -1);  // dismiss
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // This must be set before the dialog dismisses, so that onDismiss reports the
                // acceptance.
                accepted = true;
                listener.onTimeSelected(this, selectedHour, selectedMinute);
                break;
        }
    }

    /**
     * Sets the title.
     * @param title The title to set.
     */
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The listener is cleared after the first dismissal, so onDialogDismissed fires at most
        // once per attach.
        if (listener != null)
        {
            listener.onDialogDismissed(accepted);
            listener = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clear the arguments once the view is destroyed
        Bundle args = getArguments();
        if (args != null)
        {
            args.clear();
        }
    }
}
