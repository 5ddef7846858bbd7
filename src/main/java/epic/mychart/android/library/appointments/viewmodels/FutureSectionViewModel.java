package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows up to four future appointments and holds back the rest behind a WaitListActionViewModel
 * item, which reveals them when submitted.
 */
public class FutureSectionViewModel extends SectionViewModel.GroupedSectionViewModel implements
        AppointmentDetailsViewModel.Listener, WaitListActionViewModel.WaitListActionListener
{
    /**
     * A delegate that is notified of activity with items in the section.
     */
    private FutureSectionListener listener;

    /**
     * Appointments held back and not yet shown in the section
     */
    private final List<Appointment> appointments = new ArrayList<>();

    /**
     * Max appointments shown in the future section before the remaining ones are held back.
     */
    private final int maxVisibleItems = 4;

    private final int titleResId = R.string.wp_appointments_list_future_section_title;

    public FutureSectionViewModel() {
        organizationPickerObservable.setValue(new OrganizationPicker(new TextProvider.ResourceText(titleResId)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof FutureSectionListener){
            listener = (FutureSectionListener) delegate;
        }
    }

    /**
     * The loading state is a single placeholder item. Held-back appointments are dropped, so a
     * stale reveal cannot append old data.
     */
    @Override
    public void refreshItems() {
        itemsObservable.setItems(new ArrayList<SectionItem>(){{
            add(new EmptyWaitListItem());
        }});

        appointments.clear();
    }

    @Override
    public void refreshItemsOnError() {
        itemsObservable.setItems(new ArrayList<SectionItem>() {{
            add(new BannerTextProvider(new TextProvider.ResourceText((R.string.wp_generic_data_cannot_be_loaded_message))));
        }});

        appointments.clear();
    }

    @Override
    public boolean isEnabled() {
        // The section is enabled only with the APPTREVIEW flag. When disabled, the main view model
        // skips all of its loading calls.
        return Session.hasCurrentFlag("APPTREVIEW");
    }

    @Override
    public void onGroupedAppointmentsLoaded(List<Appointment> upcomingAppointments, List<Appointment> futureAppointments, List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations, List<Appointment> inProgressAppointments) {
        OrganizationPicker organizationPicker = new OrganizationPicker(
                new TextProvider.ResourceText(titleResId),
                organizations,
                new TextProvider.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title)
        );

        organizationPickerObservable.setValue(organizationPicker);

        appointments.clear();

        List<SectionItem> itemsList = new ArrayList<>();
        if (futureAppointments.size() > 0) {
            for (int i = 0; i < futureAppointments.size(); i++) {
                // Strictly show only maxVisibleItems.
                if (i < maxVisibleItems - 1 || (i == maxVisibleItems - 1 && futureAppointments.size() == maxVisibleItems)) {
                    itemsList.add(new AppointmentDetailsViewModel(futureAppointments.get(i), this));

                } else {
                    appointments.add(futureAppointments.get(i));
                }
            }

            if (appointments.size() > 0) {
                itemsList.add(new WaitListActionViewModel(this));
            }

        } else {
            // The no-appointments banner appears only when upcoming appointments are also empty.
            // Otherwise the section is left empty.
            if(upcomingAppointments.size() == 0) {
                itemsList.add(new BannerTextProvider(new TextProvider.ResourceText(R.string.wp_appointments_list_future_list_no_appointments_message)));
            }
        }

        itemsObservable.setItems(itemsList);
    }

    /**
     * Shows the held-back appointments in place of the trailing action item, then clears them so a
     * second submit adds nothing.
     */
    private void buildItems() {
        // Add any appointments not already present at the end of the list.
        List<SectionItem> additionalItems = new ArrayList<>();
        for (Appointment currentAppointment: appointments) {
            additionalItems.add(new AppointmentDetailsViewModel(currentAppointment, this));
        }

        // If the last item is WaitListActionViewModel, replace it.
        // Otherwise the appointments are appended in the order they are held.
        if (itemsObservable.getLast() instanceof WaitListActionViewModel) {
            // Replaces the single last item, at index size minus 1 with length 1, with the
            // held-back appointments.
            PEIndexRange waitListItemRange = new PEIndexRange(itemsObservable.size() - 1, 1);
            itemsObservable.replaceRange(waitListItemRange, additionalItems);
        } else {
            itemsObservable.addAll(additionalItems);
        }

        appointments.clear();
    }

    @Override
    public void onDetailsClicked(SectionItem sectionItem, Appointment appointment) {
        if (listener == null) {
            return;
        }

        listener.onFutureAppointmentSelected(appointment);
    }

    @Override
    public void onActionClicked(Appointment appointment) {
        if (listener == null) {
            return;
        }

        listener.onFutureOrganizationInfoRequested(appointment);
    }

    @Override
    public void onSubmitted(WaitListActionViewModel waitListActionViewModel) {
        buildItems();
    }

    public interface FutureSectionListener extends SectionDelegate {
        /**
         * Called when an appointment in the future appointments section of the appointments list
         * activity was selected.
         *
         * @param appointment The selected appointment.
         */
        void onFutureAppointmentSelected(Appointment appointment);

        /**
         * Called when the organization info of an appointment in the future appointments section was requested.
         *
         * @param appointment The selected appointment.
         */
        void onFutureOrganizationInfoRequested(Appointment appointment);
    }
}
