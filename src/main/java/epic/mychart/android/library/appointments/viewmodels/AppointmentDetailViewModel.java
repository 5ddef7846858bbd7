/*
 * Backs the detail screen for one appointment. It fetches the appointment through
 * AppointmentService, builds per-section view models through the nested SectionManager, and turns
 * the callbacks those sections report into event observables for the view to handle. A caller
 * stores the id and options with setArguments and then calls refresh. loadAppointmentDetails
 * clears all state and shows loading. On success it merges the caller's organization, lays out the
 * sections, sets the banner and the video button, and may prompt for check-in. The loaded
 * appointment, the section list and checkInPromptShown are shared by the load path, the wait-list
 * offer path and the listener callbacks.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.custominterfaces.Dismissible;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

public class AppointmentDetailViewModel extends ViewModel implements FutureAppointmentViewModel.FutureAppointmentListener, FutureAppointmentActionsViewModel.FutureAppointmentActionsListener, WaitListOfferViewModel.WaitListOfferListener, ProviderDepartmentViewModel.DirectionsListener, TimeAndWaitListViewModel.TimeAndWaitListCallback, CheckInStatus.ActionsListener, CompositeAppointmentsViewModel.CompositeAppointmentsListener {
    /**
     * Read by refresh only while no appointment is loaded. After a successful load, refresh uses
     * the loaded appointment's CSN instead.
     */
    private String appointmentId;
    /**
     * Reaches the service only through refresh before the first successful load. Every later
     * reload from a loaded appointment passes false.
     */
    private boolean forceRefresh = false;
    /**
     * Fallback organization from setArguments. getOrganization prefers the loaded appointment's
     * own organization whenever one is loaded.
     */
    private OrganizationInfo organization;
    /**
     * When true, a failed load fires the data-less loadFailedEvent. When false, it fires
     * errorEvent with the ServiceResult.
     */
    private boolean suppressErrorEvent = false;
    /**
     * Set after checkInEvent fires and cleared by resetState. Because every load starts with
     * resetState, the flag only blocks a repeat prompt within one load.
     */
    private boolean checkInPromptShown = false;
    /**
     * Null before the first successful load and throughout any load, because resetState clears it
     * first. It also stays null after a failed or empty result, so the handlers below check for
     * null before using it.
     */
    private Appointment appointment;
    /**
     * Attached to the appointment only on a refresh that runs before anything has loaded. Later
     * refreshes carry the appointment's own entry instead.
     */
    private WaitListEntry waitListEntry;
    /**
     * Holds one entry per section of the current layout. The constructor sets its owner to this
     * view model, so each section view model it creates reports back here.
     */
    public final SectionManager sections;
    public final VisitStateManager visitStateManager;
    /**
     * A null value means no banner is shown.
     */
    public final PEChangeObservable<TextProvider> bannerMessage;
    /**
     * Set to true when a details request starts and back to false in both callbacks and in
     * resetState.
     */
    public final PEChangeObservable<Boolean> loadingState;
    /**
     * The observables from here on are one-shot signals for the view. Several are shared: for
     * example, onlineCheckInEvent fires from onCheckInRequested, onCompositeTapped and
     * onDetailsClicked.
     */
    public final PEEventObservable videoVisitEvent = new PEEventObservable();
    public final PEEventObservable loadFailedEvent = new PEEventObservable();
    public final PEEventInfoObservable<ServiceResult> errorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<OrganizationInfo> detailsUnavailableEvent = new PEEventInfoObservable<>();
    /**
     * Fired only by a successful load, when shouldPromptCheckIn passes and the appointment has a
     * non-empty CSN.
     */
    public final PEEventInfoObservable<Appointment> checkInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Dismissible> linksEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<FeatureInfo> customFeatureEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<LocationRequest> locationEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> calendarEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<String> phoneCallEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<DialogInfo> dialogEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceResult> errorInfoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<AppointmentsViewModel.OfferResponseEvent> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventObservable waitListConfirmEvent = new PEEventObservable();
    public final PEEventInfoObservable<ServiceResult> waitListAddErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceResult> waitListRemoveErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> acceptOfferEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> declineOfferEvent = new PEEventInfoObservable<>();
    public final PEEventObservable scheduleChoiceEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> directEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> requestEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> callEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> noneActionEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServiceResult> errorAlertEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<AppointmentActionInfo> paymentActionEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> copayEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> onlineCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> postCheckInEvent = new PEEventInfoObservable<>();
    public final PEEventObservable accountSettingsEvent;
    public final PEEventInfoObservable<OrganizationRequest> questionnaireEvent;
    public final PEEventInfoObservable<Appointment> questionnairePopupEvent;
    public final PEEventObservable visitGuideEvent;
    public final PEEventInfoObservable<Appointment> eCheckInPopupEvent;
    /**
     * Fired on every successful, non-empty load. It carries the appointment when it has component
     * appointments and null otherwise.
     */
    public final PEEventInfoObservable<Appointment> checkInCompleteEvent;
    public final PEEventInfoObservable<Appointment> messagesEvent;

    /**
     * Returns null before the first load, while a load is in flight, and after a failed or empty
     * load.
     */
    public Appointment getAppointment() {
        return this.appointment;
    }

    /**
     * The owner link is set before any section can be built, because updateLayout and
     * refreshSections pass that owner to setListener on each new section view model.
     */
    public AppointmentDetailViewModel() {
        this.sections = new SectionManager();
        this.sections.owner = this;
        this.visitStateManager = new VisitStateManager();
        this.bannerMessage = new PEChangeObservable<>(null);
        this.loadingState = new PEChangeObservable<>(false);
        this.accountSettingsEvent = new PEEventObservable();
        this.questionnaireEvent = new PEEventInfoObservable<>();
        this.questionnairePopupEvent = new PEEventInfoObservable<>();
        this.visitGuideEvent = new PEEventObservable();
        this.eCheckInPopupEvent = new PEEventInfoObservable<>();
        this.checkInCompleteEvent = new PEEventInfoObservable<>();
        this.messagesEvent = new PEEventInfoObservable<>();
    }

    /**
     * Reads its arguments before loadAppointmentDetails clears the appointment. If a reload fails,
     * the appointment stays null, so the next refresh falls back to the setArguments values. Links
     * are requested on every call, even when no id is set and nothing loads.
     */
    public void refresh(Context context) {
        if (this.appointment == null) {
            this.loadAppointmentDetails(context, this.appointmentId, this.forceRefresh, this.waitListEntry, this.organization);
        } else {
            this.loadAppointmentDetails(context, this.appointment.getCsn(), false, this.appointment.getWaitListEntry(), this.appointment.getOrgInfo());
        }

        this.loadAppointmentLinks();
    }

    /**
     * Passes a null wait-list entry, so any entry on the previous appointment is dropped. The
     * organization argument is read before the reset, so it carries over the current appointment's
     * organization.
     */
    public void loadAppointment(Context context, String csn, boolean forceRefresh) {
        this.loadAppointmentDetails(context, csn, forceRefresh, null, this.getOrganization());
    }

    /**
     * Only stores values; nothing loads until refresh is called.
     */
    public void setArguments(String id, boolean forceRefresh, OrganizationInfo organization, WaitListEntry waitListEntry, boolean suppressError) {
        this.appointmentId = id;
        this.forceRefresh = forceRefresh;
        this.organization = organization;
        this.suppressErrorEvent = suppressError;
        this.waitListEntry = waitListEntry;
    }

    /**
     * Does nothing when the time and wait-list section is hidden (its entry has no view model) or
     * is backed by a different type.
     */
    public void removeFromWaitList() {
        AppointmentDetailItem section = this.sections.get(AppointmentSection.TIME_AND_WAIT_LIST);
        if (!(section instanceof TimeAndWaitListViewModel)) {
            return;
        }
        ((TimeAndWaitListViewModel) section).removeFromWaitList();
    }

    public void acceptWaitListOffer(Context context, WaitListEntry waitListEntry) {
        this.respondToWaitListOffer(context, waitListEntry, true);
    }

    public void declineWaitListOffer(Context context, WaitListEntry waitListEntry) {
        this.respondToWaitListOffer(context, waitListEntry, false);
    }

    /**
     * Ignored while no appointment is loaded. CANCEL is routed by the appointment's schedule
     * action rather than firing one fixed event; any other action is ignored.
     */
    public void onModifyAction(AppointmentService.ModifyAction action) {
        if (this.appointment != null) {
            switch(action) {
                case RESCHEDULE:
                    this.rescheduleEvent.fireEvent(this.appointment);
                    break;
                case CANCEL:
                    this.routeScheduleAction(this.appointment);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The banner text changes only when a video visit section is present, but the test button is
     * shown either way.
     */
    public void startVideoVisit() {
        AppointmentDetailItem section = this.sections.get(AppointmentSection.VIDEO_VISIT);
        if (section instanceof VideoVisitBannerPresenter) {
            ((VideoVisitBannerPresenter) section).setConferenceFullMessage();
        }

        this.visitStateManager.showTestButton();
    }

    /**
     * Returns before touching the button when no video visit section is present, so the start
     * button is restored only alongside the banner.
     */
    public void endVideoVisit() {
        AppointmentDetailItem section = this.sections.get(AppointmentSection.VIDEO_VISIT);
        if (!(section instanceof VideoVisitBannerPresenter)) {
            return;
        }
        ((VideoVisitBannerPresenter) section).setVideoVisitBanner();

        this.visitStateManager.showStartButton();
    }

    /**
     * A null or empty id returns at once without resetting, so the screen keeps its previous
     * state. Otherwise all state is cleared before the request, so the view shows an empty,
     * loading screen until a callback arrives.
     */
    private void loadAppointmentDetails(Context context, String appointmentId, boolean forceRefresh, WaitListEntry waitListEntry, OrganizationInfo organization) {
        if (!StringUtils.isNullOrEmpty(appointmentId)) {
            this.resetState();
            this.loadingState.setValue(true);
            AppointmentService.getAppointmentDetails(appointmentId, forceRefresh, organization, new AppointmentService.AppointmentCallback() {
                @Override
                public void onSuccess(Appointment appointment) {
                    AppointmentDetailViewModel.this.loadingState.setValue(false);
                    // A response counts as a real appointment if either its CSN or its date is
                    // non-empty. With both empty, detailsUnavailableEvent fires with the caller's
                    // organization and the state is cleared again.
                    if (!StringUtils.isNullOrEmpty(appointment.getCsn()) || !StringUtils.isNullOrEmpty(appointment.getAppointmentDate())) {
                        AppointmentDetailViewModel.this.appointment = appointment;
                        // Overwrites whatever the service returned with the caller's entry. That
                        // entry is null for loadAppointment and for offer-response reloads.
                        appointment.setWaitListEntry(waitListEntry);
                        // The caller's organization replaces the appointment's own. If the
                        // caller's has no name, it first copies the name from the appointment's
                        // organization. For example, a caller organization with an empty name and
                        // an appointment organization named N leaves the appointment holding the
                        // caller's object, now named N.
                        if (organization != null) {
                            if (StringUtils.isNullOrEmpty(organization.getOrganizationName()) && appointment.getOrgInfo() != null) {
                                organization.setOrganizationName(appointment.getOrgInfo().getOrganizationName());
                            }

                            appointment.setOrgInfo(organization);
                        }

                        // resetState cleared the stored layout at the start of this load, so
                        // updateLayout compares the new layout against null here.
                        AppointmentDetailViewModel.this.sections.updateLayout(AppointmentLayout.displayConfigurationForAppointment(appointment), new AppointmentWrapper(appointment));
                        // Runs after the appointment is stored because updateBanner reads the
                        // organization name through getOrganization, which now returns the merged
                        // organization.
                        AppointmentDetailViewModel.this.updateBanner(appointment);
                        AppointmentDetailViewModel.this.visitStateManager.updateVideoButton(context, appointment);
                        String appointmentCsn = appointment.getCsn();
                        // The check-in prompt and the on-demand video event are exclusive: if the
                        // prompt fires, an on-demand appointment does not also fire
                        // videoVisitEvent.
                        if (AppointmentDetailViewModel.this.shouldPromptCheckIn(appointment) && !StringUtils.isNullOrEmpty(appointmentCsn)) {
                            AppointmentDetailViewModel.this.checkInEvent.fireEvent(appointment);
                            AppointmentDetailViewModel.this.checkInPromptShown = true;
                        } else if (appointment.isOnDemand()) {
                            AppointmentDetailViewModel.this.videoVisitEvent.fireEvent();
                        }

                        if (appointment.hasComponentAppointments()) {
                            AppointmentDetailViewModel.this.checkInCompleteEvent.fireEvent(appointment);
                        } else {
                            AppointmentDetailViewModel.this.checkInCompleteEvent.fireEvent(null);
                        }
                    } else {
                        AppointmentDetailViewModel.this.detailsUnavailableEvent.fireEvent(organization);
                        AppointmentDetailViewModel.this.appointment = null;
                        AppointmentDetailViewModel.this.resetState();
                    }

                }

                @Override
                public void onFailure(ServiceResult error) {
                    // The reset at the start of the load has already emptied the sections, so a
                    // failure leaves a blank screen plus one error signal.
                    AppointmentDetailViewModel.this.loadingState.setValue(false);
                    AppointmentDetailViewModel.this.appointment = null;
                    if (AppointmentDetailViewModel.this.suppressErrorEvent) {
                        AppointmentDetailViewModel.this.loadFailedEvent.fireEvent();
                    } else {
                        AppointmentDetailViewModel.this.errorEvent.fireEvent(error);
                    }

                }
            });
        }
    }

    /**
     * A response that arrives is always announced through offerResponseEvent first. The
     * appointment is reloaded when an accept succeeded, or when the service reports Failure while
     * the offer is already Accepted. Otherwise the offer is removed unless the response is Failure
     * with the offer still Active. Example: a successful decline is neither scheduled nor an
     * error, but its status is not Failure, so the offer is cleared.
     */
    private void respondToWaitListOffer(final Context context, WaitListEntry entry, final boolean accepted) {
        AppointmentService.respondToOffer(entry, accepted, new AppointmentService.OfferResponseCallback() {
            @Override
            public void onSuccess(RespondToOfferResponse response) {
                AppointmentDetailViewModel.this.offerResponseEvent.fireEvent(new AppointmentsViewModel.OfferResponseEvent(response, accepted));
                boolean scheduled = accepted && response.getStatus() == RespondToOfferResponse.OfferResponseStatus.Success;
                boolean error = response.getStatus() == RespondToOfferResponse.OfferResponseStatus.Failure && response.getOfferStatus() == Offer.OfferStatus.Accepted;
                boolean refreshOffer;
                if (!scheduled && !error) {
                    refreshOffer = false;
                } else {
                    refreshOffer = true;
                }

                if (refreshOffer) {
                    Appointment appointment = response.getAppointment();
                    // If the response has no appointment, the id is null and
                    // loadAppointmentDetails returns without doing anything.
                    String newDetailsId = appointment != null ? appointment.getCsn() : null;
                    AppointmentDetailViewModel.this.loadAppointmentDetails(context, newDetailsId, false, null, AppointmentDetailViewModel.this.getOrganization());
                } else {
                    // The offer is kept only when the response is Failure and the offer is still
                    // Active, so the user can respond again.
                    boolean removeOffer = response.getStatus() != RespondToOfferResponse.OfferResponseStatus.Failure || response.getOfferStatus() != Offer.OfferStatus.Active;
                    if (removeOffer && AppointmentDetailViewModel.this.appointment != null) {
                        AppointmentDetailViewModel.this.appointment.setWaitListEntry((WaitListEntry) null);
                        // Only these two entries are re-evaluated, which keeps the rest of the
                        // screen and its view models untouched.
                        AppointmentDetailViewModel.this.sections.refreshSections(new ArrayList<AppointmentSection>() {
                            {
                                this.add(AppointmentSection.WAIT_LIST_OFFER);
                                this.add(AppointmentSection.TIME_AND_WAIT_LIST);
                            }
                        }, new AppointmentWrapper(AppointmentDetailViewModel.this.appointment));
                    }
                }

            }

            @Override
            public void onFailure(ServiceResult error) {
                // A transport-level failure changes no state and reports through errorInfoEvent,
                // not errorEvent.
                AppointmentDetailViewModel.this.errorInfoEvent.fireEvent(error);
            }
        });
    }

    /**
     * Fires only when the session has the links feature flag and does not already hold the loaded
     * marker. The Dismissible lets the receiver trigger a GET_READY refresh when it finishes.
     */
    private void loadAppointmentLinks() {
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.APPOINTMENT_FDI_LINKS)) {
            if (!Session.contains("keep_appointmentLinksLoaded")) {
                this.linksEvent.fireEvent(new Dismissible() {
                    @Override
                    public void dismiss() {
                        // Skipped while a load is in flight or after a failed load, when there are
                        // no sections or no appointment to rebind.
                        if (AppointmentDetailViewModel.this.sections.hasSections() && AppointmentDetailViewModel.this.appointment != null) {
                            AppointmentDetailViewModel.this.sections.refreshSections(new ArrayList<AppointmentSection>() {
                                {
                                    this.add(AppointmentSection.GET_READY);
                                }
                            }, new AppointmentWrapper(AppointmentDetailViewModel.this.appointment));
                        }

                    }
                });
            }
        }
    }

    /**
     * Also sets loadingState to false, so loadAppointmentDetails must set it to true after calling
     * this.
     */
    private void resetState() {
        this.appointment = null;
        this.sections.clear();
        this.visitStateManager.hideVideo();
        this.bannerMessage.setValue(null);
        this.checkInPromptShown = false;
        this.loadingState.setValue(false);
    }

    private void updateBanner(Appointment appointment) {
        String organizationName = this.getOrganization() == null ? null : this.getOrganization().getOrganizationName();
        TextProvider message;
        // No banner is shown if the session has H2G actions, if the organization is not
        // external, or if the organization has no name.
        if (Session.hasH2GActions() || !appointment.isExternalOrg() || StringUtils.isNullOrEmpty(organizationName)) {
            message = null;
        } else if (!TelemedicineUtil.isTelehealthEnabled()) {
            message = new TextProvider.ResourceText(R.string.wp_future_appointment_external_actions_unavailable_banner, organizationName);
        } else if (!appointment.isOnDemand()) {
            message = new TextProvider.ResourceText(R.string.wp_future_appointment_some_actions_available_external_banner, organizationName);
        } else {
            message = null;
        }

        this.bannerMessage.setValue(message);
    }

    /**
     * Prompts only for a telemedicine visit from a non-external organization where check-in has
     * not started and the join is blocked by incomplete eCheck-in. It prompts at most once per
     * load.
     */
    private boolean shouldPromptCheckIn(Appointment appointment) {
        if (this.checkInPromptShown) {
            return false;
        } else if (!appointment.isTelemedicine()) {
            return false;
        } else if (appointment.isCheckInStarted()) {
            return false;
        } else if (appointment.isExternalOrg()) {
            return false;
        } else {
            return appointment.getCannotJoinReason() == InitVideoResponse.CannotJoinReason.ECHECK_IN_INCOMPLETE;
        }
    }

    /**
     * Prefers the loaded appointment's organization, which after a merge is the caller's object.
     * It falls back to the setArguments value, including while a load has cleared the appointment.
     */
    private OrganizationInfo getOrganization() {
        return this.appointment != null ? this.appointment.getOrgInfo() : this.organization;
    }

    /**
     * A CALL action fires only when the appointment has a contact phone; otherwise nothing fires.
     * Values not listed are ignored.
     */
    private void routeScheduleAction(Appointment appointment) {
        switch(AppointmentService.getAppointmentAction(appointment)) {
            case DIRECT:
                this.directEvent.fireEvent(appointment);
                break;
            case REQUEST:
                this.requestEvent.fireEvent(appointment);
                break;
            case CALL:
                if (appointment.hasContactPhone()) {
                    this.callEvent.fireEvent(appointment);
                }
                break;
            case NONE:
                this.noneActionEvent.fireEvent(appointment);
                break;
            default:
                break;
        }

    }

    @Override
    public void onConfirmError(ServiceResult error, Appointment appointment) {
        this.errorAlertEvent.fireEvent(error);
    }

    @Override
    public void onAppointmentOption(Appointment appointment, CopaySelectionItemViewModel.PaymentMode action) {
        this.paymentActionEvent.fireEvent(new AppointmentActionInfo(appointment, action));
    }

    @Override
    public void onCompositeCopaySelectionRequested(Appointment appointment) {
        this.copayEvent.fireEvent(appointment);
    }

    @Override
    public void onCheckInRequested(Appointment appointment) {
        this.onlineCheckInEvent.fireEvent(appointment);
    }

    @Override
    public void onEVisitInProgress(Appointment appointment) {
        this.messagesEvent.fireEvent(appointment);
    }

    /**
     * Composite appointments that need a selection go to the telemedicine event. Otherwise the
     * first component with check-in enabled and not Completed is sent to onlineCheckInEvent. If there is
     * no such component, nothing fires.
     */
    @Override
    public void onCompositeTapped(Appointment appointment) {
        if (CompositeAppointmentViewModel.needsSelection(appointment)) {
            // Fires eCheckInPopupEvent with the composite itself, before any per-component check.
            this.eCheckInPopupEvent.fireEvent(appointment);
        } else if (AppointmentDisplayUtil.anyChildCheckInPending(appointment)) {
            for (Appointment item : appointment.getComponentAppointments()) {
                if (AppointmentDisplayUtil.isCheckInEnabled(item) && item.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                    this.onlineCheckInEvent.fireEvent(item);
                    return;
                }
            }
        } else {
            // No child is pending, so the composite is treated like a finished check-in and gets
            // the same event as onCheckInComplete.
            this.postCheckInEvent.fireEvent(appointment);
        }

    }

    @Override
    public void onCheckInComplete(Appointment appointment) {
        this.postCheckInEvent.fireEvent(appointment);
    }

    @Override
    public void onFeatureSelected(CustomFeature feature, List<ContextItem> contextItems) {
        this.customFeatureEvent.fireEvent(new FeatureInfo(feature, contextItems));
    }

    @Override
    public void onHelloPatientAction() {
        this.accountSettingsEvent.fireEvent();
    }

    @Override
    public void onQuestionnaireSelected(String csn, OrganizationInfo organizationInfo) {
        this.questionnaireEvent.fireEvent(new OrganizationRequest(csn, organizationInfo));
    }

    @Override
    public void onAppointmentSelected(Appointment appointment) {
        this.questionnairePopupEvent.fireEvent(appointment);
    }

    @Override
    public void onVisitGuideSelected() {
        this.visitGuideEvent.fireEvent();
    }

    @Override
    public void onDirections(String destination, LatLng coordinates) {
        this.locationEvent.fireEvent(new LocationRequest(destination, coordinates));
    }

    @Override
    public void onAcceptOffer(WaitListEntry entry) {
        this.acceptOfferEvent.fireEvent(entry);
    }

    @Override
    public void onDeclineOffer(WaitListEntry entry) {
        this.declineOfferEvent.fireEvent(entry);
    }

    @Override
    public void onCall(String phoneNumber) {
        this.phoneCallEvent.fireEvent(phoneNumber);
    }

    /**
     * The appointment is not passed on, because scheduleChoiceEvent carries no data; the view can
     * read it through getAppointment.
     */
    @Override
    public void onCancelRescheduleRequested(Appointment appointment) {
        this.scheduleChoiceEvent.fireEvent();
    }

    @Override
    public void onRescheduleRequested(Appointment appointment) {
        this.rescheduleEvent.fireEvent(appointment);
    }

    @Override
    public void onDirectCancelRequested(Appointment appointment) {
        this.directEvent.fireEvent(appointment);
    }

    @Override
    public void onRequestRequested(Appointment appointment) {
        this.requestEvent.fireEvent(appointment);
    }

    @Override
    public void onCallRequested(Appointment appointment) {
        this.callEvent.fireEvent(appointment);
    }

    @Override
    public void onNoneActionRequested(Appointment appointment) {
        this.noneActionEvent.fireEvent(appointment);
    }

    @Override
    public void onWaitListRemovalConfirmRequested() {
        this.waitListConfirmEvent.fireEvent();
    }

    @Override
    public void onWaitListAddErrorRequested(ServiceResult error) {
        this.waitListAddErrorEvent.fireEvent(error);
    }

    @Override
    public void onWaitListRemoveErrorRequested(ServiceResult error) {
        this.waitListRemoveErrorEvent.fireEvent(error);
    }

    @Override
    public void onLinkSelected(String message, String title) {
        // The listener supplies message before title, while DialogInfo takes title first; the
        // arguments are reordered to match.
        this.dialogEvent.fireEvent(new DialogInfo(title, message));
    }

    @Override
    public void onAddToCalendar(Appointment appointment) {
        this.calendarEvent.fireEvent(appointment);
    }

    @Override
    public void onCheckInClicked(Appointment appointment) {
        this.arrivalEvent.fireEvent(appointment);
    }

    @Override
    public void onDetailsClicked(Appointment appointment) {
        this.onlineCheckInEvent.fireEvent(appointment);
    }

    /**
     * Keeps one entry per section of the current layout, in layout order. A hidden section is an
     * entry with a null view model, so indexes stay stable and refreshSections can swap entries in
     * place.
     */
    public static class SectionManager {
        private AppointmentDetailViewModel owner;
        /**
         * The layout last applied; clear resets it to null.
         */
        private AppointmentLayout layout;
        public final PEListObservable<SectionEntry> items = new PEListObservable<>(new ArrayList<>());

        /**
         * The same layout object re-evaluates all of its sections in place; a different layout
         * rebuilds the list. Example: with sections A, B and C where only B fails its display
         * check, the rebuild yields [A with a model, B with null, C with a model].
         */
        private void updateLayout(AppointmentLayout newLayout, AppointmentWrapper appointment) {
            if (this.layout == newLayout) {
                this.refreshSections(newLayout.getOrderedFutureAppointmentDetailSections(), appointment);
            } else {
                this.layout = newLayout;
                List<SectionEntry> newItems = new ArrayList<>();

                for (AppointmentSection section : newLayout.getOrderedFutureAppointmentDetailSections()) {
                    if (section.shouldDisplaySection(appointment)) {
                        AppointmentDetailItem viewModel;
                        try {
                            // Needs an accessible constructor with no parameters. Any reflective
                            // failure is rethrown as an Error rather than a checked exception.
                            viewModel = (AppointmentDetailItem) section.getSectionViewModelClass().newInstance();
                        } catch (Exception exception) {
                            throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                        }
                        // The listener is set before bind, so any callback raised during bind
                        // reaches the owner.
                        viewModel.setListener(this.owner);
                        viewModel.bind(appointment);
                        newItems.add(new SectionEntry(section, viewModel));
                    } else {
                        newItems.add(new SectionEntry(section, null));
                    }
                }

                // The whole list is replaced in one call.
                this.items.setItems(newItems);
            }

        }

        /**
         * Only entries whose section is in the list are touched. A section that becomes visible
         * gets a new view model; one that stays visible keeps its instance and is rebound; one
         * that becomes hidden is replaced by an empty entry, dropping its model. Sections in the
         * list that have no entry are ignored.
         */
        private void refreshSections(List<AppointmentSection> sections, AppointmentWrapper appointment) {
            for(int i = 0; i < this.items.size(); ++i) {
                SectionEntry entry = this.items.getItem(i);
                if (entry != null) {
                    AppointmentSection sectionType = entry.section;
                    AppointmentDetailItem viewModel = entry.viewModel;
                    if (sections.contains(sectionType)) {
                        if (sectionType.shouldDisplaySection(appointment)) {
                            if (viewModel == null) {
                                try {
                                    viewModel = (AppointmentDetailItem) sectionType.getSectionViewModelClass().newInstance();
                                } catch (Exception exception) {
                                    throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                                }
                                viewModel.setListener(this.owner);
                                viewModel.bind(appointment);
                                this.items.setItem(i, new SectionEntry(sectionType, viewModel));
                            } else {
                                viewModel.bind(appointment);
                            }
                        } else {
                            this.items.setItem(i, new SectionEntry(sectionType, null));
                        }
                    }
                }
            }

        }

        private void clear() {
            this.layout = null;
            this.items.clear();
        }

        // Returns the view model of the first populated entry for the given section
        private AppointmentDetailItem get(AppointmentSection section) {
            for (SectionEntry entry : this.items) {
                if (entry.section == section && entry.viewModel != null) {
                    return entry.viewModel;
                }
            }

            return null;
        }

        /**
         * False before the first layout and after clear.
         */
        private boolean hasSections() {
            return this.layout != null && this.items.size() > 0;
        }

        /**
         * The constructor is private, so only SectionManager creates entries. A null viewModel
         * marks a section that is hidden for the current appointment.
         */
        public static class SectionEntry {
            public final AppointmentSection section;
            public final AppointmentDetailItem viewModel;

            private SectionEntry(AppointmentSection section, AppointmentDetailItem viewModel) {
                this.section = section;
                this.viewModel = viewModel;
            }
        }
    }

    /**
     * Payload of questionnaireEvent.
     */
    public static class OrganizationRequest {
        public final String csn;
        public final OrganizationInfo organization;

        OrganizationRequest(String csn, OrganizationInfo organization) {
            this.csn = csn;
            this.organization = organization;
        }
    }

    /**
     * Payload of dialogEvent.
     */
    public static class DialogInfo {
        public final String title;
        public final String message;

        DialogInfo(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Payload of locationEvent; the address comes from the destination string.
     */
    public static class LocationRequest {
        public final String address;
        public final LatLng location;

        LocationRequest(String address, LatLng location) {
            this.address = address;
            this.location = location;
        }
    }

    /**
     * Payload of paymentActionEvent.
     */
    public static class AppointmentActionInfo {
        public final Appointment appointment;
        public final CopaySelectionItemViewModel.PaymentMode action;

        AppointmentActionInfo(Appointment appointment, CopaySelectionItemViewModel.PaymentMode action) {
            this.appointment = appointment;
            this.action = action;
        }
    }

    /**
     * Payload of customFeatureEvent. The features field holds the context items, not further
     * features.
     */
    public static class FeatureInfo {
        public final CustomFeature feature;
        public final List<ContextItem> features;

        FeatureInfo(CustomFeature feature, List<ContextItem> features) {
            this.feature = feature;
            this.features = features;
        }
    }
}
