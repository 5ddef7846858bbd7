/*
 * Builds the texts, icons and actions for an appointment's time section and routes taps to an
 * AppointmentActionsListener. The constructor sets the time, duration and contact-phone text
 * providers, picks a primary change or cancel action and its accessibility label from the
 * appointment's cancel option, and adds a calendar action for most appointments. Tap handlers
 * re-read the appointment through AppointmentService or AppointmentDisplayUtil and call one
 * listener method per outcome. Every handler that calls the listener first checks it for null and
 * does nothing otherwise. Texts are produced from the Context given to the getters, so none is
 * needed at construction.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.shared.picker.IconLabel;

public class AppointmentTimeViewModel {
    private Appointment appointment;
    private IconLabel primaryAction;
    private IconLabel calendarAction;
    private AppointmentActionsListener listener;
    private TextProvider primaryText;
    private TextProvider secondaryText;
    private TextProvider tertiaryText;
    private TextProvider accessibilityLabel;
    /**
     * Starts as NONE and is overwritten by the constructor, so getActionType reports the cancel
     * option even when no primary action was built.
     */
    private AppointmentService.CancelOption actionType = AppointmentService.CancelOption.NONE;

    /**
     * Each handler below ends in at most one of these calls; onCancelNone also covers a CALL
     * contact method when the appointment has no phone number.
     */
    public interface AppointmentActionsListener {
        void onCancelReschedule(Appointment appointment);
        void onReschedule(Appointment appointment);
        void onCancelDirect(Appointment appointment);
        void onCancelRequest(Appointment appointment);
        void onCancelCall(Appointment appointment);
        void onCancelNone(Appointment appointment);
        void onContact(String address, String phone);
        void onCalendarAdd(Appointment appointment);
    }

    public AppointmentTimeViewModel(final Appointment appointment, AppointmentActionsListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return AppointmentDisplayUtil.getAppointmentTimeText(context, appointment).toString();
            }
        }));
        setTertiaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                // The tertiary text is the raw contact phone, and onContactClicked reads it back
                // as the phone number it sends.
                return appointment.getContactPhone();
            }
        }));
        setSecondaryText(AppointmentDisplayUtil.getDurationDescriptor(appointment));

        AppointmentService.CancelOption cancelOption = AppointmentService.getCancelOption(appointment);
        setActionType(cancelOption);
        // Only CANCEL_RESCHEDULE, CANCEL and RESCHEDULE build a primary action and accessibility
        // label; for any other option both stay null and their getters return null.
        switch (cancelOption) {
            case CANCEL_RESCHEDULE: {
                TextProvider action = new TextProvider.ResourceText(R.string.wp_future_appointment_change_appointment_button_title_cancel_reschedule);
                setPrimaryAction(new IconLabel(action, R.drawable.wp_icon_change_appointment));
                accessibilityLabel = new TextProvider.ResourceText(R.string.wp_appointment_acc_cancel_reschedule_appointment_button);
            } break;
            case CANCEL: {
                // Sets the count for the plural wording: an appointment with 3 component
                // appointments gives 3, and one without components counts as 1.
                final int appointmentCount = appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1;
                TextProvider action = new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        // The checks run in order, so an upcoming ED visit wins over an e-visit,
                        // and only when neither holds does the count-based plural text apply.
                        if (appointment != null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_future_visit_change_visit_button_title_cancel);
                        } else if (appointment != null && appointment.isEVisit()) {
                            return context.getResources().getString(R.string.wp_future_appointment_change_appointment_button_title_cancel_evisit,
                                    BrandingStrings.getString(context, BrandingStrings.BrandingStringType.EVisitTitle));
                        } else {
                            return context.getResources().getQuantityString(R.plurals.wp_future_appointment_change_appointment_button_title_cancel, appointmentCount);
                        }
                    }
                });
                setPrimaryAction(new IconLabel(action, R.drawable.wp_icon_cancel));
                accessibilityLabel = new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        if (appointment != null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_visit_acc_cancel_visit_button);
                        }
                        return context.getResources().getQuantityString(R.plurals.wp_appointment_acc_cancel_appointment_button, appointmentCount);
                    }
                });
            } break;
            case RESCHEDULE: {
                TextProvider action = new TextProvider.ResourceText(R.string.wp_future_appointment_change_appointment_button_title_reschedule);
                setPrimaryAction(new IconLabel(action, R.drawable.wp_icon_change_appointment));
                accessibilityLabel = new TextProvider.ResourceText(R.string.wp_appointment_acc_reschedule_appointment_button);
            } break;
        }

        // On-demand appointments and upcoming ED visits get no calendar action, so
        // getCalendarAction returns null for them.
        if (!appointment.isOnDemand() && !appointment.isUpcomingED()) {
            TextProvider action = new TextProvider.ResourceText(R.string.wp_appointments_add_to_calendar_alert_action_title);
            setCalendarAction(new IconLabel(action, R.drawable.wp_icon_add_to_cal));
        }
    }

    public void performPrimaryAction() {
        // The option is looked up again instead of read from actionType, so a value passed to
        // setActionType does not change which branch runs. For NONE, no case matches and the tap
        // does nothing.
        AppointmentService.CancelOption cancelOption = AppointmentService.getCancelOption(appointment);
        switch (cancelOption) {
            case CANCEL_RESCHEDULE: {
                if (listener != null) {
                    listener.onCancelReschedule(appointment);
                }
            } break;
            case CANCEL: {
                performCancelAction();
            } break;
            case RESCHEDULE: {
                if (listener != null) {
                    listener.onReschedule(appointment);
                }
            } break;
        }
    }

    /**
     * The contact method decides the cancel callback. With CALL and a null or empty phone, the
     * listener gets onCancelNone, so it never gets onCancelCall without a number.
     */
    private void performCancelAction() {
        if (listener == null) return;

        AppointmentService.ContactMethod action = AppointmentService.getAppointmentAction(appointment);
        switch (action) {
            case DIRECT: {
                listener.onCancelDirect(appointment);
            } break;
            case REQUEST: {
                listener.onCancelRequest(appointment);
            } break;
            case CALL: {
                if (StringUtils.isNullOrEmpty(appointment.getContactPhone())) {
                    listener.onCancelNone(appointment);
                } else {
                    listener.onCancelCall(appointment);
                }
            } break;
            case NONE: {
                listener.onCancelNone(appointment);
            } break;
        }
    }

    /**
     * The phone is read through the tertiary text provider, which the constructor set to the
     * appointment's contact phone.
     */
    public void onContactClicked(Context context) {
        if (listener == null) return;
        String address = AppointmentDisplayUtil.getDepartmentOrProviderAddress(appointment);
        String phone = getTertiaryText(context);
        // Both address and phone must be non-empty, otherwise the tap is ignored. hasContactInfo
        // applies the same test.
        if (!StringUtils.isNullOrEmpty(address) && !StringUtils.isNullOrEmpty(phone)) {
            listener.onContact(address, phone);
        }
    }

    /**
     * The join or arrival time, or null when the appointment has none to show.
     */
    public String getArrivalTimeText(Context context) {
        return AppointmentDisplayUtil.getJoinOrArrivalText(context, appointment);
    }

    /**
     * Whether the appointment carries a note on why to arrive early.
     */
    public boolean isEarlyArrivalVisible(Context context) {
        return AppointmentDisplayUtil.hasAppointmentNote(appointment);
    }

    /**
     * Shows the early-arrival note, titled with the arrival time.
     */
    public void onEarlyArrivalClicked(Context context) {
        // Does nothing when the appointment has no note. Otherwise the alert's title is the join
        // or arrival text and its message is the early-arrival reason.
        if (!isEarlyArrivalVisible(context)) return;
        DialogHelper.showAlert(context, getArrivalTimeText(context), appointment.getEarlyArrivalReason());
    }

    public void onCalendarClicked() {
        if (listener == null) return;
        listener.onCalendarAdd(appointment);
    }

    /**
     * Each text getter returns null if its provider was never set or was set to null.
     */
    public String getPrimaryText(Context context) {
        return primaryText == null ? null : primaryText.getText(context);
    }

    public void setPrimaryText(TextProvider primaryText) {
        this.primaryText = primaryText;
    }

    public String getSecondaryText(Context context) {
        return secondaryText == null ? null : secondaryText.getText(context);
    }

    public void setSecondaryText(TextProvider secondaryText) {
        this.secondaryText = secondaryText;
    }

    public String getTertiaryText(Context context) {
        return tertiaryText == null ? null : tertiaryText.getText(context);
    }

    public void setTertiaryText(TextProvider tertiaryText) {
        this.tertiaryText = tertiaryText;
    }

    public IconLabel getPrimaryAction() {
        return primaryAction;
    }

    public void setPrimaryAction(IconLabel primaryAction) {
        this.primaryAction = primaryAction;
    }

    public IconLabel getCalendarAction() {
        return calendarAction;
    }

    public void setCalendarAction(IconLabel calendarAction) {
        this.calendarAction = calendarAction;
    }

    public AppointmentService.CancelOption getActionType() {
        return actionType;
    }

    public void setActionType(AppointmentService.CancelOption actionType) {
        this.actionType = actionType;
    }

    /**
     * Reads the phone straight from the appointment, not through the tertiary text provider.
     */
    public boolean hasContactInfo(Context context) {
        String address = AppointmentDisplayUtil.getDepartmentOrProviderAddress(appointment);
        String phone = appointment.getContactPhone();
        return !StringUtils.isNullOrEmpty(address) && !StringUtils.isNullOrEmpty(phone);
    }

    /**
     * Null for cancel options that built no primary action.
     */
    public String getAccessibilityLabel(Context context) {
        return accessibilityLabel == null ? null : accessibilityLabel.getText(context);
    }
}
