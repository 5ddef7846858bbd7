/*
 * Builds the pieces for adding an appointment to the device calendar. A two-item dialog lets the
 * user pick a detailed or a summary event and reports the choice through CalendarChoiceListener.
 * buildCalendarIntent then turns an Appointment into an ACTION_EDIT calendar intent. The intent's
 * title, description, times and location depend on whether the appointment is an admission,
 * virtual, telemedicine or has a set time, and on whether the current session is a proxy one, as
 * read from Session. When no app can handle the intent, an alert is shown and null is returned.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;

import java.util.Date;
import java.util.TimeZone;

/**
 * A helper class for various calendar methods used by different classes.
 */

public class CalendarUtils
{
    /**
     * The listener is called before the dialog is dismissed, so it runs while the dialog is still
     * showing.
     */
    static public void showAddToCalendarDialog(Context context, final CalendarChoiceListener listener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The order of this array fixes the indexes the click handler switches on: details is 0
        // and summary is 1. Reordering it would swap the two choices.
        final String[] addToCalOptions = {context.getString(R.string.wp_futureappointment_alert_addtocalendar_details),
                context.getString(R.string.wp_futureappointment_alert_addtocalendar_summary)};

        alertDialogBuilder.setTitle(R.string.wp_futureappointment_addtocalendar).setItems(addToCalOptions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case 0:
                        listener.onDetailChoice(true);
                        break;
                    case 1:
                        listener.onDetailChoice(false);
                        break;
                    // Any index other than 0 or 1 goes to onOtherChoice.
                    default:
                        listener.onOtherChoice();
                        break;
                }
                dialog.dismiss();
            }
        }).create().show();

    }

    /*
    * Builds a calendar intent, populating it with additional details if detailed is set to true.
    *
    * @return - A calendarIntent object that can be used to add the current event to the calendar,
    * or null if no calendar app can handle it.
    */
    static public Intent buildCalendarIntent(Activity activity, Appointment appointment, boolean detailed)
    {
        boolean isAdmission = appointment.isAdmission();
        Date startDateTime = appointment.getArrivalDateTime();
        // Surgeries, appointments with a surgery time of day and those with a TBD time count as
        // having no start time. Such an event later becomes all-day and uses getDateTime instead
        // of the arrival time.
        boolean hasStartTime = !appointment.isTimeTbd() && !appointment.isSurgery() && !appointment.hasSurgeryTimeOfDay();
        String title = appointment.getVisitTypeName(activity);
        if(startDateTime == null || !hasStartTime)
        {
            startDateTime = appointment.getDateTime();
        }

        TimeZone tz = appointment.getEffectiveTimeZone();
        long start;
        // Without a start time, the date is shifted by the appointment zone's offset minus the
        // device's default offset, both taken at the current moment rather than at the appointment
        // date. For example, with a zone offset of -18,000,000 ms and a device offset of
        // +3,600,000 ms, start becomes t - 21,600,000.
        if(hasStartTime)
        {
            start = startDateTime.getTime();
        }
        else
        {
            // Grab the offset from the GMT timezone so we can calculate UTC in milliseconds.
            long offsetEst = tz.getOffset((new Date()).getTime());
            // Apply the offset to the original timestamp.
            start = startDateTime.getTime() + offsetEst;
            // Reconstruct it with the OS's timezone offset so it will display in that timezone.
            start = -TimeZone.getDefault().getOffset((new Date()).getTime()) + start;
        }

        // Duration is in minutes. It defaults to 60, is 0 for admissions, and otherwise takes the
        // appointment's own duration when that is positive and may be displayed.
        int duration = 60;
        if(appointment.isAdmission()) {
            duration = 0;
        } else if(appointment.getDuration() > 0 && appointment.canDisplayDuration()) {
            duration = appointment.getDuration();
        }

        StringBuilder description = new StringBuilder();
        Provider subjectProvider = appointment.getPrimaryProvider();
        String subjectProviderName = "";
        Department subjectDepartment = appointment.getPrimaryDepartment();

        if(subjectProvider != null)
        {
            subjectProviderName = subjectProvider.getName();
        }

        if (AppointmentDisplayUtil.shouldShowArrivalTime(appointment))
        {
            String joinOrArrivalText = AppointmentDisplayUtil.getJoinOrArrivalText(activity, appointment);
            if (!TextHelper.isNullOrEmpty(joinOrArrivalText))
            {
                description.append(joinOrArrivalText);
                description.append("\n");
            }
        }
        // No newline follows the expected time text. Later blocks add "\n" before their own text
        // whenever the description is already non-empty, so parts stay separated.
        if (!appointment.isTimeTbd() && !appointment.isCheckInAvailable())
        {
            // If there's a time, set the expected time text.
            String time = AppointmentDisplayUtil.getExpectedTimeText(activity, appointment);
            if (!time.isEmpty()) {
                description.append(activity.getString(R.string.wp_appointment_calendar_appointment_time, time));
            }
        }

        // Proxy titles add the patient's name from Session. An admission outside a proxy session
        // keeps the plain visit type name.
        if(isAdmission)
        {
            if (Session.isCurrentProxy())
            {
                title = activity.getString(R.string.wp_appointment_calendar_title_for_inpatient_subject, title, Session.getCurrentPatientAccess().getName());
            }
        }
        else
        {
            if(Session.isCurrentProxy())
            {
                title = activity.getString(R.string.wp_futureappointment_event_title_proxy, title, subjectProviderName,
                        Session.getCurrentPatientAccess().getName());
            }
            else
            {
                title = activity.getString(R.string.wp_futureappointment_event_title, title, subjectProviderName);
            }
        }

        String location;
        // Admissions take the address from the appointment's location and in-person visits take it
        // from the primary department. Virtual visits, or visits without a department, get an
        // empty location.
        if(isAdmission)
        {
            location = appointment.getLocation().getFormattedAddress();
        }
        else if (!appointment.isVirtual() && subjectDepartment != null)
        {
            location = subjectDepartment.getDisplayAddress();
        }
        else
        {
            location = "";
        }

        // Detailed mode appends the arrival location (in-person only), the department phone (not
        // for telemedicine) and the patient instructions, in that order.
        if(detailed)
        {
            if (!appointment.isVirtual() && subjectDepartment != null)
            {
                String arrivalLocation = subjectDepartment.getArrivalLocation();
                if (!TextHelper.isNullOrEmpty(arrivalLocation))
                {
                    if(description.length() > 0)
                    {
                        description.append("\n");
                    }
                    description.append(activity.getString(R.string.wp_futureappointment_event_description_arrival_location, arrivalLocation));
                }
            }

            String phoneNumber = "";
            if (subjectDepartment != null)
            {
                phoneNumber = subjectDepartment.getPhoneNumber();
            }
            if (!appointment.isTelemedicine() && !TextHelper.isNullOrEmpty(phoneNumber))
            {
                if(description.length() > 0)
                {
                    description.append("\n");
                }
                description.append(activity.getString(R.string.wp_futureappointment_event_description_phone, phoneNumber));
            }

            if(description.length() > 0)
            {
                description.append("\n");
            }
            description.append(appointment.getPatientInstructions());
        }
        else
        {
            // Summary mode replaces the title and clears the location, so the event shows neither
            // the provider nor the address. The description ends with a generic line naming the
            // brand from Session.
            title = getNoDetailTitle(activity, appointment);
            location = "";
            if(description.length() > 0)
            {
                description.append("\n");
            }
            description.append(activity.getString(R.string.wp_futureappointment_event_description_lowdetail, Session.getBrandName()));
        }

        // Open up the calendar and add the event to the selected date.
        Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
        // beginTime and dtstart carry the same start value.
        calendarIntent.setType("vnd.android.cursor.item/event");
        calendarIntent.putExtra("title", title);
        calendarIntent.putExtra("description", description.toString());
        calendarIntent.putExtra("beginTime", start);
        calendarIntent.putExtra("dtstart", start);

        // Set if event is all day or has a start/end time.
        if(!hasStartTime)
        {
            // All-day events get no end time or duration extras.
            calendarIntent.putExtra("allDay", true);
        }
        else if(duration > 0 || isAdmission)
        {
            // An admission's end equals its start, giving a zero-length event. A non-admission
            // with a duration of 0 never reaches this block and so gets no end extras.
            long end = start;
            if(!isAdmission)
            {
                // The end is measured from getDateTime, not from the start computed above. For
                // example, a 30-minute duration adds 1,800,000 ms to the appointment time.
                end = appointment.getDateTime().getTime() + 60000 * duration;
            }

            calendarIntent.putExtra("endTime", end);
            calendarIntent.putExtra("dtend", end);
            calendarIntent.putExtra("duration", duration);
        }

        // The appointment's time zone ID is sent for every event, all-day ones included.
        calendarIntent.putExtra("eventTimezone", tz.getID());

        // The location extra is omitted when empty, which includes every summary-mode event.
        if(!TextHelper.isNullOrEmpty(location))
        {
            calendarIntent.putExtra("eventLocation", location);
        }

        // The intent is returned only when some installed activity can handle it. Otherwise the
        // user sees a no-calendar alert and the caller gets null.
        if (IntentUtil.isIntentAvailable(activity, calendarIntent))
        {
            return calendarIntent;
        }

        DialogHelper.showAlertFromResId(activity, R.string.wp_futureappointment_alert_nocalendar_message);
        return null;
    }

    /**
     *  Gets the no-detail title based on the appointment type.
     * @return the title to use when adding to the calendar with details turned off
     */
    static private String getNoDetailTitle(Context context, Appointment appointment)
    {
        // patientName stays null when there is no current PatientAccess, which rules out the proxy
        // titles below.
        PatientAccess patientAccess = Session.getCurrentPatientAccess();
        String patientName = null;
        if(patientAccess != null)
        {
            patientName = patientAccess.getName();
        }


        String appTypeStr;
        // Proxy titles that name the patient are used only in a proxy session with a non-empty
        // patient name. In both branches, UpcomingLD and UpcomingAdmission get their own strings
        // and every other type falls to the default.
        if(Session.isCurrentProxy() && !StringUtils.isNullOrEmpty(patientName))
        {
            switch (appointment.getAppointmentType())
            {
                case UpcomingLD:
                    appTypeStr = context.getString(R.string.wp_appointment_no_detail_ld_proxy, patientName);
                    break;
                case UpcomingAdmission:
                    appTypeStr = context.getString(R.string.wp_appointment_no_detail_admission_proxy, patientName);
                    break;
                default:
                    appTypeStr = context.getString(R.string.wp_appointment_no_detail_proxy, patientName);
                    break;
            }
        }
        else
        {
            switch (appointment.getAppointmentType())
            {
                case UpcomingLD:
                    appTypeStr = context.getString(R.string.wp_appointment_no_detail_ld);
                    break;
                case UpcomingAdmission:
                    appTypeStr = context.getString(R.string.wp_appointment_no_detail_admission);
                    break;
                default:
                    appTypeStr = context.getString(R.string.wp_appointment_default_calendar_event_title);
                    break;
            }
        }

        return appTypeStr;
    }

    /**
     * Receives the pick from showAddToCalendarDialog: onDetailChoice(true) for details,
     * onDetailChoice(false) for summary, and onOtherChoice for any other index.
     */
    public interface CalendarChoiceListener
    {
        void onDetailChoice(boolean detailed);
        void onOtherChoice();
    }


}
