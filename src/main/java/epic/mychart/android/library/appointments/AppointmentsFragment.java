/*
 * Shows the patient's appointments as a sticky-section list and turns the view model's events into
 * screens, dialogs and alert-cache refreshes. onCreate gets the view model and may open a visit
 * named by a CSN extra. onCreateView inflates the layout, creates the adapter in setupList, binds
 * the view model (which needs that adapter), starts a refresh if none is running and registers the
 * local broadcast receiver; onDestroy unregisters it. Three flags link the callbacks:
 * refreshPending links a refresh broadcast to the web-scheduling result, alertPending links
 * refreshEvent to onDestroy, and showCommunityBanner links loadingEvent to the banner-update
 * broadcast. Activity results come back through onPostLoginActivityResult under request codes 2
 * and 4.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.sticky.StickySectionAdapter;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.AccessType;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.dialogs.AppointmentDialogs;
import epic.mychart.android.library.appointments.viewmodels.AppointmentsViewModel;
import epic.mychart.android.library.appointments.viewmodels.PastSectionPresenter;
import epic.mychart.android.library.appointments.viewmodels.SectionViewModel;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.community.CommunityAccountManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment for the appointments list
 */

public final class AppointmentsFragment extends MyChartFragment implements GuideLoadingDialog.GuideLoadingListener {

