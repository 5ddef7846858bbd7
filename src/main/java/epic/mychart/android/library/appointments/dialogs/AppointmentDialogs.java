package epic.mychart.android.library.appointments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.WaitListActionCallback;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.LinkItem;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * Contains static methods for creating common alerts like failure-to-cancel or call-to-cancel.
 */

public final class AppointmentDialogs {

    ///
    /// Video Checkin
    ///

    /**
     * Displays an alert to the user informing them of when they can join their video visit.
     * @param context The context
     * @param estimatedLaunchDelayMins The delay from current time to launch
     */
    public static void showVideoTooEarlyAlert(Context context, int estimatedLaunchDelayMins) {
        AppointmentDisplayUtil.getVideoTooEarlyDialog(context, estimatedLaunchDelayMins).open(context);
    }

    /**
     * Displays an alert to the user notifying them that no conference room is available for their video visit.
     * @param context The context
     */
    public static void showVideoConferenceFullAlert(Context context) {
        AppointmentDisplayUtil.getVideoConferenceFullDialog(context).open(context);
    }

    /**
     * Displays an alert to the user informing them that a connection could not be created
     * @param context The context
     */
    public static void showVideoInitFailedAlert(Context context) {
        AppointmentDisplayUtil.getVideoInitFailedDialog(context).open(context);
    }

    /**
     * Displays an alert to the user informing them about an input processing error
     * @param context The context
     */
    public static void showVideoHardwareErrorAlert(Context context, ActivityUtil.AlertKey key) {
        LinkItem link = AppointmentDisplayUtil.getVideoHardwareError(context, key);

        // No dialog is defined for some keys, in which case nothing is shown.
        if (link != null)
        {
            link.open(context);
        }
    }

    /**
     * Displays an alert to the user informing them they are joining/launching from another device/location
     * @param context The context
     */
    public static void showVideoAlreadyConnectedAlert(Context context) {
        AppointmentDisplayUtil.getVideoAlreadyConnectedDialog(context).open(context);
    }

    /**
     * Displays an alert to the user confirming that they wish to accept the displayed offer.
     * @param callback Generic callback to inform listeners that an offer was accepted
     */
    public static void showAcceptOfferDialog(final Context context, WaitListEntry wle, final WaitListActionCallback callback) {
        final Offer offer = wle.getBestOffer();
        String title, message, positive, negative;
        AlertDialog.Builder alertDialog;
        DialogInterface.OnClickListener listener;

        // If there's no offer, we're in a bad state and can't give a good alert to the user
        if(offer == null) {
            return;
        }

        // Since we know an offer is available, we can calculate the time and send it to the string
        title = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_title);
        AutoWaitListAppointment offeredAppt = offer.getOfferedAppointment();
        // Without an offered appointment there is no date to show, so no dialog is opened and the
        // callback never runs.
        if (offeredAppt == null) {
            return;
        }
        Date date = offeredAppt.getDateTime();
        TimeZone timeZone = offeredAppt.getTimeZone();

