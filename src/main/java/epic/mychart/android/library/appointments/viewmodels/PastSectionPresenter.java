/*
 * Presents past appointments, visits and admissions as a paged list. onAppointmentsLoaded replaces
 * the whole list with the first page, and onMoreAppointmentsLoaded swaps the trailing
 * EmptyWaitListItem for the next page. requestNextPage only asks the listener to load more; new
 * items are added only when onMoreAppointmentsLoaded is called. Item actions from each
 * PastAppointmentViewModel are forwarded to a PastSectionListener. Empty results and load errors
 * show a single banner item in place of the list.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows past appointments as a paged list. The trailing EmptyWaitListItem stays at the end of the
 * list while more pages exist.
 */
public class PastSectionPresenter extends SectionViewModel.ListSectionViewModel implements PastAppointmentViewModel.PastAppointmentListener {
    public interface PastSectionListener {

        void onActionStarted();
        void onPastAppointmentSelected(Appointment appointment);
        void onLoadMore();
        void onVisitNotesRequested(Appointment appointment);
        void onPastOrganizationInfoRequested(Appointment appointment);

    }

    private final int sectionTitleId = R.string.wp_appointments_list_past_section_title;

    private PastSectionListener listener;

    public PastSectionPresenter() {
        organizationPickerObservable.setValue(
            new OrganizationPicker(
                new TextProvider.ResourceText(sectionTitleId)
            )
        );
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate of another type is ignored and does not clear an earlier listener.
        if (delegate instanceof PastSectionListener) {
            listener = (PastSectionListener)delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        // The section is enabled when any one of these three session flags is set.
        return  Session.hasCurrentFlag("RECENTAPPTS") ||
                Session.hasCurrentFlag("RECENTVISITS") ||
                Session.hasCurrentFlag("ADMISSIONS");
    }

    @Override
    public void refreshItems() {
        // A refresh resets the list to a single trailing item, which is the one that
        // onMoreAppointmentsLoaded looks for and replaces.
        itemsObservable.setItems(new ArrayList<SectionItem>() {{
            add(new EmptyWaitListItem());
        }});
    }

    @Override
    public void refreshItemsOnError() {
        // On error the list becomes one banner with a generic message and no trailing item, so a
        // later onMoreAppointmentsLoaded appends after the banner rather than replacing it.
        itemsObservable.setItems(new ArrayList<SectionItem>() {{
            add(new BannerTextProvider(
                    new TextProvider.ResourceText(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> appointments,
                                     boolean pageComplete,
                                     List<OrganizationInfo> organizations) {
        TextProvider sectionTitleText = new TextProvider.ResourceText(sectionTitleId);
        TextProvider title = new TextProvider.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        OrganizationPicker picker = new OrganizationPicker(sectionTitleText, organizations, title);
        organizationPickerObservable.setValue(picker);

        // An empty first page shows a no-past-appointments banner and adds no trailing item, even
        // when pageComplete is false.
        if (appointments.size() == 0) {
            itemsObservable.setItems(new ArrayList<SectionItem>() {{
                add(new BannerTextProvider(
                        new TextProvider.ResourceText(R.string.wp_appointments_list_no_past_appointments_message)));
            }});

            return;
        }

        List<SectionItem> newItems = toPastItems(appointments);
        // When pageComplete is true no trailing item is added, since there is no next page.
        if (!pageComplete) {
            newItems.add(new EmptyWaitListItem());
        }
        itemsObservable.setItems(newItems);
    }

    @Override
    public void onMoreAppointmentsLoaded(List<Appointment> appointments,
                                         boolean pageComplete,
                                         List<OrganizationInfo> organizations) {
        // Example: with items [A, B, trailing] and an incomplete second page of C and D, the range
        // starting at index 2 with length 1 is replaced by [C, D, trailing], giving [A, B, C, D,
        // trailing].
        List<SectionItem> newItems = new ArrayList<>(toPastItems(appointments));
        if (!pageComplete) {
            newItems.add(new EmptyWaitListItem());
        }

        // If the last item is not the trailing placeholder, as after the error banner or the
        // empty-page banner, the new items are appended after it instead.
        if (itemsObservable.getLast() instanceof EmptyWaitListItem) {
            PEIndexRange rangeToReplace = new PEIndexRange(itemsObservable.size() - 1, 1);
            itemsObservable.replaceRange(rangeToReplace, newItems);
        } else {
            itemsObservable.addAll(newItems);
        }
    }

    /**
     * Does nothing without a listener; how and when the next page is fetched is entirely up to the
     * listener.
     */
    public void requestNextPage() {
        if (listener == null) return;
        listener.onLoadMore();
    }

    /**
     * Each item gets this presenter as its listener, so item actions come back through the
     * callbacks below.
     */
    private List<SectionItem> toPastItems(List<Appointment> appointments) {
        List<SectionItem> newItems = new ArrayList<>();
        for (Appointment appointment : appointments) {
            newItems.add(new PastAppointmentViewModel(appointment, this));
        }

        return newItems;
    }

    @Override
    public void onVisitSummaryRequested(Appointment appointment) { if (listener == null) return;
        listener.onPastAppointmentSelected(appointment);
    }

    @Override
    public void onOrganizationInfoRequested(Appointment appointment) {
        if (listener == null) return;
        listener.onPastOrganizationInfoRequested(appointment);
    }

    @Override
    public void onVisitNotesRequested(Appointment appointment) {
        if (listener == null) return;
        listener.onVisitNotesRequested(appointment);
    }

    @Override
    public void onActionStarted() {
        if (listener == null) return;
        listener.onActionStarted();
    }
}
