/*
 * Detail item that joins the appointment time actions with wait-list handling, publishing an
 * AppointmentTimeViewModel and an optional WaitListActionHandler as observables. It registers
 * itself as the listener of both and forwards each of their callbacks to a single
 * TimeAndWaitListCallback. Every forward does nothing while no callback is set.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceResult;

public class TimeAndWaitListViewModel implements AppointmentDetailItem, AppointmentTimeViewModel.AppointmentActionsListener, WaitListActionHandler.WaitListActionListener {
    private TimeAndWaitListCallback listener;

    public final PEChangeObservable<AppointmentTimeViewModel> actions = new PEChangeObservable<>(null);
    public final PEChangeObservable<WaitListActionHandler> waitListHandler = new PEChangeObservable<>(null);

    @Override
    public void setListener(Object o) {
        // Objects of any other type are ignored, and the previous callback is kept.
        if (o instanceof TimeAndWaitListCallback) {
            listener = ((TimeAndWaitListCallback) o);
        }
    }

    @Override
    public void bind(AppointmentWrapper appointmentWrapper) {
        // Admissions are skipped, and since nothing is reset, both observables keep whatever an
        // earlier bind published.
        if (!shouldDisplay(appointmentWrapper)) return;

        Appointment appointment = appointmentWrapper.appointment;

        // Each bind makes a new time view model with this object as its listener, so its taps
        // reach whichever callback is set when they happen.
        actions.setValue(new AppointmentTimeViewModel(appointment, this));

        boolean showWaitList = WaitListActionHandler.isWaitListEligible(appointment);
        // The handler is set to null for ineligible appointments, so no handler from an earlier
        // bind is kept and removeFromWaitList then does nothing.
        if (showWaitList) {
            waitListHandler.setValue(new WaitListActionHandler(appointment, this));
        } else {
            waitListHandler.setValue(null);
        }
    }

    public static boolean shouldDisplay(AppointmentWrapper appointmentWrapper) {
        return !appointmentWrapper.appointment.isAdmission();
    }

    /**
     * Acts on the handler from the latest bind; when there is none, nothing happens.
     */
    public void removeFromWaitList() {
        WaitListActionHandler handler = waitListHandler.getValue();
        if (handler == null) return;

        handler.removeFromWaitList();
    }

    @Override
    public void onCancelReschedule(Appointment appointment) {
        if (listener != null) {
            listener.onCancelRescheduleRequested(appointment);
        }
    }

    @Override
    public void onReschedule(Appointment appointment) {
        if (listener != null) {
            listener.onRescheduleRequested(appointment);
        }
    }

    @Override
    public void onCancelDirect(Appointment appointment) {
        if (listener != null) {
            listener.onDirectCancelRequested(appointment);
        }
    }

    @Override
    public void onCancelRequest(Appointment appointment) {
        if (listener != null) {
            listener.onRequestRequested(appointment);
        }
    }

    @Override
    public void onCancelCall(Appointment appointment) {
        if (listener != null) {
            listener.onCallRequested(appointment);
        }
    }

    @Override
    public void onCancelNone(Appointment appointment) {
        if (listener != null) {
            listener.onNoneActionRequested(appointment);
        }
    }

    @Override
    public void onContact(String address, String phone) {
        // The address is passed as the first argument and the phone as the second.
        if (listener != null) {
            listener.onLinkSelected(address, phone);
        }
    }

    @Override
    public void onCalendarAdd(Appointment appointment) {
        if (listener != null) {
            listener.onAddToCalendar(appointment);
        }
    }

    @Override
    public void onWaitListRemovalConfirmRequested() {
        if (listener != null) {
            listener.onWaitListRemovalConfirmRequested();
        }
    }

    @Override
    public void onWaitListAddError(ServiceResult reason) {
        if (listener != null) {
            listener.onWaitListAddErrorRequested(reason);
        }
    }

    @Override
    public void onWaitListRemoveError(ServiceResult reason) {
        if (listener != null) {
            listener.onWaitListRemoveErrorRequested(reason);
        }
    }

    public interface TimeAndWaitListCallback {
        void onLinkSelected(String message, String title);
        void onAddToCalendar(Appointment appointment);
        void onWaitListAddErrorRequested(ServiceResult serviceResult);
        void onWaitListRemoveErrorRequested(ServiceResult serviceResult);
        void onWaitListRemovalConfirmRequested();
        void onCancelRescheduleRequested(Appointment appointment);
        void onRescheduleRequested(Appointment appointment);
        void onDirectCancelRequested(Appointment appointment);
        void onRequestRequested(Appointment appointment);
        void onCallRequested(Appointment appointment);
        void onNoneActionRequested(Appointment appointment);
    }
}
