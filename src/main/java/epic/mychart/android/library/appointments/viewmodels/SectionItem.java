package epic.mychart.android.library.appointments.viewmodels;

/**
 * Marker interface for a view model class used to represent an item that can be used in an appointments section.
 */
public interface SectionItem {
}
