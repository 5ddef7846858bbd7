package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Holds the appointment that the section view models bind to.
 *
 */
public class AppointmentWrapper {
    /**
     * Final reference, but may be null; see the arrival section check.
     */
    public final Appointment appointment;

    public AppointmentWrapper(Appointment appointment) {
        this.appointment = appointment;
    }
}
