package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that represents the logic and state of a section within the appointments list activity
 */
public abstract class SectionViewModel {

    /**
     * Gets the change observable for the section view model's organizations picker list.
     * Changing the value triggers the section's UI to update accordingly.
     */
    public final PEChangeObservable<OrganizationPicker> organizationPickerObservable = new PEChangeObservable<>(null);

    /**
     * Gets the change observable for the section view model's items list.
     * Updating this list triggers the section's UI to update accordingly.
     */
    public final PEListObservable<SectionItem> itemsObservable = new PEListObservable<>(new ArrayList<SectionItem>());


    /**
     * Is the enabled state of this section view model.
     * @return true if enabled; otherwise false.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Is SectionViewModel is enabled and has items.
     * @return true if SectionViewModel has items; otherwise false.
     */
    public boolean hasItems() {
        // A disabled section never reports items, even if its list is not empty.
        return isEnabled() && (itemsObservable.size() > 0) ;
    }

    /**
     * Sets this section view model's delegate
     */
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {

    }

    /**
     * Reports an error only when a picker is set and it lists organizations, which are the ones
     * whose data could not be loaded.
     */
    public boolean hasError() {
        OrganizationPicker selectedItem = organizationPickerObservable.getValue();
        if (selectedItem == null) return false;

        return Boolean.TRUE.equals(selectedItem.getHasOrganizations().getValue());
    }

    /**
     * Called when loading the items failed. Clears the current items.
     */
    public void refreshItemsOnError() {
        itemsObservable.clear();
    }

    /**
     * Called when the items start loading. Clears the current items.
     */
    public void refreshItems() {
        itemsObservable.clear();
    }

    /**
     * Sections filled in a single pass from the combined future appointments response.
     */
    public static abstract class GroupedSectionViewModel extends SectionViewModel {
        /**
         * Called when a set of appointments, waitlist entries and orgs have been loaded
         * @param upcomingAppointments The list of upcoming appointments
         * @param futureAppointments The list of future appointments
         * @param waitListEntries The list of waitlist entries
         * @param organizations The list of organizations
         * @param inProgressAppointments The list of in-progress appointments
         */
        public abstract void onGroupedAppointmentsLoaded(List<Appointment> upcomingAppointments, List<Appointment> futureAppointments, List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations, List<Appointment> inProgressAppointments);


    }

    /**
     * Sections filled page by page from past appointment loads.
     */
    public static abstract class ListSectionViewModel extends SectionViewModel {
        /**
         * Called when a set of appointments orgs have been loaded on a refresh. Orgs can be empty.
         * @param appointments The list of appointments
         * @param pageComplete whether or not all appointments have been loaded
         * @param organizations The list of organizations
         */
        public abstract void onAppointmentsLoaded(List<Appointment> appointments, boolean pageComplete, List<OrganizationInfo> organizations);

        /**
         * Called when a further set of appointments has been loaded without a refresh. Orgs can be empty.
         * @param appointments The list of appointments
         * @param pageComplete whether or not all appointments have been loaded
         * @param organizations The list of organizations
         */
        public abstract void onMoreAppointmentsLoaded(List<Appointment> appointments, boolean pageComplete, List<OrganizationInfo> organizations);
    }
}
