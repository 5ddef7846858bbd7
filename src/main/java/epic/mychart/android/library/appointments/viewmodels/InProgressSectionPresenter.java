/*
 * Builds the in-progress section of the appointments list. When grouped appointment data arrives,
 * it replaces the organization picker and turns each in-progress appointment into an
 * AppointmentDetailsPresenter item that reports back to this presenter. Actions from those items
 * go to a delegate of type UpcomingSectionPresenter.UpcomingSectionListener, the same listener
 * type the upcoming section uses. With no such delegate set, every action is dropped. Visibility
 * depends on the session flag "APPTREVIEW".
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

public class InProgressSectionPresenter extends SectionViewModel.GroupedSectionViewModel implements AppointmentDetailsPresenter.DetailsListener {
    private final int sectionTitleId = R.string.wp_appointments_list_in_progress_section_title;

    private UpcomingSectionPresenter.UpcomingSectionListener delegate;

    public InProgressSectionPresenter() {
        // Until data loads, the picker holds only the section title, so the header can render
        // before any organizations are known.
        organizationPickerObservable.setValue(
            new OrganizationPicker(
                new TextProvider.ResourceText(sectionTitleId)
            )
        );
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate of any other type is ignored and the current delegate stays in place, so
        // passing a non-matching delegate does not clear an earlier one.
        if (delegate instanceof UpcomingSectionPresenter.UpcomingSectionListener) {
            this.delegate = (UpcomingSectionPresenter.UpcomingSectionListener)delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        return Session.hasCurrentFlag("APPTREVIEW");
    }

    @Override
    public void onGroupedAppointmentsLoaded(
            List<Appointment> appointments,
            List<Appointment> futureAppointments,
            List<WaitListEntry> waitListEntries,
            List<OrganizationInfo> organizationInfoList,
            List<Appointment> inProgressAppointments
    ) {
        TextProvider sectionTitleText = new TextProvider.ResourceText(sectionTitleId);
        TextProvider title = new TextProvider.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        OrganizationPicker picker = new OrganizationPicker(sectionTitleText, organizationInfoList, title);
        organizationPickerObservable.setValue(picker);

        // Only inProgressAppointments is read here; the other lists are ignored. An empty list
        // clears the items rather than showing a placeholder, while the picker set above still
        // updates.
        if (inProgressAppointments.size() == 0) {
            itemsObservable.clear();
            return;
        }

        List<SectionItem> newItems = new ArrayList<>();
        for (Appointment appointment: inProgressAppointments) {
            // Passing this as the listener routes each item's actions through the callbacks below.
            newItems.add(new AppointmentDetailsPresenter(appointment, this));
        }

        itemsObservable.setItems(newItems);
    }

    @Override
    public void onServiceSelected(Appointment appointment, AppointmentService.ContactMethod serviceMethodName) {
        if (delegate == null) return;
        delegate.onAppointmentActionRequested(appointment, serviceMethodName);
    }

    @Override
    public void onCheckInRequested(Appointment appointment) {
        if (delegate == null) return;
        delegate.onCheckInRequested(appointment);
    }

    @Override
    public void onDetailsRequested(Appointment appointment) {
        if (delegate == null) return;
        delegate.onAppointmentDetailsRequested(appointment);
    }

    @Override
    public void onOrganizationInfoRequested(Appointment appointment) {
        if (delegate == null) return;
        delegate.onOrganizationInfoRequested(appointment);
    }

    @Override
    public void onSelfArrivalRequested(Appointment appointment) {
        if (delegate == null) return;
        delegate.onSelfArrivalRequested(appointment);
    }
}
