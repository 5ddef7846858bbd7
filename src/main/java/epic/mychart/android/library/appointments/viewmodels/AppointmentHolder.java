/*
 * Mutable public holder for one Appointment, the argument each AppointmentDetailSection visibility
 * check receives.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Models.Appointment;

public class AppointmentHolder {
    public Appointment appointment;

    public AppointmentHolder(Appointment appointment) {
        this.appointment = appointment;
    }
}
