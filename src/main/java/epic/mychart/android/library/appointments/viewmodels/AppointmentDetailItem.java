/*
 * Detail-row contract: accept a listener object, then bind to a wrapped appointment.
 */
package epic.mychart.android.library.appointments.viewmodels;

public interface AppointmentDetailItem {
    void setListener(Object parent);
    void bind(AppointmentWrapper appointments);
}
