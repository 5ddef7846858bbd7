package epic.mychart.android.library.appointments.viewmodels;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages the logic and state for the appointments list activity
 */
public class AppointmentsViewModel extends ViewModel implements
        CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate,
        FutureSectionViewModel.FutureSectionListener,
        OffersSectionPresenter.OffersSectionListener,
        PastSectionPresenter.PastSectionListener,
        UpcomingSectionPresenter.UpcomingSectionListener,
        VisitGuideSectionPresenter.VisitGuideListener {

    /**
     * An event object that contains information about a wait list change result, such as the
     * updated {@link WaitListEntry wait list entry}.
     */
    public final PEEventInfoObservable<WaitListEntry> acceptOfferEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> declineOfferEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceResult> errorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<OfferResponseEvent> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<AppointmentOfferInfo> appointmentDetailsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> detailsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> visitNotesEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> onlineCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> directEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> requestEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> callEvent = new PEEventInfoObservable<>();
    public final PEEventObservable refreshEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> arrivalEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> organizationInfoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Boolean> loadingEvent = new PEEventInfoObservable<>();
    public final PEEventObservable bannerEvent = new PEEventObservable();
    public final PEEventObservable visitGuideEvent = new PEEventObservable();
    public final PEChangeObservable<Boolean> refreshingState = new PEChangeObservable<>(false);


    /**
     * The list of section view model managers that support the mobi appointments list.
     * Each section view model manager is essentially a section factory. It is responsible for
     * managing the data displayed in a section and the operations that can be triggered from within
     * a section in the appointments list.
     */
    public final List<SectionViewModel> sectionViewModels = new ArrayList<SectionViewModel>(){{

        // Builds one view model per section in enum order, so list position equals
        // AppointmentListSection.index(). getSectionViewModel, showSections and hideSections rely on
        // this.
        for (AppointmentListSection section : AppointmentListSection.orderedSections()) {
            Class<? extends SectionViewModel> viewModelClass = section.getViewModelClass();
            try {
                SectionViewModel sectionViewModel = viewModelClass.getConstructor().newInstance();
                this.add(sectionViewModel);

            } catch (Exception e) {
                // Any reflection failure becomes an Error, so a section class without a public
                // no-argument constructor fails when this view model is created.
                throw new Error("View model manager class does not implement the required constructor with no parameters");
            }
        }
    }};

    public final boolean schedulingEnabled = AppointmentService.isSchedulingAvailable();

    private boolean isRefreshingFlag = false;
    private boolean hasLoadedAll = false;

    public boolean isRefreshing() {
        return isRefreshingFlag;
    }

    /**
     * Marks refreshing and starts both loads at once: the grouped future sections and the first
     * page of past sections. The flag is never reset in this class.
     */
    public void startRefresh() {
        isRefreshingFlag = true;
        loadSectionsFromServices();
        loadSectionsForPage(true);
    }

    public void reloadSections() {
        loadSectionsFromServices();
    }

    public void refreshPastSections() {
        loadSectionsForPage(true);
    }

    /**
     * Both methods go through the offer response call.
     */
    public void acceptOffer(WaitListEntry entry) {
        respondToOffer(entry, true);
    }

    public void declineOffer(WaitListEntry entry) {
        respondToOffer(entry, false);
    }

    /**
     * List used to keep track of which organizations should be filtered out and previous orgs and appts should be removed.
     */
    private final List<IncrementalLoadingTracker> loadedTrackers = new ArrayList<>();

    /**
     * An indicator to show no org is present when calling getMorePastAppointments.
     */
    private final String noOrgSentinel = "-1";
    /**
     * The id of the last org we've loaded appointments for.
     */
    private String lastOrgId = noOrgSentinel;

    /**
     * Order here sets the order in which grouped sections get their loaded data. It does not set
     * display order, which comes from the enum.
     */
    private final List<AppointmentListSection> visibleSections = new ArrayList<AppointmentListSection>(){{
        this.add(AppointmentListSection.PVG);
        this.add(AppointmentListSection.OFFERS);
        this.add(AppointmentListSection.UPCOMING);
        this.add(AppointmentListSection.FUTURE);
        this.add(AppointmentListSection.INPROGRESS);
    }};

    private final List<AppointmentListSection> pastSections = new ArrayList<AppointmentListSection>() {{
        this.add(AppointmentListSection.PAST);
    }};

    public AppointmentsViewModel() {
        for (SectionViewModel sectionViewModel : sectionViewModels) {
            sectionViewModel.setDelegate(this);
        }
    }

    /**
     * Loads all future appointment sections (Pending Visit Guide, Offers, In Progress, Upcoming, Future)
     * from the network.
     */
    private void loadSectionsFromServices() {
        // Future sections load only when future appointments are enabled. Otherwise they are never
        // cleared or filled.
        if (!AppointmentService.isFutureAppointmentsEnabled()) return;

        // Put every future section into its loading state.
        showSections(visibleSections);

        // Get the future appointments.
        AppointmentService.getFutureAppointments(new AppointmentService.FutureAppointmentsCallback() {
            @Override
            public void onSuccess(AppointmentListResponse response, List<OrganizationInfo> organizations) {
                // Buckets are built once and the same list objects are passed to every grouped
                // section, so a section that changes them affects the others.
                AppointmentBuckets buckets = new AppointmentBuckets(response.getAppointments());
                List<Appointment> future = buckets.getFutureAppointments();
                List<Appointment> upcoming = buckets.getUpcomingAppointments();
                List<Appointment> inProgress = buckets.getInProgressAppointments();

                for (AppointmentListSection section: visibleSections) {
                    SectionViewModel viewModel = getSectionViewModel(section);

                    if (viewModel == null || !viewModel.isEnabled()) continue;
                    // Sections that are not grouped are skipped, even when they appear in
                    // visibleSections.
                    if (!(viewModel instanceof SectionViewModel.GroupedSectionViewModel)) continue;
                    ((SectionViewModel.GroupedSectionViewModel)viewModel).onGroupedAppointmentsLoaded(upcoming, future, response.getWaitListEntries(), organizations, inProgress);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                hideSections(visibleSections);
            }
        });
    }

    /**
     * Loads past appointments sections (Recent Visits)
     */
    private void loadSectionsForPage(boolean isRefresh)
    {
        // If this is disabled, simply stop loading the spinner.
        if (!AppointmentService.isRecentVisitsEnabled()) {
            // With recent visits off, the spinner is still stopped and past sections are never
            // loaded.
            loadingEvent.fireEvent(false);
            return;
        }

        // Only set this to enabled when performing a refresh
        if (isRefresh) {
            showSections(pastSections);

            // Hide the initial loading spinner.
            loadingEvent.fireEvent(false);
        }
        // The H2G flag picks between per-org tracker loading and the org-id cursor used by the
        // legacy load.
        if(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED))
        {
            loadIncrementalSections(isRefresh);
        }
        else
        {
            loadLegacySections(isRefresh);
        }
    }

    /**
     * Loads the past appointments that can be incrementally loaded
     */
    private void loadIncrementalSections(final boolean isRefresh) {
        // On a refresh, start over from the beginning.
        if (isRefresh) {
            // Clearing the trackers makes the service start every org again from its first page.
            loadedTrackers.clear();
            hasLoadedAll = false;
        }

        AppointmentService.getPastAppointments(loadedTrackers, new AppointmentService.IncrementalAppointmentsCallback() {
            @Override
            public void onSuccess(List<Appointment> appointments, List<IncrementalLoadingTracker> trackers, List<OrganizationInfo> orgs, boolean success) {
                // The service's trackers replace the local list, so the next load continues from
                // where these left off.
                loadedTrackers.clear();
                loadedTrackers.addAll(trackers);
                boolean pageComplete = allTrackersLoaded(loadedTrackers);

                // Filter out the organizations whose trackers have finished loading.
                List<OrganizationInfo> newOrgs = filterNewOrganizations(orgs, loadedTrackers);

                updatePastSections(appointments, newOrgs, isRefresh, pageComplete);

                // Allow load more events only if we've loaded first page
                if (!hasLoadedAll && success) {
                    hasLoadedAll = true;
                    loadingEvent.fireEvent(true);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                hideSections(pastSections);
            }
        });
    }

    /**
     * Loads the past appointments using the old server-side loading mechanism
     */
    private void loadLegacySections(boolean isRefresh) {
        // On a refresh, start over from the beginning.
        if (isRefresh)
            lastOrgId = noOrgSentinel;

        AppointmentService.getMorePastAppointments(lastOrgId, new AppointmentService.AppointmentPageCallback() {
            @Override
            public void onSuccess(List<Appointment> appointments, String lastOrgId) {
                // An empty returned org id means no further pages. The next load resends this id
                // to continue.
                AppointmentsViewModel.this.lastOrgId = lastOrgId;
                // Is there another page?
                boolean pageComplete = isEmptyOrgId(AppointmentsViewModel.this.lastOrgId);
                updatePastSections(appointments, null, isRefresh, pageComplete);
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                hideSections(pastSections);
            }
        });
    }

    /**
     * Responds to a wait list offer (accept/decline)
     * @param entry the wait list entry
     * @param accept true to accept, false to decline
     */
    private void respondToOffer(final WaitListEntry entry, final boolean accept) {
        AppointmentService.respondToOffer(entry, accept, new AppointmentService.OfferResponseCallback() {
            @Override
            public void onSuccess(RespondToOfferResponse response) {
                // Fire a successful response event, and refresh the list to get an updated view of the entries
                offerResponseEvent.fireEvent(new OfferResponseEvent(response, accept));
                // After a successful response, every future section is reloaded so the entries
                // reflect the accepted or declined offer.
                reloadSections();
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                // Fire an error event
                errorEvent.fireEvent(serviceResult);
            }
        });
    }

    /**
     * Updates the past appointments, given the response
     * @param appointments appointments to display
     * @param newOrgs orgs that are new
     * @param isRefresh is this a refresh
     * @param pageComplete whether all appointments have been loaded
     */
    private void updatePastSections(List<Appointment> appointments, List<OrganizationInfo> newOrgs, boolean isRefresh, boolean pageComplete) {
        // If given nothing, reset the array.
        if (newOrgs == null) {
            newOrgs = new ArrayList<>();
        }


        // Skip sections that have no view model.
        int lastIndex = sectionViewModels.size();

        for (AppointmentListSection section: pastSections) {
            if (section.index() >= lastIndex)
                continue;

            SectionViewModel viewModel = getSectionViewModel(section);
            if (viewModel == null || !viewModel.isEnabled()) continue;

            if (!(viewModel instanceof SectionViewModel.ListSectionViewModel)) continue;
            SectionViewModel.ListSectionViewModel listViewModel = (SectionViewModel.ListSectionViewModel)viewModel;
            // Refresh results replace the section. Other results go to onMoreAppointmentsLoaded,
            // which appends them.
            if (isRefresh) {
                listViewModel.onAppointmentsLoaded(appointments, pageComplete, newOrgs);
            } else {
                listViewModel.onMoreAppointmentsLoaded(appointments, pageComplete, newOrgs);
            }
        }
    }

    /**
     * Puts the given enabled sections of the appts list into their loading state.
     *
     * @param sections the appointment sections to show
     */
    private void showSections(List<AppointmentListSection> sections) {
        for (AppointmentListSection section : sections) {
            // Indexes the list directly, without a bounds check, unlike getSectionViewModel.
            SectionViewModel viewModel = sectionViewModels.get(section.index());
            if (!viewModel.isEnabled())
                continue;

            viewModel.refreshItems();
        }
    }

    /**
     * Puts the given enabled sections of the appts list into their error state.
     *
     * @param sections The appointment sections to hide.
     */
    private void hideSections(List<AppointmentListSection> sections) {
        for (AppointmentListSection section: sections) {
            SectionViewModel viewModel = sectionViewModels.get(section.index());
            if (!viewModel.isEnabled())
                continue;

            viewModel.refreshItemsOnError();
        }
    }

    /**
     * Returns the organizations not yet loaded by any addApptTrackers yet.
     *
     * @param organizations The organizations currently loaded.
     * @param addApptTrackers The ApptTrackers being loaded.
     * @return The organizations not yet loaded by addApptTrackers.
     */
    private List<OrganizationInfo> filterNewOrganizations(List<OrganizationInfo> organizations, List<IncrementalLoadingTracker> addApptTrackers) {
        List<OrganizationInfo> filteredOrganizations = new ArrayList<>();
        // Null or empty input gives a new empty list. With no trackers, the same input list is
        // returned rather than a copy.
        if (organizations == null || organizations.size() == 0) {
            return filteredOrganizations;
        }

        if (addApptTrackers.size() == 0) {
            return organizations;
        }

        // Store all filtered org ids.
        List<String> filterOrgIds = new ArrayList<>();
        // Orgs whose tracker is done are excluded. Example: trackers A(done) and B(open) with orgs
        // A, B, C return B and C.
        for (IncrementalLoadingTracker apptTracker : addApptTrackers) {
            if (apptTracker.isDone()) {
                filterOrgIds.add(apptTracker.getOrganization().getOrganizationId());
            }
        }

        //Verify that all orgs fit the filter.
        for (OrganizationInfo org: organizations) {
            if (!filterOrgIds.contains(org.getOrganizationId())) {
                filteredOrganizations.add(org);
            }
        }

        // Return the filtered orgs.
        return filteredOrganizations;
    }

    /**
     * Returns whether or not all organizations have been loaded.
     * @param apptTrackers The appointment trackers.
     * @return Whether or not all organizations have been loaded.
     */
    private boolean allTrackersLoaded(List<IncrementalLoadingTracker> apptTrackers) {
        // An empty tracker list counts as fully loaded.
        boolean isLoaded = true;
        for (IncrementalLoadingTracker boundedApptTracker : apptTrackers) {
            if (!boundedApptTracker.isDone()) {
                isLoaded = false;
                break;
            }
        }
        return isLoaded;
    }

    /**
     * Whether no org id was returned.
     * @param orgId the org id from the server
     * @return true if the org id is empty; otherwise false.
     */
    private boolean isEmptyOrgId(String orgId) {
        return StringUtils.isNullOrEmpty(orgId);
    }

    /**
     * Gets the section view model based on the provided appointment section.
     *
     * @param section The desired appointment section.
     * @return SectionViewModel that represents the given section if the sections view model exists; otherwise null.
     */
    private SectionViewModel getSectionViewModel(AppointmentListSection section) {
        // Returns null for a section beyond the created view models, instead of throwing.
        if (section.index() >= sectionViewModels.size())
            return null;

        return sectionViewModels.get(section.index());
    }

    /**
     * Opens the details of an individual appointment, with its wait list entry if it has one.
     *
     * @param appointment the appointment to open
     */
    private void openAppointmentDetails(Appointment appointment) {
        // Find the wait list entry if it exists.
        WaitListEntry waitListEntry = null;

        SectionViewModel offerSection = getSectionViewModel(AppointmentListSection.OFFERS);

        // The wait list entry stays null when the offers section is missing or of another type.
        // The event is fired anyway.
        if (offerSection instanceof OffersSectionPresenter) {
            waitListEntry = ((OffersSectionPresenter) offerSection).findWaitListEntry(appointment);
        }

        appointmentDetailsEvent.fireEvent(new AppointmentOfferInfo(appointment, waitListEntry));
    }

    @Override
    public void onFutureAppointmentSelected(Appointment appointment) {
        openAppointmentDetails(appointment);
    }

    @Override
    public void onFutureOrganizationInfoRequested(Appointment appointment) {
        organizationInfoEvent.fireEvent(appointment);
    }

    @Override
    public void onAcceptOfferRequested(WaitListEntry waitListEntry) {
        acceptOfferEvent.fireEvent(waitListEntry);
    }

    @Override
    public void onDeclineOfferRequested(WaitListEntry waitListEntry) {
        declineOfferEvent.fireEvent(waitListEntry);
    }

    @Override
    public void onAppointmentActionRequested(Appointment appointment, AppointmentService.ContactMethod contactMethod) {
        switch (contactMethod) {
            case DIRECT:
                directEvent.fireEvent(appointment);
                break;

            case REQUEST:
                requestEvent.fireEvent(appointment);
                break;

            case CALL:
                // A call request is dropped silently when the appointment has no display location.
                if (appointment.hasContactPhone()) {
                    callEvent.fireEvent(appointment);
                }
                break;
        }
    }

    @Override
    public void onCheckInRequested(Appointment appointment) {
        // If this is a grouped appointment, check in its first child appointment which qualifies.
        if (appointment.hasComponentAppointments())  {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (AppointmentDisplayUtil.isCheckInEnabled(component) && (component.getECheckInStatus() != Appointment.ECheckInStatus.Completed)) {
                    onlineCheckInEvent.fireEvent(component);
                    return;
                }
            }
        }
        else {
            onlineCheckInEvent.fireEvent(appointment);
        }
    }

    @Override
    public void onLoadMore() {
        loadSectionsForPage(false);
    }

    @Override
    public void onAppointmentDetailsRequested(Appointment appointment) {
        openAppointmentDetails(appointment);

    }

    @Override
    public void onOrganizationInfoRequested(Appointment appointment) {
        organizationInfoEvent.fireEvent(appointment);

    }

    @Override
    public void onSelfArrivalRequested(Appointment appointment) {
        arrivalEvent.fireEvent(appointment);

    }

    @Override
    public void onVisitGuideRequested() {
        visitGuideEvent.fireEvent();
    }

    @Override
    public void onPastAppointmentSelected(Appointment appointment) {
        detailsEvent.fireEvent(appointment);
    }

    @Override
    public void onVisitNotesRequested(Appointment appointment) {
        visitNotesEvent.fireEvent(appointment);
    }

    @Override
    public void onActionStarted() {
        refreshEvent.fireEvent();
    }

    @Override
    public void onRefreshBannerTapped() {
        bannerEvent.fireEvent();
    }

    @Override
    public void onPastOrganizationInfoRequested(Appointment appointment) {
        organizationInfoEvent.fireEvent(appointment);
    }

    /**
     * Categorizes appointments into future appointments, past appointments, and offer appointments.
     */
    private class AppointmentBuckets {

        /**
         * The list of future appointments
         */
        private List<Appointment> futureAppointments = new ArrayList<>();

        /**
         * The list of upcoming appointments
         */
        private List<Appointment> upcomingAppointments = new ArrayList<>();

        /**
         * The list of in-progress appointments
         */
        private List<Appointment> inProgressAppointments = new ArrayList<>();

        /**
         * Sorts the given appointments into the buckets.
         */
        AppointmentBuckets(List<Appointment> appointments) {
            if (appointments == null || appointments.size() == 0) {
                return;
            }

            // Appointments after the default range end count as future, while those on or before
            // it count as upcoming. In-progress ones are sorted out first, whatever their date.
            Date futureRangeDate = AppointmentService.getDefaultRangeEnd();

            for (int aptIndex = 0; aptIndex<appointments.size(); aptIndex++) {
                Appointment appointment = appointments.get(aptIndex);
                // The date is assumed to be non-null for any appointment that is not in progress.
                Date appointmentdate = appointment.getDateTime();

                if (isInProgress(appointment)) {
                    this.inProgressAppointments.add(appointment);
                } else if (appointmentdate.after(futureRangeDate)) {
                    this.futureAppointments.add(appointment);
                } else {
                    this.upcomingAppointments.add(appointment);
                }
            }
        }

        /**
         * See if the appointment is in progress.
         * @param currentAppointment - the appointment
         */
        Boolean isInProgress(Appointment currentAppointment) {
            // E-visits and on-demand appointments count as in progress.
            if (currentAppointment.isEVisit()) {
                return true;
            }
            if (currentAppointment.isOnDemand()) {
                return true;
            }
            return false;
        }

        /**
         * Get future appointments
         */
        List<Appointment> getFutureAppointments() {
            return this.futureAppointments;
        }

        /**
         * Get upcoming appointments
         */
        List<Appointment> getUpcomingAppointments() {
            return this.upcomingAppointments;
        }

        /**
         * Get in-progress appointments
         */
        List<Appointment> getInProgressAppointments() {
            return this.inProgressAppointments;
        }
    }

    /**
     * Holds the response to a wait list offer and whether it was accepted.
     */
    public static class OfferResponseEvent {
        public RespondToOfferResponse response;
        public boolean accepted;

        OfferResponseEvent(RespondToOfferResponse response, boolean accepted) {
            this.response = response;
            this.accepted = accepted;
        }
    }

    /**
     * Holds an appointment together with its wait list entry, if any.
     */
    public static class AppointmentOfferInfo {
        /**
         * The appointment
         */
        public Appointment appointment;

        /**
         * The wait list entry, or null if none was found
         */
        public WaitListEntry waitListEntry;

        AppointmentOfferInfo(Appointment appointment, WaitListEntry waitListEntry) {
            this.appointment = appointment;
            this.waitListEntry = waitListEntry;
        }
    }
}
