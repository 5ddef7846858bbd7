/*
 * Turns a composite appointment into a list of AppointmentViewModel rows, one per component
 * appointment, and publishes it through items. Each row reports back to this object. This object
 * relays calendar, call, map and link events to a single CompositeAppointmentsListener, renaming
 * map selection to onDirections. Events are dropped while no listener is set.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/** A view model for a collection of composite appointments */
public class CompositeAppointmentsViewModel implements AppointmentDetailItem, AppointmentViewModel.AppointmentListener {

    private CompositeAppointmentsListener listener;
    /**
     * Starts as an empty list. bind replaces it with a new list, and leaves it unchanged when the
     * appointment has no components.
     */
    public final PEChangeObservable<ArrayList<AppointmentViewModel>> items = new PEChangeObservable<>(new ArrayList<AppointmentViewModel>());

    public interface CompositeAppointmentsListener {
        void onDirections(String locationName, LatLng location);
        void onCall(String phone);
        void onLinkSelected(String message, String title);
        void onAddToCalendar(Appointment appointment);
    }

    /**
     * Objects that are not a CompositeAppointmentsListener are ignored, and the previous listener
     * stays.
     */
    @Override
    public void setListener(Object listener) {
        if(listener instanceof CompositeAppointmentsListener) {
            this.listener = (CompositeAppointmentsListener) listener;
        }
    }

    @Override
    public void bind(AppointmentWrapper appointmentWrapper) {
        if(!isCompositeVisit(appointmentWrapper)){
            return;
        }
        Appointment appointment = appointmentWrapper.appointment;
        ArrayList<AppointmentViewModel> componentAppointments = new ArrayList<>();
        List<Appointment> apps = appointment.getComponentAppointments();
        // The loop index becomes each row's part number, so the order from
        // getComponentAppointments is the order and numbering shown.
        for (int i = 0; i < apps.size(); i++) {
            Appointment cp = apps.get(i);
            AppointmentViewModel model = new AppointmentViewModel(cp, i);
            // Registers this object as each row's listener, so row events reach the relay methods
            // below.
            model.setListener(this);
            componentAppointments.add(model);
        }
        items.setValue(componentAppointments);
    }
    
    /**
     * Decided entirely by hasComponentAppointments on the wrapped appointment.
     */
    public static boolean isCompositeVisit(AppointmentWrapper appointmentWrapper) {
        Appointment appointment = appointmentWrapper.appointment;
        return appointment.hasComponentAppointments();
    }

    @Override
    public void onMapSelected(String locationName, LatLng location) {
        if(listener != null) {
            listener.onDirections(locationName, location);
        }
    }

    @Override
    public void onCall(String phone) {
        if(listener != null) {
            listener.onCall(phone);
        }
    }

    @Override
    public void onLinkSelected(String message, String title) {
        if(listener != null) {
            listener.onLinkSelected(message, title);
        }
    }

    @Override
    public void onAddToCalendar(Appointment appointment) {
        if(listener != null) {
            listener.onAddToCalendar(appointment);
        }
    }
}