        String readableDate = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.FULL, timeZone);
        String readableTime = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.TIME, timeZone);

        AutoWaitListAppointment autoWaitListApp = wle.getLinkedAppointment();
        if (autoWaitListApp == null) {
            // No linked appointment means a standalone wait list entry, so there is no current
            // appointment to compare against.
            message = context.getString(R.string.wp_appointment_accept_standalone_wait_list_offer_message,
                    readableDate,
                    readableTime);
        } else {
            // The same date and timeZone variables are reused for the linked appointment; the
            // offered appointment's strings were already formatted above, so overwriting them here
            // is safe only while that order is kept.
            date = autoWaitListApp.getDateTime();
            timeZone = autoWaitListApp.getTimeZone();

            String currApptReadableDate = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.FULL, timeZone);
            String currApptReadableTime = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.TIME, timeZone);

            // The format string expects four arguments in this order: offered date, offered time,
            // current date, current time.
            message = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_message,
                    readableDate,
                    readableTime,
                    currApptReadableDate,
                    currApptReadableTime);
        }
        positive = context.getString(R.string.wp_appointment_wait_list_accept_offer_schedule_alert_action_title);
        negative = context.getString(R.string.wp_generic_go_back);

        // Set up the CTA listener for accept
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons, so the callback fires only for the
                // positive button; the negative button and any other button only dismiss.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callback.onComplete();
                }
                dialog.dismiss();
            }
        };

        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title)
                   .setMessage(message)
                   .setPositiveButton(positive, listener)
                   .setNegativeButton(negative, listener)
                   .setCancelable(true);
        alertDialog.create().show();
    }

    /**
     * Displays an alert to the user confirming that they wish to decline the offer.
     * @param callback Generic callback to inform listeners that an offer was declined
     */
    public static void showDeclineOfferDialog(Context context, WaitListEntry wle, final WaitListActionCallback callback) {
        String title, message, positive, negative;
        AlertDialog.Builder alertDialog;
        DialogInterface.OnClickListener listener;

        // Use a different message when a currently scheduled appointment is linked to the entry
        title = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_title);
        AutoWaitListAppointment currentAppointment = wle.getLinkedAppointment();
        Date date;
        TimeZone timeZone;
        String currApptReadableDate;
        String currApptReadableTime;
        // A standalone entry has no current appointment, so the decline message falls back to the
        // offered appointment's time; if neither exists the dialog is skipped.
        if(currentAppointment == null) {
            Offer offer = wle.getBestOffer();
            AutoWaitListAppointment offeredAppointment = null;
            if(offer != null) {
                offeredAppointment = offer.getOfferedAppointment();
            }
            if(offeredAppointment == null) {
                return;
            }
            // Since we are declining a standalone and have a possible offer available, use the offered appointment
            date = offeredAppointment.getDateTime();
            timeZone = offeredAppointment.getTimeZone();

            currApptReadableDate = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.FULL, timeZone);
            currApptReadableTime = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.TIME, timeZone);

            message = context.getString(R.string.wp_appointment_decline_standalone_wait_list_offer_message,
                    currApptReadableDate,
                    currApptReadableTime);

        } else {
            date = currentAppointment.getDateTime();
            timeZone = currentAppointment.getTimeZone();
            currApptReadableDate = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.FULL, timeZone);
            currApptReadableTime = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.TIME, timeZone);

            message = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_message,
                    currApptReadableDate,
                    currApptReadableTime);
        }

        positive = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_action_title);
        negative = context.getString(R.string.wp_generic_go_back);

        // Set up the CTA listener for decline
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button reports the decline; go back and cancel just close the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callback.onComplete();
                }
                dialog.dismiss();
            }
        };

        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title)
                   .setMessage(message)
                   .setPositiveButton(positive, listener)
                   .setNegativeButton(negative, listener)
                   .setCancelable(true);
        alertDialog.create().show();
    }

    /**
     * Displays an alert to the user informing them that their desired time couldn't be scheduled.
     */
    public static void showSchedulingFailedAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_alert_scheduling_failed_title);
        String message = context.getString(R.string.wp_appointment_alert_scheduling_failed_message);

        DialogHelper.showAlert(context, title, message);
    }

    /**
     * Displays either a success message or a error message describing the possible reasons for error
     */
    public static void showRespondToOfferResult(Context context, RespondToOfferResponse response, boolean shouldAccept) {
        // Start empty rather than null so the final emptiness check covers every branch that
        // assigns nothing.
        String title = "";
        String message = "";

        // Prompt all failure cases for this response to the user
        switch (response.getStatus())
        {
            case Success:
                // A successful decline sets no strings and is silenced by the empty check below.
                if(shouldAccept)
                {
                    Appointment appointment = response.getAppointment();
                    Date date;

                    // Set the date according to if check in is currently available
                    if (appointment.isCheckInAvailable()) {
                        date = appointment.getArrivalDateTime();
                    }
                    else {
                        date = appointment.getDateTime();
                    }

                    // Set the date/time strings appropriate for user's locale and format
                    TimeZone timeZone = appointment.getTimeZone();
                    String date_str = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.FULL, timeZone);
                    String time_str = DateUtil.formatWithStyle(context, date, DateUtil.DateStyle.TIME, timeZone);

                    title = context.getString(R.string.wp_futureappointment_alert_offersuccess_title);
                    message = context.getString(R.string.wp_futureappointment_alert_offersuccess, date_str, time_str);
                }
                break;
            case Pending:
                if(shouldAccept) {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_accept_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_accept);
                }
                else {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_decline_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_decline);
                }
                break;
            default:
                // Any non-Success, non-Pending status falls through to the offer status, so the
                // text reflects what happened to the offer rather than why the request failed.
                switch(response.getOfferStatus()) {
                    case Active:
                        if(shouldAccept) {
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_message);
                        }
                        else {
                            title = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_title);
                            message = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_message);
                        }
                        break;
                    // Expired and Declined offers only produce an alert when accepting; declining
                    // an offer that is already gone is treated as nothing to report.
                    case Expired:
                        if(shouldAccept) {
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_expired_alert_message);
                        }
                        break;
                    case Declined:
                        if(shouldAccept) {
                            title = context.getString(R.string.wp_wait_list_offer_already_declined_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_already_declined_alert_message);
                        }
                        break;
                    // An already-accepted offer is only reported when the user tried to decline;
                    // retrying an accept on an accepted offer shows nothing.
                    case Accepted:
                        if(!shouldAccept) {
                            title = context.getString(R.string.wp_wait_list_offer_already_accept_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_already_accept_alert_message);
                        }
                        break;
                    // Unknown offer statuses get a generic retry message with no title.
                    default:
                        message = context.getString(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                }
                break;
        }

        // Only the Success-with-decline case and a few offer-status/action pairs leave both
        // strings empty; those return here without showing anything. A title-only or message-only
        // result still shows an alert.
        if(StringUtils.isNullOrEmpty(title) && StringUtils.isNullOrEmpty(message)){
            return;
        }

        DialogHelper.showAlert(context, title, message);
    }



    ///
    /// Cancellation
    ///

    public static void showCallToCancelDialog(final Context context, Appointment appt) {
        String phone = appt.getContactPhone();

        // The phone is passed to the call action and into the message, so without it there is
        // nothing useful to show and the dialog is skipped.
        if (StringUtils.isNullOrEmpty(phone)) {
            return;
        }

        // Upcoming ED visits use their own wording; both strings take the phone as their single
        // argument.
        String message = context.getString(appt.isUpcomingED() ? R.string.wp_visit_cancel_phone_alert_message : R.string.wp_futureappointment_calltocancel, phone);

        DialogHelper.showYesNoDialog(context, null, message,
                context.getString(R.string.wp_futureappointment_makecall), context.getString(R.string.wp_futureappointment_donotmakecall),
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int id) {
                        // The call action needs a MyChartActivity; from any other context the
                        // positive button does nothing.
                        if (context instanceof MyChartActivity) {
                            CurrencyFormatter.dialPhone((MyChartActivity)context, phone);
                        }
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int id) {

                    }
                });
    }

    ///
    /// E-Checkin
    ///

    /**
     *
     * The callback interface for selection of an appointment from the Checkin Dialog
     *
     */
    public interface AppointmentCheckinListener {
        public void onAppointmentSelected(Appointment appt);
    }

    /**
     * Launches the epic check-in flow for the appointment
     * @param appt the appointment selected for check-in
     */
    public static void showEcheckinDialog(Context context, Appointment appt, final AppointmentCheckinListener listener) {

        String apptType = AppointmentDisplayUtil.getCheckInTitle(context, appt);
        String echeckin = context.getString(R.string.wp_futureappointment_goto_echeckin, apptType);
        String notnow = context.getString(R.string.wp_futureappointment_notnow_echeckin);
        String title = context.getString(R.string.wp_futureappointment_echeckin_title, apptType);

        // When mobile-optimized web is off, check-in is not offered in the app and the user only
        // gets an informational alert pointing to the website, so the listener is never called.
        if (WebLoginHelper.isMobileOptimizedWebEnabled()) {
            DialogHelper.showYesNoDialog(context, title, context.getString(R.string.wp_futureappointment_echeckin_message_alert, apptType),
                    echeckin, notnow, new DialogHelper.YesNoListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int id) {
                            // The listener decides how check-in proceeds; this dialog only reports
                            // the chosen appointment.
                            listener.onAppointmentSelected(appt);
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int id) {

                        }
                    });
        }
        else {

            DialogHelper.showAlert(context, title, context.getString(R.string.wp_futureappointment_echeckin_website_message_alert, apptType));
        }
    }

    /**
     * The argument order follows showYesNoDialogFromResIds: message, then title, then yes and no
     * labels.
     */
    public static void showCancelVideoVisitDialog(Context context, DialogHelper.YesNoListener listener) {
        DialogHelper.showYesNoDialogFromResIds(context, R.string.wp_futureappointment_cancelvideotext,
                R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono, listener);
    }



    ///
    /// Video Test Result
    ///

    /**
     * Launches the appropriate video test result alert dialog
     */
    public static void showVideoTestSucceededAlert(Context context) {
        AppointmentDisplayUtil.getVideoTestSucceededDialog(context).open(context);
    }

    /**
     * Displays a video test result message signalling that the device credentials are not authorized to test the service
     */
    public static void showNotAllowedToJoinAlert(Context context) {
        AppointmentDisplayUtil.getNotAllowedToJoinDialog(context).open(context);
    }

    /**
     * Displays a video test result message signalling that the device credentials are not authorized to use the service
     */
    public static void showCannotJoinAlert(Context context) {
        AppointmentDisplayUtil.getCannotJoinDialog(context).open(context);
    }


    ///
    /// Future Appointment
    ///

    public static void showConfirmDialog(final Context context, final WaitListActionCallback callback) {
        AppointmentDisplayUtil.WaitListRemovalAlert alert = AppointmentDisplayUtil.getWaitListRemovalAlert(context);

        DialogHelper.showYesNoDialog(context, alert.title, alert.message,
                alert.getOffAction, alert.stayOnAction,
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int id) {
                        // The positive button is the "get off the wait list" action; staying on or
                        // cancelling leaves the listener uncalled.
                        callback.onComplete();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int id) {

                    }
                });
    }

    public interface ScheduleChoiceListener {
        /**
         * Called when the user chooses to reschedule or cancel the current action.
         * @param option an AppointmentService.ModifyAction representing the selected option. NONE for other.
         */
        void onChoiceSelected(AppointmentService.ModifyAction option);
    }

    /**
     * Shows a dialog that lets the user choose between rescheduling and cancelling.
     */
    public static void showAlertForType(Context context, final ScheduleChoiceListener listener) {
        AppointmentDisplayUtil.ChangeTypeAlert alert = AppointmentDisplayUtil.getChangeTypeAlert(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(alert.title)
                .setItems(new String[]{alert.rescheduleAction, alert.cancelAction}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                listener.onChoiceSelected(AppointmentService.ModifyAction.RESCHEDULE);
                                break;

                            case 1:
                                listener.onChoiceSelected(AppointmentService.ModifyAction.CANCEL);
                                break;

                            // Any other index maps to NONE so the listener is always told
                            // something was chosen.
                            default:
                                listener.onChoiceSelected(AppointmentService.ModifyAction.NONE);
                                break;
                        }
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showCancelErrorAlert(Context context, Appointment appt) {
        // ED visits have their own cancellation-failure wording under the same title.
        final int message = appt.isUpcomingED() ? R.string.wp_visit_error_cancel_alert_message : R.string.wp_appointment_error_cancel_alert_message;
        DialogHelper.showAlertFromResIds(context, R.string.wp_appointment_error_cancel_alert_title, message);
    }

    public static void showCopayDialog(Context context, final WaitListActionCallback callback) {
        AppointmentDisplayUtil.CopayAlert alert = AppointmentDisplayUtil.getCopayAlert(context);

        DialogHelper.showYesNoDialog(context, alert.title, alert.message,
                alert.payNowAction, alert.cancelAction,
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int id) {
                        // Only the pay-now action notifies the callback; cancelling the copay
                        // prompt does nothing further.
                        callback.onComplete();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int id) {

                    }
                });
    }

    public static void showVideoErrorAlert(Context context, String errorType){
        // A missing error type shows no alert rather than the generic error, so callers must pass
        // a value to get any message.
        if (StringUtils.isNullOrEmpty(errorType)) {
            return;
        }

        switch (errorType) {
            case "vidyo_error_lost_internet":
                DialogHelper.showAlertFromResIds(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_lostconnectionmsg);
                break;
            case "vidyo_error_kicked_out":
                DialogHelper.showAlertFromResIds(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_kickedoutmsg);
                break;
            case "vidyo_error_background_timeout":
                DialogHelper.showAlertFromResIds(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_backgroundtimeoutmsg);
                break;
            // Unrecognized error types still get the generic video error message.
            default:
                DialogHelper.showAlertFromResIds(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_errormsg);
                break;
        }
    }

    public static void showRescheduledAlert(Context context) {
        String message = BrandingStrings.getString(context, BrandingStrings.BrandingStringType.RescheduleInstructions);
        String title = context.getString(R.string.wp_futureappointment_rescheduledappt);

        // With branded reschedule instructions, the title and instructions are shown together in
        // one untitled alert, separated by a blank line. Without them a short toast confirms the
        // reschedule.
        if (!TextHelper.isNullOrEmpty(message)) {
            DialogHelper.showAlert(context, null, title + "\n\n" + message);
        } else {
            Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
        }
    }
}
