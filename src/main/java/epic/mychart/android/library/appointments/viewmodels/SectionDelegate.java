package epic.mychart.android.library.appointments.viewmodels;

/**
 * Marker interface for the object that a section view model reports item activity to. Each
 * section keeps the delegate only when it also implements that section's own listener interface.
 */
public interface SectionDelegate {
}
