/*
 * Drives the confirm-appointment action button on a future appointment's detail screen. bind
 * stores the appointment and leaves the button alone when canConfirm rejects it. Otherwise it
 * shows the confirm icon and label, in either the confirmed or the not-confirmed state. confirm
 * sends the stored appointment to AppointmentService and shows loading text while the request
 * runs. On success the button switches to complete and Confirmed is written to the shared
 * Appointment; on failure the button goes back to not-confirmed and the error goes to the
 * ConfirmListener. Each text override picks single or multiple-component wording from the stored
 * appointment, so confirm does nothing until bind has run.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.Session;

public class AppointmentConfirmViewModel extends ActionButtonViewModel implements FutureDetailItemViewModel {

    /**
     * Set on every bind, even when confirmation is not allowed; confirm returns early while it is
     * still null.
     */
    private Appointment appointment;
    /**
     * Stays null unless setListener received a ConfirmListener, and failures are then not reported
     * to anyone.
     */
    private ConfirmListener listener;

    public interface ConfirmListener {
         void onConfirmError(ServiceResult result, Appointment appointment);
    }

    /**
     * Any object may be passed in; one that is not a ConfirmListener is ignored, and the previous
     * listener is kept.
     */
    @Override
    public void setListener(Object obj) {
        if (obj instanceof ConfirmListener) {
            listener = (ConfirmListener)obj;
        }
    }

    @Override
    public void bind(AppointmentHolder appointmentHolder) {
        // Stored before the canConfirm check, so the text overrides and confirm use this
        // appointment even when the button is left unconfigured.
        this.appointment = appointmentHolder.appointment;
        if (!canConfirm(appointmentHolder)) {
            return;
        }

        finishLoading();
        setInfo(new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_confirm_button_title), R.drawable.wp_icon_confirm));
        // Already-confirmed appointments open in the complete state; every other status that
        // passed canConfirm shows the not-confirmed prompt.
        if (appointmentHolder.appointment.getConfirmStatus() == Appointment.ConfirmStatus.Confirmed) {
            markActionComplete();
        } else {
            restoreState();
        }
    }

    /**
     * The texts are set after the base restoreState, so these values are the ones left in place.
     */
    @Override
    public void restoreState() {
        super.restoreState();
        if (appointment != null && appointment.hasMultipleComponents()) {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_not_confirmed_detail_title));
            setSecondaryText(new TextProvider.LocalizedText(BrandingStrings.BrandingStringType.AppointmentConfirmDetails));
        }
    }

    /**
     * While the request is in flight, the same not-confirmed wording as restoreState is kept,
     * again set after the base call.
     */
    @Override
    public void startLoading() {
        super.startLoading();
        if (appointment != null && appointment.hasMultipleComponents()) {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_not_confirmed_detail_title));
            setSecondaryText(new TextProvider.LocalizedText(BrandingStrings.BrandingStringType.AppointmentConfirmDetails));
        }
    }

    /**
     * Multi-component appointments get the multiple-item title and the panels message; others get
     * the single-item pair.
     */
    @Override
    public void markActionComplete() {
        super.markActionComplete();
        if (appointment != null && appointment.hasMultipleComponents()) {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_appointment_confirmation_multiple_item_confirmed_title));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_appointment_confirmation_item_confirmed_message_panels));
        } else {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_appointment_confirmation_item_confirmed_title));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_appointment_confirmation_item_confirmed_message));
        }
    }

    /**
     * Confirmation needs the APPTCONFIRM feature flag; external-org appointments also need H2G
     * actions. Surgeries, admissions, upcoming ED visits, appointments marked CannotBeConfirmed
     * and those with a sent cancel request are excluded.
     */
    public static boolean canConfirm(AppointmentHolder appointmentHolder) {
        if (!Session.hasCurrentFlag("APPTCONFIRM")) {
            return false;
        }
        if (appointmentHolder.appointment.isExternalOrg() && !Session.hasH2GActions()) {
            return false;
        }
        if (appointmentHolder.appointment.getConfirmStatus() == Appointment.ConfirmStatus.CannotBeConfirmed) {
            return false;
        }
        if (appointmentHolder.appointment.isSurgery()) {
            return false;
        }
        if (appointmentHolder.appointment.isCancelRequestSent()) {
            return false;
        }
        if (appointmentHolder.appointment.isAdmission()) {
            return false;
        }
        if (appointmentHolder.appointment.isUpcomingED()) {
            return false;
        }
        // The checks are independent, so any one match blocks confirmation and their order only
        // decides which test returns first.
        return true;
    }

    /**
     * Calls startLoading first, then hands the appointment to AppointmentService with a callback
     * that ends loading on either outcome.
     */
    public void confirm() {
        if (appointment == null) {
            return;
        }

        startLoading();
        AppointmentService.confirmAppointment(appointment, new AppointmentService.ConfirmationCallback() {
            @Override
            public void onConfirmed() {
                finishLoading();
                markActionComplete();
                // The status is written after the UI switches, so a later bind of the same
                // Appointment object goes straight to markActionComplete.
                appointment.setConfirmStatus(Appointment.ConfirmStatus.Confirmed);
            }

            @Override
            public void onFailure(ServiceResult result) {
                finishLoading();
                // On failure the confirm status is left unchanged and the not-confirmed text is
                // restored before the listener hears of the error.
                restoreState();
                if (listener != null) {
                    listener.onConfirmError(result, appointment);
                }
            }
        });
    }
}
