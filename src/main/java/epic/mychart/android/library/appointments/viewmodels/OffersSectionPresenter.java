/*
 * Builds the offers section from wait-list entries and keeps a sorted copy of those entries for
 * later lookup by appointment CSN. Each load replaces the organization picker, rebuilds the items,
 * and then reports the entries as viewed through AppointmentService. Accept and decline actions
 * from offer items go to an OffersSectionListener delegate. refreshItems and refreshItemsOnError
 * both clear the items and the stored copy, so findWaitListEntry returns null until the next load.
 * The section shows when the session flag "AUTOWAITLIST" is set.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OffersSectionPresenter extends SectionViewModel.GroupedSectionViewModel implements
        WaitListOfferViewModel.WaitListOfferListener,
        StandAloneOfferViewModel.WaitListEntryListener {
    public interface OffersSectionListener {
        void onAcceptOfferRequested(WaitListEntry waitListEntry);
        void onDeclineOfferRequested(WaitListEntry waitListEntry);
    }

    /**
     * Re-sorted by the entries' natural ordering on each load; only findWaitListEntry reads it.
     */
    private final List<WaitListEntry> waitList = new ArrayList<>();
    private final int sectionTitleId = R.string.wp_appointments_list_offers_section_title;

    private OffersSectionListener listener;

    public OffersSectionPresenter() {
        organizationPickerObservable.setValue(
            new OrganizationPicker(
                new TextProvider.ResourceText(sectionTitleId)
            )
        );
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate of another type is ignored and does not clear an earlier listener.
        if (delegate instanceof OffersSectionListener) {
            listener = (OffersSectionListener)delegate;
        }
    }

    @Override
    public void refreshItems() {
        itemsObservable.clear();
        waitList.clear();
    }

    @Override
    public void refreshItemsOnError() {
        itemsObservable.clear();
        waitList.clear();
    }

    @Override
    public boolean isEnabled() {
        return Session.hasCurrentFlag("AUTOWAITLIST");
    }

    @Override
    public void onGroupedAppointmentsLoaded(List<Appointment> appointments,
                                            List<Appointment> futureAppointments,
                                            List<WaitListEntry> waitListEntries,
                                            List<OrganizationInfo> organizationInfoList,
                                            List<Appointment> inProgressAppointments) {
        TextProvider sectionTitleText = new TextProvider.ResourceText(sectionTitleId);
        TextProvider title = new TextProvider.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        OrganizationPicker picker = new OrganizationPicker(sectionTitleText, organizationInfoList, title);
        organizationPickerObservable.setValue(picker);

        // The stored copy is sorted, but the items built below follow the order of waitListEntries
        // as passed in.
        waitList.clear();
        waitList.addAll(waitListEntries);
        Collections.sort(waitList);

        ArrayList<SectionItem> items = new ArrayList<>();
        for (WaitListEntry entry: waitListEntries) {
            // Each entry gets at most one item. With no best offer, no item is added. A best offer
            // whose status is not Active gives a plain WaitListEntryViewModel. An Active offer on
            // an unlinked entry gives a StandAloneOfferViewModel, and an Active offer on a linked
            // entry gives a WaitListOfferViewModel. For example, three entries with an Active
            // unlinked offer, no offer, and a non-Active offer give two items: a standalone offer,
            // then a plain entry.
            Offer bestOffer = entry.getBestOffer();
            if (bestOffer == null) {
                continue;
            } else if (bestOffer.getStatus() != Offer.OfferStatus.Active) {
                items.add(new WaitListEntryViewModel(entry));
            } else if (entry.isUnlinked()) {
                items.add(new StandAloneOfferViewModel(entry, this));
            } else {
                items.add(new WaitListOfferViewModel(entry, this));
            }
        }

        itemsObservable.setItems(items);

        // Every passed entry is marked viewed, including those that produced no item because they
        // had no best offer.
        AppointmentService.markWaitListOffersAsViewed(waitListEntries);
    }

    /**
     * Returns the first entry, in sorted order, whose linked appointment has the same CSN as the
     * given appointment. A null or empty CSN on either side never matches, and null is returned
     * when nothing matches.
     */
    public WaitListEntry findWaitListEntry(Appointment appointment) {
        final String csn = appointment.getCsn();
        if (StringUtils.isNullOrEmpty(csn)) {
            return null;
        }

        return ListUtil.findFirst(waitList, new ListUtil.IConditionalPredicate<WaitListEntry>() {
            @Override
            public boolean test(WaitListEntry waitListEntry) {
                AutoWaitListAppointment appointment = waitListEntry.getLinkedAppointment();
                if (appointment == null) return false;

                String waitListEntryCsn = appointment.getCsn();
                if (StringUtils.isNullOrEmpty(waitListEntryCsn)) {
                    return false;
                }

                return waitListEntryCsn.equals(csn);
            }
        });
    }

    @Override
    public void onAcceptOffer(WaitListEntry waitListOffer) {
        if (listener == null) return;
        listener.onAcceptOfferRequested(waitListOffer);
    }

    @Override
    public void onDeclineOffer(WaitListEntry waitListOffer) {
        if (listener == null) return;
        listener.onDeclineOfferRequested(waitListOffer);
    }
}
