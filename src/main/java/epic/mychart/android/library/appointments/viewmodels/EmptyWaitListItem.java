package epic.mychart.android.library.appointments.viewmodels;

/**
 * Dummy view model to represent an empty wait list.
 */
public class EmptyWaitListItem implements SectionItem {
}
