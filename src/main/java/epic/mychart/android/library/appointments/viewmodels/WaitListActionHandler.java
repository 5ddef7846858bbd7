package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.Session;

/**
 * Helper class for performing/handling wait list action related-logic.
 */
public class WaitListActionHandler extends ActionButtonViewModel {
    private WaitListActionListener listener;
    private Appointment appointment;

    /**
     * Builds the button state from the appointment before loading finishes, and only then restores
     * any saved state, so that the restored state is applied on top of the computed one.
     */
    WaitListActionHandler(Appointment appointment, WaitListActionListener listener) {
        this.listener = listener;
        this.appointment = appointment;
        updateWaitListItems(appointment);
        finishLoading();
        restoreState();
    }

    /**
     * Sets the header, message and action button for the appointment's current wait list status.
     * It is called again after each successful add or remove so the button flips between its add
     * and remove forms.
     */
    private void updateWaitListItems(Appointment appointment) {
        if (appointment.isOnWaitList()) {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_on_waitlist_detail_header));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_on_waitlist_detail_message));

            // External orgs w/o H2G actions should not see the action to remove from a wait list.
            if (Session.hasCurrentFlag("UPDATEWAITLIST") && appointment.canAddToWaitListFlag() && !(appointment.isExternalOrg() && !Session.hasH2GActions())) {
                // The remove button needs the UPDATEWAITLIST flag and the add-to-wait-list flag on
                // the appointment. It is withheld for external orgs without H2G actions.
                setInfo(new IconLabel(
                        new TextProvider.ResourceText(R.string.wp_future_appointment_remove_from_wait_list_button_title),
                        R.drawable.wp_icon_wait_list_remove
                        ));
            }
        } else {
            setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_off_waitlist_detail_header));
            setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_off_waitlist_detail_message));

            // External orgs w/o H2G actions should not see the action to add to a wait list.
            if (Session.hasCurrentFlag("UPDATEWAITLIST") && appointment.canAddToWaitListFlag() && !(appointment.isExternalOrg() && !Session.hasH2GActions())) {
                // Same gate as the remove button. With no info set, this branch shows only the
                // texts, without an action.
                setInfo(new IconLabel(
                        new TextProvider.ResourceText(R.string.wp_future_appointment_get_on_wait_list_button_title),
                        R.drawable.wp_icon_wait_list_add
                ));
            }
        }
    }

    /**
     * Determines whether an appointment is eligible for wait list actions.
     * @param appointment The appointment.
     * @return Whether the appointment is eligible for wait list actions.
     */
    static boolean isWaitListEligible(Appointment appointment) {
        // Appointments at external orgs without the Happy Together actions are ineligible.
        if (appointment.isExternalOrg() && !Session.hasH2GActions()) {
            // This org rule is checked before the per-appointment checks, so such appointments are
            // refused whatever their wait list state.
            return false;
        }
        // Eligibility check #1: Appointment isn't part of a group.
        if (appointment.hasComponentAppointments()) {
            return false;
        }
        // Eligibility check #2: This is not an upcoming ED appointment.
        if (appointment.isUpcomingED()) {
            return false;
        }
        // Eligibility check #3: Appointments with an active wait list offer are ineligible.
        WaitListEntry waitListEntry = appointment.getWaitListEntry();
        // A missing wait list entry counts as having no offer, so the appointment can still pass
        // this check.
        Offer bestOffer = waitListEntry == null ? null : waitListEntry.getBestOffer();
        if (bestOffer != null && bestOffer.getStatus() == Offer.OfferStatus.Active) {
            return false;
        }
        // Eligibility check #4: The appointment is already on a wait list or can be added to the wait list.
        return (appointment.isOnWaitList() || appointment.canAddToWaitListFlag());
    }

    /**
     * Perform automatic wait list action based on the view model's appointment's wait list status
     */
    public void performAutoWaitListAction() {
        // With the AutoWaitList feature off, this method does nothing and the listener is never
        // called.
        if (!Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.AutoWaitList)) {
            return;
        }
        // The CSN is required before any service request. When it is null or empty, nothing is
        // sent and the listener is not told.
        if (StringUtils.isNullOrEmpty(appointment.getCsn())) {
            return;
        }

        // Toggles the current status. An on-list appointment that may not be changed is not sent
        // to the server; the listener is asked to confirm the removal. An off-list appointment is
        // always sent an ADD, without checking canAddToWaitListFlag.
        if (appointment.isOnWaitList()) {
            if (appointment.canAddToWaitListFlag()) {
                requestWaitListChange(appointment, AppointmentService.WaitListAction.REMOVE);
            } else if (listener != null) {
                listener.onWaitListRemovalConfirmRequested();
            }
        } else {
            requestWaitListChange(appointment, AppointmentService.WaitListAction.ADD);
        }
    }

    public void removeFromWaitList() {
        if (StringUtils.isNullOrEmpty(appointment.getCsn())) {
            return;
        }

        requestWaitListChange(appointment, AppointmentService.WaitListAction.REMOVE);
    }

    /**
     * Every callback path calls finishLoading, so the loading state set by startLoading is always
     * cleared. Only success changes the stored appointment; failure leaves its status as it was
     * and passes the result to the listener.
     */
    private void requestWaitListChange(Appointment appointment, final AppointmentService.WaitListAction action) {
        startLoading();
        AppointmentService.updateWaitList(appointment, action, new AppointmentService.WaitListCallback() {
            @Override
            public void onAdded() {
                finishLoading();
                // Updates the field, not the parameter, so the handler's own appointment stays the
                // one that gets redrawn.
                WaitListActionHandler.this.appointment.setOnWaitList(true);
                updateWaitListItems(WaitListActionHandler.this.appointment);
            }

            @Override
            public void onRemoved() {
                finishLoading();
                WaitListActionHandler.this.appointment.setOnWaitList(false);
                updateWaitListItems(WaitListActionHandler.this.appointment);
            }

            @Override
            public void onAddFailure(ServiceResult serviceResult) {
                finishLoading();
                if (listener != null) {
                    listener.onWaitListAddError(serviceResult);
                }
            }

            @Override
            public void onRemoveFailure(ServiceResult serviceResult) {
                finishLoading();
                if (listener != null) {
                    listener.onWaitListRemoveError(serviceResult);
                }
            }
        });
    }

    /**
     * Callbacks are optional; a null listener is checked before every call.
     */
    public interface WaitListActionListener {
        void onWaitListAddError(ServiceResult serviceResult);
        void onWaitListRemoveError(ServiceResult serviceResult);
        void onWaitListRemovalConfirmRequested();
    }
}