    /**
     * Access flags checked against the patient index by isAllowedType; the patient may use the
     * list when any one of these five flags is set. The set is wrapped as unmodifiable.
     */
    private static final Set<String> ALLOWED_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("AUTOWAITLIST", "APPTREVIEW", "RECENTAPPTS", "RECENTVISITS", "ADMISSIONS")));

    private AppointmentsViewModel viewModel;
    private RecyclerView appointmentsList;
    private AppointmentListAdapter adapter;
    private BottomButton scheduleButton;
    private CommunityDataSourceRefreshView refreshBanner;
    /**
     * Set by refreshEvent and read once in onDestroy, which then refreshes the alert cache for the
     * current patient.
     */
    private boolean alertPending;
    /**
     * Mirrors the last non-null value of loadingEvent; the banner-update broadcast changes the
     * banner only while this is true.
     */
    private boolean showCommunityBanner = false;

    /**
     * Set when a refresh broadcast has already reloaded the sections, so the next web-scheduling
     * result (request code 2) clears it instead of reloading again. For example, a broadcast that
     * arrives while web scheduling is open reloads once and sets this to true; on return the flag
     * goes back to false and no second reload runs.
     */
    private boolean refreshPending = false;

    /**
     * Handles the five actions added to the filter in onCreateView; any other action falls through
     * the switch with no effect.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A null intent or an empty action gives nothing to dispatch on, so both return early.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (StringUtils.isNullOrEmpty(action)) {
                return;
            }

            switch (action) {
                // Geolocation permission changes and future-appointment refresh requests are
                // handled alike: all sections reload and the cached alerts refresh.
                case "GEOLOCATION_PERMISSIONS_UPDATED":
                case "epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments":
                    if (viewModel == null) {
                        return;
                    }

                    viewModel.reloadSections();
                    // Lets onPostLoginActivityResult skip its own reload for the next
                    // web-scheduling return.
                    refreshPending = true;

                    // Refresh the cached alerts
                    if (context != null) {
                        AlertCache.getInstance().refreshAccount(context, Session.getCurrentPatientAccess());
                    }
                    break;
                // A community connection change reloads only the past sections, not the whole
                // list.
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    if (viewModel == null) {
                        return;
                    }

                    viewModel.refreshPastSections();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // The status travels as a serializable extra under this key; it is shown with
                    // the past-appointments title only while showCommunityBanner is true and is
                    // dropped otherwise.
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus)intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    if (showCommunityBanner) {
                        refreshBanner.showStatus(getString(R.string.wp_future_appointment_past_appointments_alert_title), status);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
                case "APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE":
                    if (viewModel != null) {
                        // Check-in completion ends the loading state that the arrival event turned
                        // on before starting the geofence check-in.
                        viewModel.refreshingState.setValue(false);
                    }
                    break;
            }
        }
    };

    /**
     * Section list handed to the adapter; bindViewModel clears and refills it on each bind, and
     * bottomSpacer is always its last entry.
     */
    private final List<StickySectionAdapter.Section> items = new ArrayList<>();
    /**
     * Footer spacer whose height starts at 0; showScheduleButton sets it to the button height plus
     * two margins so the last rows can scroll clear of the button, and hideScheduleButton sets it
     * back to 0.
     */
    private final AppointmentListAdapter.FooterSpacerSection bottomSpacer = new AppointmentListAdapter.FooterSpacerSection(0);

    public static AppointmentsFragment newInstance() {
        return new AppointmentsFragment();
    }

    public static Intent createIntent(Context context) {
        return createIntentForCsn(context, null);
    }

    /**
     * Returns null when the current patient lacks every allowed flag, so callers must handle a
     * null intent. The CSN extra is added only when the CSN is non-empty, and openCsnIfPresent
     * reads it back from the hosting activity's intent.
     */
    public static Intent createIntentForCsn(Context context, String csn) {
        if (!isAllowedForPatient()) {
            return null;
        }

        Intent intent = ComponentActivity.makeIntent(context, newInstance());
        if (!StringUtils.isNullOrEmpty(csn)) {
            intent.putExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN", csn);
        }
        return intent;
    }

    /**
     * False when there is no current patient; otherwise the answer comes from that patient's
     * index.
     */
    public static boolean isAllowedForPatient() {
        PatientAccess patient = Session.getCurrentPatientAccess();
        if (patient == null) {
            return false;
        }
        return isAllowedType(patient.getIndex());
    }

    /**
     * True when Session reports at least one of ALLOWED_TYPES set for the given index.
     */
    public static boolean isAllowedType(int index) {
        return Session.hasAnyFlagForIndex(ALLOWED_TYPES, index);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment, so it outlives a recreated view; onCreateView
        // relies on this when it checks isRefreshing before starting a refresh.
        viewModel = ViewModelProviders.of(this).get(AppointmentsViewModel.class);

        // Runs on first creation only, so a CSN passed in the hosting activity's intent opens its
        // visit straight away, on top of the list.
        if (savedInstanceState == null) {
            openCsnIfPresent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The title comes from the springboard feature's display name, not from the layout.
            activity.setTitle(SpringboardFeature.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_apt_appointments, container, false);

        // The list background uses the server-provided senary color rather than a theme color.
        view.setBackgroundColor(Session.getServerSenaryColor());

        // Initialize UI controls
        appointmentsList = (RecyclerView) view.findViewById(R.id.appointments_list_recycler_view);
        scheduleButton = (BottomButton) view.findViewById(R.id.wp_appointment_schedule_bottom_button);
        refreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);

        // Must run before bindViewModel, which passes the section list to the adapter created
        // here.
        setupList();

        if (viewModel != null) {
            bindViewModel(viewModel);
            // Starts a load only when none is running, so a view recreated while the view model is
            // still loading does not begin a second refresh.
            if (!viewModel.isRefreshing()) {
                viewModel.startRefresh();
            }
        }

        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it.
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("GEOLOCATION_PERMISSIONS_UPDATED");
            filter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            filter.addAction("APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE");
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, filter);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Without a context neither the unregister nor the pending alert refresh happens;
        // super.onDestroy runs in either case.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);

            if (alertPending) {
                // We may have modified alert data; trigger refresh for cache
                AlertCache.getInstance().refreshAccount(context, Session.getCurrentPatientAccess());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the callers here: 2 comes from openScheduling's web path, and 4
        // comes from directEvent and requestEvent.
        switch (requestCode) {
            // Returning from web scheduling
            case 2:
                // When a refresh broadcast already reloaded the list during web scheduling, only
                // the flag is cleared; otherwise the sections reload here.
                if (!refreshPending) {
                    if (viewModel != null) {
                        viewModel.reloadSections();
                    }
                } else {
                    refreshPending = false;
                }
                break;
            // When Cancel Appointment happens
            case 4:
                // Acts only on direct cancellations. The list reloads only when at least one
                // cancelled appointment is reported, but the geofence prompt is un-suppressed
                // whenever isDirCancel is true, even if that list is empty.
                if (data.getBooleanExtra("isDirCancel", false)) {
                    ArrayList<String> cancelledAppts = data.getStringArrayListExtra("extras_canceled_appts");
                    if (cancelledAppts != null && cancelledAppts.size() > 0 && viewModel != null) {
                        viewModel.reloadSections();
                    }
                    GeofenceManager.setPromptSuppressed(false);
                }
                break;
        }
    }

    /**
     * Bind up the UI with a ViewModel
     */
    private void bindViewModel(AppointmentsViewModel model) {
        // A null model leaves the current bindings and sections as they are.
        if (model == null) {
            return;
        }

        // Drops this fragment's earlier subscriptions first, so binding again after the view is
        // recreated does not leave duplicate handlers.
        PEBindingManager.unbind(this);

        items.clear();
        for (SectionViewModel sectionModel : model.sectionViewModels) {
            AppointmentListAdapter.AppointmentSection section;
            // Past-section presenters get an item section and every other section model gets a
            // plain section; the order of sectionViewModels is kept.
            if (sectionModel instanceof PastSectionPresenter) {
                section = new AppointmentListAdapter.AppointmentItemSection();
            } else {
                section = new AppointmentListAdapter.AppointmentSection();
            }
            section.setSectionModel(sectionModel);
            items.add(section);
        }
        items.add(bottomSpacer);
        adapter.setSections(items);

        // The model's schedulingEnabled flag chooses between showing the button and hiding it, and
        // with it the spacer height.
        if (model.schedulingEnabled) {
            showScheduleButton();
        } else {
            hideScheduleButton();
        }

        observeLoadingDialog(model);
        observeActions(model);
        observeWaitListEvents(model);
        observeCommunityEvents(model);
    }

    /**
     * Each visitGuideEvent opens a GuideLoadingDialog that reports back to this fragment through
     * onVisitGuideResponse. The dialog is shown through the framework fragment manager, not the
     * support one.
     */
    private void observeLoadingDialog(AppointmentsViewModel model) {
        model.visitGuideEvent
                .subscribe(this, new IPEEventListener<AppointmentsFragment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance) {
                        GuideLoadingDialog guideLoadingDialog = GuideLoadingDialog.newInstance();
                        guideLoadingDialog.setListener(instance);
                        FragmentActivity activity = instance.getActivity();
                        if (activity == null) {
                            return;
                        }
                        FragmentManager manager = activity.getFragmentManager();
                        // The dialog is not retained across configuration changes.
                        guideLoadingDialog.setRetainInstance(false);
                        guideLoadingDialog.show(manager, "appointments.pvgloading");
                    }
                });
    }

    /**
     * Observes actions tied to the viewModel's events
     */
    private void observeActions(AppointmentsViewModel model) {
        // Attaches the offer's wait list entry to the appointment before opening its details.
        // Nothing opens when FutureAppointmentFragment is unavailable or gives no intent.
        model.appointmentDetailsEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, AppointmentsViewModel.AppointmentOfferInfo>() {
                    @Override
                    public void onEvent(final AppointmentsFragment instance, AppointmentsViewModel.AppointmentOfferInfo eventInfo) {
                        if (instance.getContext() == null || eventInfo == null) {
                            return;
                        }

                        final Appointment appointment = eventInfo.appointment;
                        appointment.setWaitListEntry(eventInfo.waitListEntry);

                        if (FutureAppointmentFragment.isAvailable()) {
                            Intent intent = FutureAppointmentFragment.intentForAppointment(instance.getContext(), appointment);
                            if (intent == null) {
                                return;
                            }

                            instance.startActivity(intent);
                        }
                    }
                });

        // Chooses the summary screen for a past visit. A DXR appointment opens visit details by
        // reference id, a mobile-optimized summary with a CSN opens the web view, and anything
        // else opens the after visit summary activity for the appointment date. A null intent
        // opens nothing.
        model.detailsEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment appointment) {
                        if (appointment == null) {
                            return;
                        }

                        Intent intent;
                        if (appointment.isDxrAppointment()) {
                            intent = AppointmentAvsWebViewActivity.makeVisitDetailsIntent(
                                            instance.getContext(),
                                            appointment.getReferenceId(),
                                            appointment.getOrgInfo());
                        } else if (appointment.getAvsType() == Appointment.SummaryFormat.MobileOptimized && !StringUtils.isNullOrEmpty(appointment.getCsn())) {
                            // Mobile-optimized summary with a CSN is shown in the web view.
                            intent = AppointmentAvsWebViewActivity.makeAvsVisitIntent(
                                            instance.getContext(),
                                            appointment.getCsn(),
                                            appointment.getOrgInfo(),
                                            appointment.getAppointmentType() == Appointment.AppointmentType.PastAdmission,
                                            appointment.isClinicalInformationAvailable(),
                                            null);
                        } else {
                            // Otherwise open the after visit summary activity.
                            intent = AppointmentAfterVisitSummaryActivity.makeAvsIntentChecked(
                                            instance.getContext(),
                                            appointment.getAppointmentDate(),
                                            appointment.getOrgInfo(),
                                            appointment.isAdmission());
                        }

                        if (intent == null) {
                            return;
                        }

                        instance.startActivity(intent);
                    }
                });

        model.visitNotesEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment appointment) {
                        if (appointment == null) {
                            return;
                        }

                        // Opens the web view with tabs hidden; the fourth argument is true when
                        // the summary is not mobile-optimized, and the last is true for past
                        // admissions.
                        Intent intent = AppointmentAvsWebViewActivity.makeHideTabsIntent(instance.getContext(), appointment.getCsn(), appointment.getOrgInfo(), (appointment.getAvsType() != Appointment.SummaryFormat.MobileOptimized), (appointment.getAppointmentType() == Appointment.AppointmentType.PastAdmission));
                        if (intent == null) {
                            return;
                        }
                        instance.startActivity(intent);
                    }
                });

        // Only records that alerts may have changed; the cache refresh itself waits for onDestroy.
        model.refreshEvent
                .subscribe(this, new IPEEventListener<AppointmentsFragment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance) {
                        // Refresh alerts when this fragment is destroyed
                        alertPending = true;
                    }
                });

        // directEvent and requestEvent both open CancelAppointmentActivity under request code 4
        // and differ only in the third argument, true here and false for requests. The result is
        // handled in onPostLoginActivityResult.
        model.directEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment eventInfo) {
                        Context appContext = instance.getContext();
                        if (appContext == null || eventInfo == null) {
                            return;
                        }

                        instance.startActivityForResult(CancelAppointmentActivity.newIntent(appContext, eventInfo, true),
                                                        4);
                    }
                });

        model.requestEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment eventInfo) {
                        Context appContext = instance.getContext();
                        if (appContext == null || eventInfo == null) {
                            return;
                        }

                        instance.startActivityForResult(CancelAppointmentActivity.newIntent(appContext, eventInfo, false),
                                                        4);
                    }
                });

        // Appointments handled by phone get a call-to-cancel dialog instead of the cancel screen.
        model.callEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment eventInfo) {
                        Context context = instance.getContext();
                        if (context == null || eventInfo == null) {
                            return;
                        }

                        AppointmentDialogs.showCallToCancelDialog(context, eventInfo);
                    }
                });

        // A missing appointment or an empty CSN shows the generic server error toast, because web
        // check-in needs the CSN.
        model.onlineCheckInEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment eventInfo) {
                        Context context = instance.getContext();
                        if (context == null) {
                            return;
                        }

                        if (eventInfo == null || StringUtils.isNullOrEmpty(eventInfo.getCsn())) {
                            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                        } else {
                            instance.startActivity(WebCheckInOnlineActivity.createIntent(context,
                                    eventInfo.getCsn(), eventInfo.getOrgInfo(),
                                    eventInfo.isAdmission(), false, eventInfo.isEVisit()));
                        }
                    }
                });

        // Sets refreshingState to true, which shows the loading dialog through the refreshingState
        // observer, then starts a user-initiated geofence check-in. The loading state ends when
        // the APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE broadcast sets it back to false.
        model.arrivalEvent.subscribe(this, (instance, eventInfo) -> {
            Context context = instance.getContext();
            if (context == null || eventInfo == null) {
                return;
            }

            if (viewModel != null) {
                viewModel.refreshingState.setValue(true);
            }

            GeofenceManager.checkInAppointment(context, eventInfo.getCsn(), Session.getLocalUserIndex(), GeofenceManager.SelfArrivalType.USER_INITIATED_SELF_ARRIVAL);
        });

        // The loading dialog shows only when the new value is true and a context exists; null,
        // false or a detached fragment all hide it.
        model.refreshingState
                .subscribe(this, (instance, previous, current) -> {
                    if (instance.getContext() == null || current == null || !current) {
                        instance.hideLoadingDialog();
                    } else {
                        instance.showLoadingDialog(instance.getContext().getString(R.string.wp_generic_loading_info_message));
                    }
                });
    }

    /**
     * Accept and decline each show a confirmation dialog first; the view model acts only from the
     * dialog's onComplete callback. The outcome then arrives as offerResponseEvent or errorEvent.
     */
    private void observeWaitListEvents(AppointmentsViewModel model) {
        model.acceptOfferEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, WaitListEntry>() {
                    @Override
                    public void onEvent(final AppointmentsFragment instance, final WaitListEntry entry) {
                        if (instance.getContext() == null || entry == null) {
                            return;
                        }

                        AppointmentDialogs.showAcceptOfferDialog(
                                instance.getContext(), entry, new WaitListActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        // The view model is read from the instance when the
                                        // callback runs, which can be later than the event.
                                        if (instance.viewModel != null) {
                                            instance.viewModel.acceptOffer(entry);
                                        }
                                    }
                                });
                    }
                });

        model.declineOfferEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, WaitListEntry>() {
                    @Override
                    public void onEvent(final AppointmentsFragment instance, final WaitListEntry entry) {
                        if (instance.getContext() == null || entry == null) {
                            return;
                        }

                        AppointmentDialogs.showDeclineOfferDialog(
                                instance.getContext(), entry, new WaitListActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (instance.viewModel != null) {
                                            instance.viewModel.declineOffer(entry);
                                        }
                                    }
                                });
                    }
                });

        // The ServiceResult is not inspected; any error shows the same scheduling-failed alert and
        // refreshes the alert cache.
        model.errorEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, ServiceResult>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, ServiceResult eventInfo) {
                        if (instance.getContext() == null) {
                            return;
                        }
                        AppointmentDialogs.showSchedulingFailedAlert(instance.getContext());
                        AlertCache.getInstance().refreshAccount(
                                instance.getContext(), Session.getCurrentPatientAccess());
                    }
                });

        // Shows whether the offer response succeeded, then refreshes the alert cache because the
        // offer alert may have changed.
        model.offerResponseEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, AppointmentsViewModel.OfferResponseEvent>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, AppointmentsViewModel.OfferResponseEvent eventInfo) {
                        if (instance.getContext() == null || eventInfo == null) {
                            return;
                        }
                        AppointmentDialogs.showRespondToOfferResult(
                                instance.getContext(), eventInfo.response, eventInfo.accepted);
                        // Refresh the cached alerts
                        AlertCache.getInstance().refreshAccount(
                                instance.getContext(), Session.getCurrentPatientAccess());
                    }
                });
    }

    private void observeCommunityEvents(AppointmentsViewModel model) {
        // The refresh banner gets the model as its delegate, styled with the server primary text
        // and accent colors.
        refreshBanner.bindDelegate(model, Session.getServerPrimaryTextColor(), Session.getServerAccentColor());

        model.organizationInfoEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Appointment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Appointment appointment) {
                        Context context = instance.getContext();
                        // Without an organization list there is nothing to show. The context is
                        // cast to FragmentActivity to reach the support fragment manager.
                        if (context == null || appointment.getOrgInfoList() == null) {
                            return;
                        }
                        OrganizationInfoDialog orgDialog = OrganizationInfoDialog.newInstanceDedup(appointment.getOrgInfoList(), appointment.getVisitTypeName(context), true);
                        orgDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
                    }
                });

        // A null loading value is ignored; otherwise it becomes showCommunityBanner, and
        // updateCommunityBanner applies it right away.
        model.loadingEvent
                .subscribe(this, new IPEEventInfoListener<AppointmentsFragment, Boolean>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance, Boolean loading) {
                        if (loading == null) {
                            return;
                        }

                        showCommunityBanner = loading;
                        instance.updateCommunityBanner();
                    }
                });

        // Opens account management in the appointments context; a null intent opens nothing.
        model.bannerEvent
                .subscribe(this, new IPEEventListener<AppointmentsFragment>() {
                    @Override
                    public void onEvent(AppointmentsFragment instance) {
                        Intent intent = CommunityUtil.getManageAccountsIntent(instance.getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.APPOINTMENTS);
                        if (intent != null) {
                            instance.startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Sets up the appointment list for display
     */
    private void setupList() {
        // Without a context neither the adapter nor the layout manager is created.
        if (getContext() == null) {
            return;
        }
        adapter = new AppointmentListAdapter(getContext());
        appointmentsList.setLayoutManager(new AppointmentListLayoutManager(getContext()));
        appointmentsList.setAdapter(adapter);
    }

    /**
     * Reads the CSN that createIntentForCsn placed on the hosting activity's intent; a missing or
     * empty CSN does nothing. The visit opens only when FutureAppointmentFragment is available.
     */
    private void openCsnIfPresent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        String extraCsn = intent.getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN");
        if (StringUtils.isNullOrEmpty(extraCsn)) {
            return;
        }

        if (FutureAppointmentFragment.isAvailable()) {
            startActivity(FutureAppointmentFragment.intentForVisit(activity, extraCsn, false, null, null, true));
        }
    }

    private void showScheduleButton() {
        scheduleButton.setVisibility(View.VISIBLE);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScheduling();
            }
        });
        // Gives the button the list it sits over.
        scheduleButton.setRecyclerView(appointmentsList);

        // The padding is the general margin rounded to whole pixels, or 0 when detached.
        final int padding = getContext() != null
                ? Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin))
                : 0;
        // Recomputes the footer on every layout pass, so the spacer follows the button's height as
        // it changes.
        scheduleButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // For example, a 48px button with a 16px margin gives a footer of 48 + 2 ×
                        // 16 = 80px.
                        bottomSpacer.setFooterValue(scheduleButton.getHeight() + 2 * padding);
                    }
                });
    }

    private void hideScheduleButton() {
        scheduleButton.setVisibility(View.GONE);
        // Without the button the list needs no footer gap.
        bottomSpacer.setFooterValue(0);
    }

    /**
     * Native mode starts the scheduling flow with no result; web mode expects request code 2 so
     * the list can reload on return. Any other access type does nothing.
     */
    private void openScheduling() {
        AccessType schedulingAccessType = AppointmentService.getSchedulingMode();
        if (schedulingAccessType == AccessType.NATIVE) {
            startActivity(ScheduleStartActivity.createIntent(
                    getContext(), ScheduleStartActivity.ScheduleOrigin.APPOINTMENTS_ACTIVITY));
        } else if (schedulingAccessType == AccessType.WEB) {
            startActivityForResult(new Intent(getContext(), WebSchedulingActivity.class), 2);
        }
    }

    /**
     * While the banner is wanted and community data is still loading, this sets feature id "70"
     * and asks for a refresh if the manager is idle, leaving the banner itself unchanged; the
     * receiver's banner-update case can then show a status. Once loading is done, the banner shows
     * the NORMAL status. When the banner is not wanted, it is hidden.
     */
    private void updateCommunityBanner() {
        if (showCommunityBanner) {
            if (CommunityUtil.isAsyncLoading()) {
                CommunityAccountManager.getInstance().setFeatureId("70");
                CommunityAccountManager.refreshIfIdle(getContext());
            }
            else {
                refreshBanner.showStatus(getString(R.string.wp_future_appointment_past_appointments_alert_title), CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                refreshBanner.setVisibility(View.VISIBLE);
            }
        } else {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    // From GuideLoadingListener
    @Override
    public void onVisitGuideResponse(GetVisitGuideResponse response) {
        // A null response or a detached fragment shows nothing; otherwise the response bytes open
        // as a PDF in its own component activity.
        if (response == null || getContext() == null) {
            return;
        }

        PdfFragment pdfFragment = PdfFragment.newInstanceFromBytes(getContext(), response.getData(), null, true);
        startActivity(ComponentActivity.makeIntent(getContext(), pdfFragment));
     }
}
