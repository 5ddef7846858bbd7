/*
 * Shows at most one visit-guide row. After each grouped load it checks upcoming and future
 * appointments, and sets a single VisitGuideItemPresenter item when any qualifies; otherwise it
 * clears the items. Tapping that row calls back into this presenter, which forwards to a
 * VisitGuideListener delegate if one is set. Enabling needs both the visit guide patient feature
 * and the "PATIENTVISITGUIDE" session flag. Unlike the other sections, no organization picker is
 * set here.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

public class VisitGuideSectionPresenter extends SectionViewModel.GroupedSectionViewModel implements
        VisitGuideItemPresenter.VisitGuideItemListener {
    public interface VisitGuideListener {
        void onVisitGuideRequested();
    }

    private VisitGuideListener listener;

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate of another type is ignored and any earlier listener is kept.
        if (delegate instanceof VisitGuideListener) {
            listener = (VisitGuideListener)delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        return  Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.VISIT_GUIDE) &&
                Session.hasCurrentFlag("PATIENTVISITGUIDE");
    }

    @Override
    public void onGroupedAppointmentsLoaded(List<Appointment> appointments,
                                            List<Appointment> futureAppointments,
                                            List<WaitListEntry> waitListEntries,
                                            List<OrganizationInfo> organizationInfoList,
                                            List<Appointment> inProgressAppointments) {
        // Consider both upcoming and future appointments
        List<Appointment> allAppointments = new ArrayList<>();
        // Future and upcoming appointments are combined because either kind can make the row appear.
        allAppointments.addAll(futureAppointments);
        allAppointments.addAll(appointments);
        // The result does not depend on order: one qualifying appointment anywhere in the combined
        // list is enough.
        if (hasVisitGuideAppointment(allAppointments)) {
            ArrayList<SectionItem> items = new ArrayList<>();
            items.add(new VisitGuideItemPresenter(this));
            itemsObservable.setItems(items);
        } else {
            itemsObservable.clear();
        }
    }

    private boolean hasVisitGuideAppointment(List<Appointment> appointments) {
        // Returns at the first qualifying appointment, so the rest of the list is not examined.
        for (Appointment appointment: appointments) {
            // An appointment qualifies only if it has a visit guide, is not from an external
            // organization, and is not an upcoming ED visit.
            if (appointment.hasPvg() && !appointment.isExternalOrg() && !appointment.isUpcomingED()) return true;
        }
        return false;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public void onVisitGuideRequestedFromItem() {
        // Without a listener the tap is dropped.
        if (listener == null) return;
        listener.onVisitGuideRequested();
    }
}
