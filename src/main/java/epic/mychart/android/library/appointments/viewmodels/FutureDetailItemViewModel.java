/*
 * Get-ready item contract: accept a listener object, then bind to an appointment holder.
 */
package epic.mychart.android.library.appointments.viewmodels;

public interface FutureDetailItemViewModel {
    void setListener(Object parent);
    void bind(AppointmentHolder apptParent);
}
