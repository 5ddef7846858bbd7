/*
 * Shows the details of one future appointment. The visit identifier comes from launch extras or
 * from query parameters, and it is handed to AppointmentDetailViewModel. onCreateView subscribes
 * this fragment to many view model observables and events, which drive the section views, dialogs
 * and child screens, and then asks the view model to refresh. Child screens are started for a
 * result with numeric request codes, and onPostLoginActivityResult routes those results to refresh
 * or alert handlers. Inner helpers keep the scroll position while sections are rebuilt, load
 * custom links, run the video visit start flow with its own pending state, and prompt about push
 * notifications. A local broadcast receiver is registered in onCreate and removed in onDestroy.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventInfoListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.Views.BaseSelectionDialog;
import epic.mychart.android.library.appointments.Views.CopayDetailDialog;
import epic.mychart.android.library.appointments.Views.EcheckinDetailDialog;
import epic.mychart.android.library.appointments.Views.QuestionnaireDetailDialog;
import epic.mychart.android.library.appointments.Views.StartVideoButton;
import epic.mychart.android.library.appointments.Views.VideoConnectingView;
import epic.mychart.android.library.appointments.Views.VideoVisitBindable;
import epic.mychart.android.library.appointments.dialogs.AppointmentDialogs;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentsViewModel;
import epic.mychart.android.library.appointments.viewmodels.CopaySelectionItemViewModel;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.custominterfaces.Dismissible;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomLinkService;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoError;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CalendarUtils;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.DownloadTracker;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the details of a future appointment. To display this view, call one of the static
 * intent functions to generate an appropriate intent, then launch the intent in the normal way.
 */
public class FutureAppointmentFragment extends MyChartFragment implements
        CopayDetailDialog.CopayDetailListener, EcheckinDetailDialog.EcheckinListener,
        QuestionnaireDetailDialog.QuestionnaireListener, GuideLoadingDialog.GuideLoadingListener {

    /**
     * The single feature flag that isAvailableFor looks for in the session. The screen is offered
     * only when the current user, or the given user index, has it. The set is wrapped as
     * unmodifiable so that no caller can widen the gate.
     */
    private static final Set<String> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("APPTREVIEW")));
    /**
     * Obtained through ViewModelProviders in onCreate, so it is scoped to this fragment and
     * outlives view re-creation. Callbacks and inner helpers still null-check it because some of
     * them can run before onCreate or after teardown.
     */
    private AppointmentDetailViewModel viewModel;

    public FutureAppointmentFragment() {
        super();
    }

    public static FutureAppointmentFragment newInstance() {
        return new FutureAppointmentFragment();
    }

    /**
     * Builds the launch intent from an appointment's own CSN, org info and wait list entry. It
     * always marks the visit as not encrypted and not scheduled. Like intentForVisit, it returns
     * null when the feature flag is absent, so callers must check the result before starting it.
     */
    public static Intent intentForAppointment(Context context, final Appointment appointment) {
        return intentForVisit(context, appointment.getCsn(), false, appointment.getOrgInfo(), appointment.getWaitListEntry(), false);
    }

    /**
     * Packs the visit arguments into extras under the same keys that onCreate reads back. Renaming
     * a key on only one side silently leaves the view model without arguments. Returns null when
     * isAvailable is false.
     */
    public static Intent intentForVisit(Context context, final String visitCsn, final boolean isEncrypted, final OrganizationInfo orgInfo, final WaitListEntry waitListEntry, final boolean scheduled) {
        if (!FutureAppointmentFragment.isAvailable()) {
            return null;
        }

        FutureAppointmentFragment fragment = newInstance();
        Intent intent = ComponentActivity.makeIntent(context, fragment);
        intent.putExtra("CSN", visitCsn);
        intent.putExtra("is_encrypted", isEncrypted);
        intent.putExtra("extras_organization_info", orgInfo);
        intent.putExtra("extras_wait_list_entry", waitListEntry);
        intent.putExtra("scheduled", scheduled);
        return intent;
    }

    /**
     * Builds a bare launch intent that carries no visit extras of its own. Like the other
     * factories, it returns null when the feature flag is missing.
     */
    public static Intent createIntent(Context context) {
        if (!FutureAppointmentFragment.isAvailable()) {
            return null;
        }

        FutureAppointmentFragment fragment = newInstance();
        return ComponentActivity.makeIntent(context, fragment);
    }

    /**
     * Marks an already built intent so that onCreate sets autoStartVideo. The visit then starts as
     * soon as the start video button first becomes visible. The same intent object is returned so
     * that calls can be chained.
     */
    public static Intent withStartVideoVisit(Intent intent) {
        intent.putExtra("startVideoVisit", true);
        return intent;
    }

    public static boolean isAvailable() {
        return isAvailableFor(null);
    }

    /**
     * With a null index, the current user's flags are checked; otherwise the flags of the given
     * user index are checked. isAvailable is simply this method called with null.
     */
    public static boolean isAvailableFor(Integer userIndex) {
        if (userIndex == null) {
            return Session.hasAnyFlagForCurrent(SUPPORTED_TYPES);
        }

        return Session.hasAnyFlagForIndex(SUPPORTED_TYPES, userIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model must exist before any of the branches below, because each branch hands it
        // arguments and onCreateView binds to it later.
        viewModel = ViewModelProviders.of(this).get(AppointmentDetailViewModel.class);

        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        // A launch that carries query parameters takes precedence over plain extras. Parameter
        // names are matched case-insensitively, and if a name appears twice the later value wins,
        // because each match overwrites the local variable.
        if (intent != null && intent.hasExtra("queryparameters")) {
            List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            String csn = null;
            String orgId = null;
            for (Parameter parameter : parameters) {
                if (parameter.getName().equalsIgnoreCase("csn")) {
                    csn = parameter.getValue();
                }

                if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                    orgId = parameter.getValue();
                }
            }

            // Without a CSN there is nothing to show, so the hosting activity is finished. When an
            // org id is present it is wrapped in an OrganizationInfo that has no name; this means
            // showDetailsUnavailableAlert will fall back to its messages without an org name.
            if (!StringUtils.isNullOrEmpty(csn)) {
                OrganizationInfo org = null;

                if (!StringUtils.isNullOrEmpty(orgId)) {
                    org = new OrganizationInfo(orgId, null, true);
                }

                // Visits opened through query parameters are always treated as encrypted, with no
                // wait list entry and not scheduled.
                viewModel.setArguments(csn, true, org, null, false);
            }
            else {
                // intent was non-null in this branch, so getActivity also returned non-null above,
                // and finish cannot hit a null activity here.
                getActivity().finish();
            }
        }
        else {
            Bundle args = intent == null ? null : intent.getExtras();
            if (args != null) {
                try {
                    String csn = args.getString("CSN");
                    // These casts throw ClassCastException when a caller stored another type under
                    // these keys. The catch below only logs, which leaves the view model without
                    // arguments for this launch.
                    OrganizationInfo orgInfo = (OrganizationInfo) args.get("extras_organization_info");
                    WaitListEntry waitListEntry = (WaitListEntry) args.get("extras_wait_list_entry");
                    // getBoolean returns false for missing keys, so intents built by createIntent
                    // read as not encrypted and not scheduled.
                    boolean isEncrypted = args.getBoolean("is_encrypted");
                    boolean isScheduled = args.getBoolean("scheduled");

                    viewModel.setArguments(csn, isEncrypted, orgInfo, waitListEntry, isScheduled);
                } catch (ClassCastException e) {
                    Log.e("MyChartError", "FutureAppointmentFragment - Intent extra passed as the wrong type.");
                }
            }
        }

        // Auto-start is one-shot across re-creation. It is set only when the intent asks for it
        // and the saved state either is absent, lacks the key, or still holds true.
        // bindVideoEvents clears the flag once it starts the visit, and onSaveInstanceState stores
        // that false, so after a rotation the visit is not started a second time.
        autoStartVideo = false;
        if (intent != null && intent.getBooleanExtra("startVideoVisit", false)
                && (savedInstanceState == null || !savedInstanceState.containsKey("startVideoVisit") || savedInstanceState.getBoolean("startVideoVisit"))) {
            autoStartVideo = true;
        }

        // The receiver is registered only when a context exists. onDestroy unregisters it through
        // the same LocalBroadcastManager lookup, which keeps registration and removal paired over
        // the fragment's lifetime.
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("GEOLOCATION_PERMISSIONS_UPDATED");
            filter.addAction("APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE");
            LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onResume() {
        // The loading observable may change while the fragment is not resumed. The dialog is
        // therefore re-synced from the current value, and a null value counts as not loading.
        super.onResume();
        if (viewModel != null) {
            // Check if we should be showing a loading dialog.
            Boolean isLoading = viewModel.loadingState.getValue();
            if (isLoading != null && isLoading) {
                if (getContext() != null) {
                    showLoadingDialog(getContext().getString(R.string.wp_generic_loading_info_message));
                }
            }
            else {
                hideLoadingDialog();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        // The title is set here, once the activity exists, using the name of the appointments list
        // feature rather than a title specific to this screen.
        super.onActivityCreated(savedInstance);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(SpringboardFeature.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.wp_apt_future_appointment, container, false);
        view.setBackgroundColor(Session.getServerSenaryColor());

        scrollView = view.findViewById(R.id.wp_future_appointment_scroll_view);
        sectionsLayout = view.findViewById(R.id.wp_future_appointment_sections_linear_layout);
        externalActionsLabel = view.findViewById(R.id.wp_future_appointment_external_actions_unavailable_label);
        startVideoButton = view.findViewById(R.id.wp_start_video_button);
        videoConnectingView = view.findViewById(R.id.wp_video_connecting_view);

        final View bottomSpacer = view.findViewById(R.id.wp_scrollview_bottom_spacer);
        // Keep the bottom spacer as tall as the start video button plus its margins, so that
        // the content below the scroll view is not hidden behind the button.
        startVideoButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass. A hidden or not-yet-measured button collapses the
                // spacer. Otherwise the spacer's height becomes the button height plus the margin
                // on both sides; for example, a 48 px button with a 16 px margin gives 48 + 16 * 2
                // = 80 px. The margin falls to 0 when the fragment has no context.
                if (startVideoButton.getVisibility() != View.VISIBLE || startVideoButton.getHeight() == 0) {
                    bottomSpacer.setVisibility(View.GONE);
                } else {
                    int mediumPadding = 0;
                    if (getContext() != null) {
                        mediumPadding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
                    }

                    bottomSpacer.getLayoutParams().height = startVideoButton.getHeight() + mediumPadding * 2;
                    bottomSpacer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts from a blank page before any binding, so that no stale sections or buttons show
        // while the view model loads. This needs the view fields assigned just above.
        clearSections();

        if (viewModel != null && getContext() != null) {
            if (savedInstanceState != null) {
                // Restores the popup type that onSaveInstanceState stored, so that the lookup
                // below knows which listener the surviving dialog needs.
                popupType = (PopupType)savedInstanceState.getSerializable(ACTIVE_COMPOSITE_COMPONENT_POPUP_KEY);
            }

            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // Try to reattach a popup, as this fragment was detached due to configuration changes.
                Fragment hopefullyTheInstance = fragmentManager.findFragmentByTag(COMPOSITE_COMPONENT_POPUP_TAG);
                // A dialog found under the shared tag but with no remembered type cannot be wired
                // back, so it is dismissed. Otherwise its listener is pointed at this fragment
                // instance, according to the saved type. A type that does not match the dialog's
                // class leaves the listener unset, but the dialog is still tracked.
                if (hopefullyTheInstance instanceof BaseSelectionDialog) {
                    BaseSelectionDialog dialog = (BaseSelectionDialog)hopefullyTheInstance;

                    if(popupType == null) {
                        dialog.dismiss();
                    } else {
                        switch (popupType) {
                            case COPAY:
                                if (dialog instanceof CopayDetailDialog) {
                                    ((CopayDetailDialog)dialog).setListener(this);
                                }
                                break;
                            case ECHECKIN:
                                if (dialog instanceof EcheckinDetailDialog) {
                                    ((EcheckinDetailDialog)dialog).setListener(this);
                                }
                                break;
                            case QUESTIONNAIRE:
                                if (dialog instanceof QuestionnaireDetailDialog) {
                                    ((QuestionnaireDetailDialog)dialog).setListener(this);
                                }
                                break;
                            default:
                                break;
                        }

                        // Held weakly so that this fragment does not keep a dismissed dialog
                        // alive. clearSelection resets any row that was chosen before re-creation.
                        popupRef = new WeakReference<>(dialog);
                        dialog.clearSelection();
                    }
                }
            }

            // Start binding to the view model and loading data.
            bindViewModel(viewModel);
            viewModel.refresh(getContext());
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back on re-creation: the popup type in onCreateView and the
        // auto-start flag in onCreate.
        outState.putSerializable(ACTIVE_COMPOSITE_COMPONENT_POPUP_KEY, popupType);
        outState.putBoolean("startVideoVisit", autoStartVideo);
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        if (getContext() == null) {
            return;
        }
        switch (requestCode) {
            case 2:
                handleCheckInResult(resultCode);
                break;
            case 11:
                handleCopayResult(data);
                break;
            case 12:
                handleVidyoResult(data);
                break;
            case 13:
                // Online check-in also tells the appointment list to refresh. Codes 14 and 15
                // below only reset the popup and reload this appointment.
                broadcastRefresh();
                updatePopup();
                if (viewModel != null) {
                    viewModel.refresh(getContext());
                }
                break;
            case 14:
            case 15:
                updatePopup();
                if (viewModel != null) {
                    viewModel.refresh(getContext());
                }
                break;
            case 16:
                handleSchedulingResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    private void handleCheckInResult(int resultCode) {
        // Only result code 101 closes this screen, after the list is told to refresh. Any other
        // result from the cancel screen leaves the page as it is.
        if (resultCode == 101 && getContext() != null) {
            broadcastRefresh();
            finishFragment();
        }
    }

    private void handleCopayResult(Intent data) {
        if (data == null || viewModel == null || getContext() == null)
            return;

        Bundle bun = data.getExtras();
        // Reloads only when the payment screen reports CopayPaymentMade as true. A missing extra
        // defaults to false, so a backed-out payment changes nothing.
        if (bun != null && bun.getBoolean("CopayPaymentMade", false)) {
            updatePopup();
            viewModel.refresh(getContext());
        }
    }

    private void handleVidyoResult(Intent data) {
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }

        // An absent key means the video visit ended without an error, so no alert is shown.
        String errorKey = extras.getString("vidyo_result_error_key");

        if (errorKey != null && getContext() != null) {
            AppointmentDialogs.showVideoErrorAlert(getContext(), errorKey);
        }
    }

    private void handleSchedulingResult(int resultCode, Intent data) {
        // A successful reschedule can give the visit a new identifier, so the appointment returned
        // in the eCSN extra is loaded. If that extra is missing, getStringExtra yields null and
        // that null is what gets passed on.
        if (resultCode == Activity.RESULT_OK && getContext() != null) {
            AppointmentDialogs.showRescheduledAlert(getContext());
            broadcastRefresh();

            if (viewModel != null && data != null) {
                String eCsn = data.getStringExtra("eCSN");
                viewModel.loadAppointment(getContext(), eCsn, true);
            }
        }
    }

    private ScrollView scrollView;
    private LinearLayout sectionsLayout;
    private TextView externalActionsLabel;
    private StartVideoButton startVideoButton;
    private VideoConnectingView videoConnectingView;
    /**
     * The helper objects are created with the fragment. They read its view fields and viewModel
     * lazily, so they work only after onCreate and onCreateView have run.
     */
    private final LinkLoader linkLoader = new LinkLoader();
    private final ScrollPreserver scrollPreserver = new ScrollPreserver();
    /**
     * The controller keeps an explicit reference to this fragment and uses it for context, views
     * and starting activities.
     */
    private final VideoVisitController videoVisitController = new VideoVisitController(this);
    private final NotificationPrompt notificationPrompt = new NotificationPrompt();
    /**
     * Set in onCreate from the intent and the saved state, and cleared by bindVideoEvents the
     * first time it starts the visit.
     */
    private boolean autoStartVideo;

    /**
     * Remembered in popupType and saved across re-creation, so that the right listener can be
     * re-attached to a popup that survives.
     */
    public enum PopupType {
        ECHECKIN,
        COPAY,
        QUESTIONNAIRE
    }

    /**
     * The key for popupType in the saved instance state.
     */
    private static final String ACTIVE_COMPOSITE_COMPONENT_POPUP_KEY = "active component popup type bundle key";
    /**
     * The one tag used for every popup kind, so that onCreateView can find whichever popup is
     * showing.
     */
    private static final String COMPOSITE_COMPONENT_POPUP_TAG = "composite appointment popup dialog tag";
    /**
     * Both fields are set together in showPopup and cleared together in dismissPopup and
     * onPopupDismissed. A null type means no popup is tracked.
     */
    private WeakReference<BaseSelectionDialog> popupRef;
    private PopupType popupType;

    // Receives notification that geolocation permissions changed or an arrival check-in completed.
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (StringUtils.isNullOrEmpty(action)) {
                return;
            }

            switch (action) {
                // A location permission change can alter which actions apply, so the details are
                // reloaded. The current patient's alerts are refreshed only while the fragment is
                // attached.
                case "GEOLOCATION_PERMISSIONS_UPDATED":
                    if (viewModel != null) {
                        viewModel.refresh(context);
                        if (getContext() != null) {
                            AlertCache.getInstance().refreshAccount(context, Session.getCurrentPatientAccess());
                        }
                    }
                    break;
                case "APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE":
                    if (viewModel != null) {
                        // Clears the loading state that startSelfArrival set when it began the
                        // arrival check-in.
                        viewModel.loadingState.setValue(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /** Binds our views to our ViewModel, which keeps data up to date. **/
    private void bindViewModel(AppointmentDetailViewModel viewModel) {
        // Every earlier subscription owned by this fragment is dropped first. Because onCreateView
        // calls this method each time the view is rebuilt, subscribers are not duplicated.
        // NotificationPrompt subscribes under its own owner and unbinds itself.
        PEBindingManager.unbind(this);
        bindListEvents(viewModel);
        bindDialogEvents(viewModel);
        bindNavigationEvents(viewModel);
        bindReportEvents(viewModel);
        bindSchedulingEvents(viewModel);
        bindActionEvents(viewModel);
        bindVideoEvents(viewModel);
        notificationPrompt.bindPrompt(viewModel);
    }

    private void bindListEvents(AppointmentDetailViewModel viewModel) {
        // Keep the section views in sync with the sections of the view model.
        viewModel.sections.items.subscribe(this, new IPEListEventListener<FutureAppointmentFragment, AppointmentDetailViewModel.SectionManager.SectionEntry>() {
            @Override
            public void onChange(FutureAppointmentFragment sender, List<AppointmentDetailViewModel.SectionManager.SectionEntry> oldItems, List<AppointmentDetailViewModel.SectionManager.SectionEntry> newItems) {
                sender.sectionsLayout.removeAllViews();
                // Full rebuilds remove every child, which would make the scroll view jump, so the
                // current offset is pinned for 100 ms while the new views are laid out.
                sender.scrollPreserver.preserveScroll(100);

                // First add all of the sections.
                for (AppointmentDetailViewModel.SectionManager.SectionEntry section : newItems) {
                    try {
                        // Instantiate a section view, bind it to its viewmodel, and append it.
                        View sectionView = (View) section.section.getSectionViewClass()
                                .getDeclaredConstructor(Context.class) // search for this constructor
                                .newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // A section without a view model still gets a view, hidden, so that later
                        // index-based inserts and removals stay aligned.
                        if (section.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((VideoVisitBindable)sectionView).setViewModel(section.viewModel);
                        }
                        sender.sectionsLayout.addView(sectionView);

                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must" +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via" +
                                "reflection.");
                    }
                }
            }

            @Override
            public void onInsert(FutureAppointmentFragment sender, List<AppointmentDetailViewModel.SectionManager.SectionEntry> oldItems, List<AppointmentDetailViewModel.SectionManager.SectionEntry> newItems, PEIndexRange indices) {
                sender.scrollPreserver.preserveScroll(100);

                // Include sections at the indicated indices
                for (int index = indices.getStart(); index < indices.getStart() + indices.getLength(); index++) {
                    try {
                        // Attempt to instantiate a section view.
                        AppointmentDetailViewModel.SectionManager.SectionEntry entry = newItems.get(index);
                        View sectionView = (View) entry.section.getSectionViewClass()
                                .getDeclaredConstructor(Context.class)
                                .newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((VideoVisitBindable)sectionView).setViewModel(entry.viewModel);
                        }
                        sender.sectionsLayout.addView(sectionView, index);

                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must" +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via" +
                                "reflection.");
                    }
                }
            }

            @Override
            public void onDelete(FutureAppointmentFragment sender, List<AppointmentDetailViewModel.SectionManager.SectionEntry> oldItems, List<AppointmentDetailViewModel.SectionManager.SectionEntry> newItems, PEIndexRange indices) {
                // Remove sections at the indicated indices, going in reverse order.
                for (int i = indices.getEnd() - 1; i >= indices.getStart(); i--) {
                    sectionsLayout.removeViewAt(i);
                }
            }

            @Override
            public void onReplace(FutureAppointmentFragment sender, List<AppointmentDetailViewModel.SectionManager.SectionEntry> oldItems, List<AppointmentDetailViewModel.SectionManager.SectionEntry> newItems, PEIndexRange oldIndices, PEIndexRange newIndices) {
                // Remove sections at the prev. indicated indices, going in reverse order.
                for (int i = oldIndices.getEnd() - 1; i >= oldIndices.getStart(); i--) {
                    sectionsLayout.removeViewAt(i);
                }

                sender.scrollPreserver.preserveScroll(100);

                // Include sections at the newly indicated indices
                for (int index = newIndices.getStart(); index < newIndices.getStart() + newIndices.getLength(); index++) {
                    try {
                        // Attempt to instantiate a section view.
                        AppointmentDetailViewModel.SectionManager.SectionEntry entry = newItems.get(index);
                        View sectionView = (View) entry.section.getSectionViewClass()
                                .getDeclaredConstructor(Context.class)
                                .newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (entry.viewModel == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            ((VideoVisitBindable)sectionView).setViewModel(entry.viewModel);
                        }
                        sender.sectionsLayout.addView(sectionView, index);

                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must" +
                                "contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via" +
                                "reflection.");
                    }
                }
            }
        });

        // Show or hide the external actions unavailable banner.
        viewModel.bannerMessage.subscribe(this, new IPEChangeEventListener<FutureAppointmentFragment, TextProvider>() {
            @Override
            public void onChange(FutureAppointmentFragment sender, TextProvider oldValue, TextProvider newValue) {
                // The banner is hidden when there is no provider, no context, or the text resolves
                // to empty. Otherwise the text is resolved a second time and the banner is shown.
                if (newValue == null || sender.getContext() == null || StringUtils.isNullOrEmpty(newValue.getText(sender.getContext()))) {
                    sender.externalActionsLabel.setVisibility(View.GONE);
                }
                else {
                    sender.externalActionsLabel.setText(newValue.getText(sender.getContext()));
                    sender.externalActionsLabel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void bindDialogEvents(AppointmentDetailViewModel viewModel) {
        // Display or hide the loading dialog.
        viewModel.loadingState.subscribe(this, new IPEChangeEventListener<FutureAppointmentFragment, Boolean>() {
            @Override
            public void onChange(FutureAppointmentFragment sender, Boolean oldValue, Boolean newValue) {
                // A null or false value hides the loading dialog, as does a missing context,
                // because the message string cannot be resolved without one.
                if (sender.getContext() == null || newValue == null || !newValue) {
                    sender.hideLoadingDialog();
                }
                else {
                    sender.showLoadingDialog(sender.getContext().getString(R.string.wp_generic_loading_info_message));
                }
            }
        });

        // Show alerts based on error responses from the server.
        viewModel.errorEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResult>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, ServiceResult error) {
                // Server errors go through the shared fragment failure handler with true as its
                // second argument. The video controller's failures pass false.
                sender.onWebServiceTaskFailed(error, true);
            }
        });

        // Finish the fragment when the appointment could not be loaded.
        viewModel.loadFailedEvent.subscribe(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender) {
                // Closes the screen when the appointment itself could not be loaded.
                sender.finishFragment();
            }
        });

        // Show an alert that the appointment details are not available.
        viewModel.detailsUnavailableEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, OrganizationInfo>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, OrganizationInfo orgInfo) {
                // resetList is passed as true for this event.
                FutureAppointmentFragment.this.showDetailsUnavailableAlert(orgInfo, true);
            }
        });
    }

    private void bindNavigationEvents(AppointmentDetailViewModel viewModel) {
        // Show alert related to scheduling failure.
        viewModel.errorInfoEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResult>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, ServiceResult error) {
                if (sender.getContext() != null) {
                    AppointmentDialogs.showSchedulingFailedAlert(sender.getContext());
                }
            }
        });

        // Show the result of responding to an offer and refresh the appointment list.
        viewModel.offerResponseEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentsViewModel.OfferResponseEvent>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, AppointmentsViewModel.OfferResponseEvent event) {
                if (sender.getContext() != null && event != null) {
                    // Shows the offer outcome and also tells the appointment list to refresh,
                    // because accepting or declining an offer changes the list.
                    AppointmentDialogs.showRespondToOfferResult(sender.getContext(), event.response, event.accepted);
                    sender.broadcastRefresh();
                }
            }
        });

        // Show confirm dialog before sending waitlist update request
        viewModel.waitListConfirmEvent.subscribe(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(final FutureAppointmentFragment sender) {
                final Context context = sender.getContext();
                if (context == null) {
                    return;
                }

                // The removal request goes out only after the user confirms. The view model is
                // read from sender when the confirmation arrives, not when the dialog opens.
                AppointmentDialogs.showConfirmDialog(context, new WaitListActionCallback() {
                    @Override
                    public void onComplete() {
                        if (sender.viewModel != null) {
                            sender.viewModel.removeFromWaitList();
                        }
                    }
                });
            }
        });

        // Show alerts associated with waitlist interactions
        viewModel.waitListAddErrorEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResult>() {
            @Override
            public void onEvent(FutureAppointmentFragment viewer, ServiceResult error) {
                if (viewer.getContext() != null) {
                    // Each wait list error kind builds its own dialog and opens it with the same
                    // context. The ServiceResult is not read.
                    AppointmentDisplayUtil.getWaitListAddErrorDialog(viewer.getContext()).open(viewer.getContext());
                }
            }
        });

        viewModel.waitListRemoveErrorEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResult>() {
            @Override
            public void onEvent(FutureAppointmentFragment viewer, ServiceResult error) {
                if (viewer.getContext() != null) {
                    AppointmentDisplayUtil.getWaitListRemoveErrorDialog(viewer.getContext()).open(viewer.getContext());
                }
            }
        });

        // Show "confirm wait list action" dialog.
        viewModel.acceptOfferEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, WaitListEntry>() {
            @Override
            public void onEvent(final FutureAppointmentFragment viewer, final WaitListEntry entry) {
                final Context context = viewer.getContext();
                // The context is captured when the offer event arrives and is reused when the user
                // confirms. A null entry stops the flow before any dialog opens.
                if (context == null || entry == null) {
                    return;
                }

                AppointmentDialogs.showAcceptOfferDialog(context, entry, new WaitListActionCallback() {
                    @Override
                    public void onComplete() {
                        if (viewer.viewModel != null) {
                            viewer.viewModel.acceptWaitListOffer(context, entry);
                        }
                    }
                });
            }
        });

        viewModel.declineOfferEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, WaitListEntry>() {
            @Override
            public void onEvent(final FutureAppointmentFragment viewer, final WaitListEntry entry) {
                final Context context = viewer.getContext();
                if (context == null || entry == null) {
                    return;
                }

                // Declining follows the same confirm-then-call pattern as accepting, and calls
                // declineWaitListOffer instead.
                AppointmentDialogs.showDeclineOfferDialog(context, entry, new WaitListActionCallback() {
                    @Override
                    public void onComplete() {
                        if (viewer.viewModel != null) {
                            viewer.viewModel.declineWaitListOffer(context, entry);
                        }
                    }
                });
            }
        });
    }

    private void bindReportEvents(AppointmentDetailViewModel viewModel) {
        // Launch native mapping software for a location.
        viewModel.locationEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentDetailViewModel.LocationRequest>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, AppointmentDetailViewModel.LocationRequest request) {
                Activity activity = sender.getActivity();
                // Opening the map needs the host activity to be a MyChartActivity. The request's
                // latitude and longitude are boxed into Double for CurrencyFormatter.openMap.
                if (activity instanceof MyChartActivity && request != null) {
                    CurrencyFormatter.openMap((MyChartActivity)activity, request.address,
                            "for future appointment", null, Double.valueOf(request.location.latitude), Double.valueOf(request.location.longitude));
                }
            }
        });

        // Launch native calendar software for an appointment.
        viewModel.calendarEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(final FutureAppointmentFragment sender, final Appointment appointment) {
                final Activity activity = sender.getActivity();
                if (activity == null || appointment == null) {
                    return;
                }

                // hasPermission tells buildCalendarIntent which kind of calendar intent to build.
                // A null intent is skipped, and the other choice does nothing.
                CalendarUtils.showAddToCalendarDialog(activity, new CalendarUtils.CalendarChoiceListener() {
                    @Override
                    public void onDetailChoice(boolean hasPermission) {
                        Intent intent = CalendarUtils.buildCalendarIntent(activity, appointment, hasPermission);
                        if (intent != null) {
                            sender.startActivity(intent);
                        }
                    }

                    @Override
                    public void onOtherChoice() {
                    }
                });
            }
        });

        // Call the phone number chosen from the appointment's call action.
        viewModel.phoneCallEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, String>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, String providerName) {
                Activity activity = sender.getActivity();
                // The event's string is passed to CurrencyFormatter.dialPhone unchanged, and only
                // when the host is a MyChartActivity.
                if (activity instanceof MyChartActivity) {
                    CurrencyFormatter.dialPhone((MyChartActivity)activity, providerName);
                }
            }
        });

        // Launch a modal dialog.
        viewModel.dialogEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentDetailViewModel.DialogInfo>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, AppointmentDetailViewModel.DialogInfo dialog) {
                // Shows a plain alert with the view model's title and message. Nothing happens
                // when either the context or the info is null.
                if (sender.getContext() != null && dialog != null) {
                    DialogHelper.showAlert(sender.getContext(), dialog.title, dialog.message);
                }
            }
        });
    }

    private void bindSchedulingEvents(AppointmentDetailViewModel viewModel) {
        // Show alerts for how the user may begin scheduling.
        viewModel.scheduleChoiceEvent.subscribe(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(final FutureAppointmentFragment sender) {
                if (sender.getContext() != null) {
                    // The user's choice is sent back to the view model through onModifyAction,
                    // which decides the next step. This fragment does not act on the choice
                    // itself.
                    AppointmentDialogs.showAlertForType(sender.getContext(), new AppointmentDialogs.ScheduleChoiceListener() {
                        @Override
                        public void onChoiceSelected(AppointmentService.ModifyAction action) {
                            if (sender.viewModel != null) {
                                sender.viewModel.onModifyAction(action);
                            }
                        }
                    });
                }
            }
        });

        // Show web based rescheduling activity
        viewModel.rescheduleEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment aptToReschedule) {
                // Rescheduling needs a non-empty CSN. The result returns under code 16 to
                // handleSchedulingResult, which loads the visit identifier that comes back.
                if (sender.getContext() != null && aptToReschedule != null && !StringUtils.isNullOrEmpty(aptToReschedule.getCsn())) {
                    Intent intent = WebSchedulingActivity.createRescheduleIntent(sender.getContext(), aptToReschedule.getCsn(), aptToReschedule.getOrgInfo());
                    sender.startActivityForResult(intent, 16);
                }
            }
        });

        // Launch the cancel appointment activity.
        viewModel.directEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment aptToCancel) {
                Context context = sender.getContext();
                if (context != null && aptToCancel != null) {
                    // The direct cancel flow and the request flow open the same screen and differ
                    // only in the boolean given to newIntent. Both return under code 2.
                    Intent intent = CancelAppointmentActivity.newIntent(context, aptToCancel, true);
                    sender.startActivityForResult(intent, 2);
                }
            }
        });

        // Launch the cancel appointment activity.
        viewModel.requestEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment aptToCancel) {
                Context context = sender.getContext();
                if (context != null && aptToCancel != null) {
                    Intent intent = CancelAppointmentActivity.newIntent(context, aptToCancel, false);
                    sender.startActivityForResult(intent, 2);
                }
            }
        });

        // Show the call-to-cancel dialog.
        viewModel.callEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment aptToCancel) {
                Context context = sender.getContext();
                if (context != null && aptToCancel != null) {
                    AppointmentDialogs.showCallToCancelDialog(context, aptToCancel);
                }
            }
        });

        // Show the none-action error.
        viewModel.noneActionEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment aptToCancel) {
                Context context = sender.getContext();
                if (context != null && aptToCancel != null) {
                    AppointmentDialogs.showCancelErrorAlert(context, aptToCancel);
                }
            }
        });

        // Report a user initiated arrival for the appointment.
        viewModel.arrivalEvent.subscribe(this, (sender, appointment) -> startSelfArrival(sender, appointment));
    }

    /**
     * Raises the loading state and starts a user-initiated check-in for the current local user.
     * The loading state is cleared when refreshReceiver gets the arrival check-in complete
     * broadcast.
     */
    private void startSelfArrival(FutureAppointmentFragment sender, Appointment appointment) {
        Context context = sender.getContext();
        if (context != null && appointment != null) {
            if (viewModel != null) {
                viewModel.loadingState.setValue(true);
            }
            GeofenceManager.checkInAppointment(context, appointment.getCsn(), Session.getLocalUserIndex(),
                    GeofenceManager.SelfArrivalType.USER_INITIATED_SELF_ARRIVAL);
        }
    }

    private void bindActionEvents(AppointmentDetailViewModel viewModel) {
        // Show the confirming error dialog.
        viewModel.errorAlertEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, ServiceResult>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, ServiceResult error) {
                if (sender.getContext() != null) {
                    AppointmentDisplayUtil.getConfirmingErrorDialog(sender.getContext()).open(sender.getContext());
                }
            }
        });

        // Handle a selected payment action.
        viewModel.paymentActionEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentDetailViewModel.AppointmentActionInfo>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, AppointmentDetailViewModel.AppointmentActionInfo actionInfo) {
                if (actionInfo != null) {
                    // A chosen payment row from the view model follows the same path as a row
                    // picked in the copay popup.
                    sender.onRowSelected(actionInfo.appointment, actionInfo.action);
                }
            }
        });

        // Show the copay popup.
        viewModel.copayEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                if (appointment != null) {
                    sender.showPopup(appointment, PopupType.COPAY);
                }
            }
        });

        // Start online check-in.
        viewModel.onlineCheckInEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                if (appointment != null) {
                    // Online check-in uses the same entry point as the e-check-in popup's
                    // selection, and returns under code 13.
                    sender.onAppointmentSelected(appointment);
                }
            }
        });

        // Show the post check-in page.
        viewModel.postCheckInEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                if (appointment != null) {
                    sender.onCheckinSelected(appointment);
                }
            }
        });

        // Show the echeckin popup.
        viewModel.eCheckInPopupEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                if (appointment != null) {
                    sender.showPopup(appointment, PopupType.ECHECKIN);
                }
            }
        });

        // Open the messages component.
        viewModel.messagesEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                if (appointment != null) {
                    sender.openMessages(appointment);
                }
            }
        });

        // Open the account settings.
        viewModel.accountSettingsEvent.subscribe(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender) {
                if (sender.getContext() != null) {
                    Intent intent = AccountSettingsActivity.createIntent(sender.getContext());
                    sender.startActivity(intent);
                }
            }
        });

        // Show the questionnaire.
        viewModel.questionnaireEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentDetailViewModel.OrganizationRequest>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, AppointmentDetailViewModel.OrganizationRequest request) {
                if (request != null && !StringUtils.isNullOrEmpty(request.csn)) {
                    sender.onQuestionnaireSelected(request.csn, request.organization);
                }
            }
        });

        // Show the questionnaire popup.
        viewModel.questionnairePopupEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                if (appointment != null) {
                    sender.showPopup(appointment, PopupType.QUESTIONNAIRE);
                }
            }
        });

        // Load the provider's video-visit guide to a dialog.
        viewModel.visitGuideEvent.subscribe(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender) {
                // The dialog reports back to this fragment through onVisitGuideResponse. It is
                // shown through the activity's platform FragmentManager and is retained across
                // re-creation.
                GuideLoadingDialog dialog = GuideLoadingDialog.newInstance();
                dialog.setListener(sender);
                FragmentActivity activity = sender.getActivity();
                if (activity != null) {
                    FragmentManager manager = activity.getFragmentManager();
                    dialog.setRetainInstance(true);
                    dialog.show(manager, "appointments.pvgloading");
                }
            }
        });

        // Load custom links.
        viewModel.linksEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Dismissible>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Dismissible dismissible) {
                // Hands the dismissible to LinkLoader, which closes it once every link has loaded
                // or the fetch fails.
                sender.linkLoader.loadLinks(dismissible);
            }
        });

        // Launch a custom feature.
        viewModel.customFeatureEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, AppointmentDetailViewModel.FeatureInfo>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, AppointmentDetailViewModel.FeatureInfo info) {
                Context context = getContext();
                // Launching needs an Activity context. The feature's own intent is preferred; when
                // the feature has none, it is launched with the full feature list from the event.
                if (info != null && context instanceof Activity) {
                    CustomFeature feature = info.feature;
                    Intent featureIntent = feature.getIntent(context);
                    if (featureIntent != null) {
                        feature.launchIntent((Activity)context, featureIntent);
                    } else {
                        feature.launch((Activity)context, info.features, null);
                    }
                }
            }
        });

        viewModel.checkInCompleteEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            // Fired when a user completes an online checkin
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                // A null appointment closes the popup. Otherwise a popup that is still alive
                // selects the checked-in appointment.
                if (appointment == null) {
                    FutureAppointmentFragment.this.dismissPopup();

                } else if (sender.popupRef != null && sender.popupRef.get() != null) {
                    sender.popupRef.get().selectAppointment(appointment);
                }
            }
        });
    }

    private void bindVideoEvents(AppointmentDetailViewModel viewModel) {
        // Show or hide the start video button.
        viewModel.visitStateManager.getVisible().subscribe(this, new IPEChangeEventListener<FutureAppointmentFragment, Boolean>() {
            @Override
            public void onChange(FutureAppointmentFragment sender, Boolean oldValue, Boolean newValue) {
                // The click listener and the state binding are reapplied each time the button
                // becomes visible; a null value counts as hidden.
                if (newValue == null || !newValue) {
                    sender.startVideoButton.setVisibility(View.GONE);
                } else {
                    sender.startVideoButton.setVisibility(View.VISIBLE);
                    sender.startVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sender.videoVisitController.startVisit();
                        }
                    });
                    if (sender.viewModel != null) {
                        sender.startVideoButton.setViewModel(sender.viewModel.visitStateManager);
                    }

                    // Start the visit right away when the launching intent asked for it.
                    if (autoStartVideo) {
                        autoStartVideo = false;
                        sender.videoVisitController.startVisit();
                    }
                }
            }
        });


        // Start online check-in for the video visit.
        viewModel.checkInEvent.subscribe(this, new IPEEventInfoListener<FutureAppointmentFragment, Appointment>() {
            @Override
            public void onEvent(FutureAppointmentFragment sender, Appointment appointment) {
                final Context context = sender.getContext();
                if (context == null) {
                    return;
                }

                // Check-in requests from the view model reuse the controller's flow, which shows
                // the e-check-in dialog and resets any pending visit state.
                sender.videoVisitController.checkInOnline(context);
            }
        });
    }

    /** Remove all currently shown abstract section views.  */
    private void clearSections() {
        // This method is safe to call at any time, to show a "blank" state for the future page.
        sectionsLayout.removeAllViews();
        // Needs the view fields assigned in onCreateView. This returns the page to the blank state
        // that the view model's events then fill in.
        startVideoButton.setVisibility(View.GONE);
        externalActionsLabel.setVisibility(View.GONE);
        videoConnectingView.setVisibility(View.GONE);
    }

    private void showDetailsUnavailableAlert(OrganizationInfo orgInfo, boolean resetList) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The message differs depending on whether the patient is a proxy, or viewing their
        // own details, and depending on whether we know what organization the appointment is with.
        if (Session.getUser().isProxyUser() && Session.getLocalUserIndex() == 0) {
            if (orgInfo != null && !StringUtils.isNullOrEmpty(orgInfo.getOrganizationName())) {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getOrganizationName()),
                        context.getString(R.string.wp_alert_title_details_not_available),
                        resetList);
            } else {
                displayOkAlertForFragment(R.string.wp_alert_message_appt_details_not_available,
                        R.string.wp_alert_title_details_not_available, resetList);
            }
        } else {
            if (orgInfo != null && !StringUtils.isNullOrEmpty(orgInfo.getOrganizationName())) {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org_proxy,
                        orgInfo.getOrganizationName(),
                        Session.getCurrentPatientAccess().getNickname()),
                        context.getString(R.string.wp_alert_title_details_not_available), resetList);
            } else {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_proxy),
                        context.getString(R.string.wp_alert_title_details_not_available), resetList);
            }
        }
    }

    private void startWebBillPayment(Appointment appointment) {
        if (getContext() != null) {
            // Nothing is started when the appointment has no CSN. The result returns under code
            // 11, as native payment does.
            if (!StringUtils.isNullOrEmpty(appointment.getCsn())) {
                Intent intent = WebBillPaymentActivity.createVisitPaymentIntent(getContext(), appointment.getCsn());
                startActivityForResult(intent, 11);
            }
        }
    }

    private void startBillPayment(Appointment appointment) {
        if (getContext() == null) {
            return;
        }

        Intent intent = new Intent(getContext(), BillPaymentActivity.class);
        // The payment type travels as its ordinal, so the receiving screen must map it back using
        // the same enum order.
        intent.putExtra("PaymentContext", BillingUtil.PaymentType.VISIT_PAYMENT.ordinal());
        intent.putExtra("SelectedAppt", appointment);
        startActivityForResult(intent, 11);
    }

    private void broadcastRefresh() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Tells the appointment list to reload. Setting RESULT_OK on the hosting activity lets
        // whoever launched it know that something changed.
        Intent i = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private void showPopup(Appointment appointment, PopupType type) {
        // Dismiss any currently shown popup and show the new appropriate one.
        dismissPopup();

        BaseSelectionDialog popup = null;
        switch (type) {
            case COPAY:
                popup = CopayDetailDialog.newInstance(appointment, this);
                break;
            case ECHECKIN:
                popup = EcheckinDetailDialog.newInstance(appointment, this);
                break;
            case QUESTIONNAIRE:
                popup = QuestionnaireDetailDialog.newInstance(appointment, this);
                break;
            default:
                break;
        }
        if (popup == null) {
            return;
        }

        // popupRef and popupType are recorded only when the popup is actually shown. Without a
        // fragment manager, tracking stays cleared from dismissPopup.
        androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            popup.show(fragmentManager, COMPOSITE_COMPONENT_POPUP_TAG);
            popupRef = new WeakReference<>(popup);
            popupType = type;
        }
    }

    private void dismissPopup() {
        // The fields are cleared only when the dialog is still reachable. If the weak reference
        // was already cleared, both fields are left as they are.
        if (popupRef != null && popupRef.get() != null) {
            popupRef.get().dismiss();
            popupRef = null;
            popupType = null;
        }
    }

    private void updatePopup() {
        if (popupRef == null || popupRef.get() == null) {
            return;
        }
        // Called after returning from a child screen, so no row stays selected in the popup.
        popupRef.get().clearSelection();
    }

    @Override
    public void onVisitGuideResponse(GetVisitGuideResponse response) {
        // The guide arrives as raw bytes and is shown in a PdfFragment hosted by a component
        // activity.
        if (response == null || getContext() == null) {
            return;
        }

        PdfFragment pdfReader = PdfFragment.newInstanceFromBytes(getContext(),
                response.getData(), null, true);

        Intent intent = ComponentActivity.makeIntent(getContext(), pdfReader);
        startActivity(intent);
    }

    @Override
    public void onAppointmentSelected(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // An appointment without a CSN cannot be checked in, so an error toast is shown instead.
        // The result returns under code 13.
        if (StringUtils.isNullOrEmpty(appointment.getCsn())) {
            ToastUtil.makeErrorToast(context, R.string.wp_generic_servererror, 0).show();
            return;
        }
        startActivityForResult(WebCheckInOnlineActivity.createIntent(context, appointment.getCsn(), appointment.getOrgInfo(),
                appointment.isAdmission(), false, appointment.isEVisit()), 13);
    }

    public void openMessages(Appointment appointment) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Opens the messages screen. The appointment is not passed along.
        startActivity(new Intent(context, MessagesActivity.class));
    }

    @Override
    public void onCheckinSelected(Appointment appointment) {
        Context context = getContext();
        if (context != null && !StringUtils.isNullOrEmpty(appointment.getCsn())) {
            Intent intent = WebPostCheckInOnlineActivity.createIntent(context, appointment.getCsn(), appointment.getOrgInfo());
            // A null intent from the post check-in factory is shown as a server error toast. A
            // successful launch returns under code 14.
            if (intent != null) {
                startActivityForResult(intent, 14);
            } else {
                ToastUtil.makeErrorToast(context, R.string.wp_generic_servererror, 0).show();
            }
        }
    }

    @Override
    public void onRowSelected(final Appointment appointment, CopaySelectionItemViewModel.PaymentMode paymentMethod) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Switching on the enum needs a non-null payment mode. CONFIRM_NATIVE asks the user before
        // opening native payment, and any mode not listed here does nothing.
        switch (paymentMethod) {
            case MOBILE_OPTIMIZED:
                startWebBillPayment(appointment);
                break;
            case NATIVE:
                startBillPayment(appointment);
                break;
            case CONFIRM_NATIVE:
                AppointmentDialogs.showCopayDialog(context, new WaitListActionCallback() {
                    @Override
                    public void onComplete() {
                        startBillPayment(appointment);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onQuestionnaireSelected(String csn, OrganizationInfo orgInfo) {
        Context context = getContext();
        // A null intent from the questionnaire factory shows an error toast. A successful launch
        // returns under code 15.
        if (context != null && !StringUtils.isNullOrEmpty(csn)) {
            Intent intent = WebAppointmentQuestionnairesActivity.newIntent(context, csn, orgInfo);
            if (intent != null) {
                startActivityForResult(intent, 15);
            } else {
                ToastUtil.makeErrorToast(context, R.string.wp_generic_servererror, 0).show();
            }
        }
    }

    @Override
    public void onPopupDismissed(BaseSelectionDialog dialog) {
        // Once the popup is gone nothing is tracked, so dismissPopup and updatePopup do nothing
        // and onCreateView has no type to re-attach.
        popupRef = null;
        popupType = null;
    }


    /**
     * Fetches custom links and keeps the given dismissible open until the DownloadTracker reports
     * that every feature has loaded.
     */
    private class LinkLoader {
        private Dismissible videoLinks;
        private DownloadTracker linkDialog = new DownloadTracker(new DownloadTracker.CompletionListener() {
            @Override
            public boolean isPaused() {
                // An absent or finishing activity counts as paused.
                if (getActivity() != null) {
                    return getActivity().isFinishing();
                }
                return true;
            }

            @Override
            public void onAllLoaded() {
                if (videoLinks != null) {
                    videoLinks.dismiss();
                }
            }
        });

        /**
         * Records a session flag and caches the fetched features in the session before the tracker
         * loads them. A null feature list or a failed fetch closes the dismissible at once.
         */
        private void loadLinks(final Dismissible dismissible) {
            videoLinks = dismissible;
            Session.put("keep_appointmentLinksLoaded", true);
            CustomLinkService.getCustomLinks(new CustomLinkService.CustomFeatureCallback() {
                @Override
                public void onFeatureListLoaded(DataContainer<CustomFeature> features) {
                    if (features != null) {
                        ArrayList<CustomFeature> customFeatures = features.getObjects();
                        Session.setUpcomingApptLinks(customFeatures);
                        linkDialog.loadFeatures(getContext(), customFeatures);
                    } else if (dismissible != null) {
                        dismissible.dismiss();
                    }
                }

                @Override
                public void onFeatureLoadFailed(ServiceResult error) {
                    if (dismissible != null) {
                        dismissible.dismiss();
                    }
                }

            });
        }
    }

    /**
     * Pins the scroll offset for a short time by snapping back on every scroll change, then drops
     * the listener when a Timer fires.
     */
    private class ScrollPreserver {
        private ViewTreeObserver.OnScrollChangedListener scrollListener;
        private TimerTask scrollTask;
        private Timer scrollTimer;

        private void preserveScroll(int timeMs) {
            // Only one pin is active at a time: the previous listener is removed before a new one
            // is added.
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

            // The offset is captured once, so every scroll change during the window returns the
            // view to where it was when this was called.
            final int scrollY = scrollView.getScrollY();//start position
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    scrollView.scrollTo(scrollView.getScrollX(), scrollY);
                }
            };
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            // The task reads the scrollListener field when it runs, so a previous timer left
            // running would remove the new listener early. Cancelling it avoids that.
            if (scrollTask != null) {
                scrollTask.cancel();
            }

            // Automatically removes the scroll listener after the timer runs out.
            scrollTask = new TimerTask() {
                @Override
                public void run() {
                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            };
            scrollTimer = new Timer();
            scrollTimer.schedule(scrollTask, timeMs);
        }
    }

    /**
     * Drives starting a video visit. pendingTask is non-null while an init call is in flight and
     * blocks a new start. awaitingInput marks the cancel dialog as open. videoResponse holds a
     * response that arrived during that dialog. joiningVisit tracks waiting for a full conference.
     * resetVisit returns the pending, dialog and response state to idle.
     */
    private class VideoVisitController {
        private FutureAppointmentFragment fragment;
        private ServiceTask<String> pendingTask;
        private boolean awaitingInput = false;
        private InitVideoResponse videoResponse;
        private boolean joiningVisit = false;

        private VideoVisitController(FutureAppointmentFragment future) {
            fragment = future;
        }

        private void startVisit() {
            // Repeated taps are ignored while an init call is outstanding.
            if (pendingTask != null) {
                return; // Still trying to start a visit.
            }

            Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            if (appointment == null) {
                return;
            }
            // A positive FDI id goes to joinVisit. Anything else is started only when the device
            // supports video, through confirmVisit.
            if (appointment.getFdiId() > 0) {
                joinVisit(appointment);
            } else if (MyChartManager.isVideoSupported()) {
                confirmVisit(appointment);
            }
        }

        /**
         * Maps each cannot-join reason to an action. For OUTSIDE_WINDOW, alert picks between the
         * test-succeeded alert and the too-early alert with earlyStart. joinVisit passes false
         * with the appointment's early start; confirmVisit and onInitFailed pass true.
         */
        private void handleInitError(InitVideoResponse.CannotJoinReason reason, Context context, boolean alert, int earlyStart) {
            if (reason == InitVideoResponse.CannotJoinReason.CONFERENCE_FULL) {
                startWaiting();
            } else if (reason == InitVideoResponse.CannotJoinReason.ECHECK_IN_INCOMPLETE) {
                checkInOnline(context);
            } else if (reason == InitVideoResponse.CannotJoinReason.OUTSIDE_WINDOW) {
                if (alert) {
                    AppointmentDialogs.showVideoTestSucceededAlert(context);
                } else {
                    AppointmentDialogs.showVideoTooEarlyAlert(context,
                            earlyStart);
                }
            } else if (reason == InitVideoResponse.CannotJoinReason.HAS_DENY_JOINING_VISIT_SECURITY_POINT) {
                AppointmentDialogs.showNotAllowedToJoinAlert(context);
            } else if (reason == InitVideoResponse.CannotJoinReason.RULE_PREVENTING_JOINING_VIDEO_VISIT) {
                AppointmentDialogs.showCannotJoinAlert(context);
            } else {
                AppointmentDialogs.showVideoInitFailedAlert(context);
            }
        }

        private void joinVisit(final Appointment appointment) {
            final Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            // Joinability is checked locally first, and the provider status is queried only when
            // the appointment allows joining.
            if (!appointment.canJoinVideoVisit()) {
                handleInitError(appointment.getCannotJoinReason(), context, false, appointment.getEarlyStartDuration());
                return;
            }

            checkProviderStatus(appointment);
        }

        private void joinNativeVisit(Appointment appointment) {
            // The connecting view that checkProviderStatus may have shown is hidden before the
            // telemedicine feature opens.
            videoConnectingView.setVisibility(View.GONE);

            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                TelemedicineUtil.openFeature(appointment, activity);
            }
        }

       /**
        * Checks, in order, that the appointment is joinable, that the video hardware is present,
        * and that the camera, microphone and storage permissions are granted. Only once permission
        * is granted does it go on to the provider status check.
        */
       private void confirmVisit(final Appointment a) {
           FragmentActivity activity = fragment.getActivity();
           Context context = fragment.getContext();
           if (!(activity instanceof MyChartActivity)) {
               return;
           }

           final MyChartActivity myChartActivity = (MyChartActivity)activity;
           if (!a.canJoinVideoVisit()) {
                handleInitError(a.getCannotJoinReason(), context, true, a.getEarlyStartDuration());
                return;
           }

           ActivityUtil.AlertKey alert = ActivityUtil.getVideoHardwareStatus(activity);
           if (alert != ActivityUtil.AlertKey.ALL_HARDWARE_PRESENT) {
               AppointmentDialogs.showVideoHardwareErrorAlert(activity, alert);
               return;
           }

           // Request the camera, microphone and storage permissions needed for the visit.
           PermissionHelper.requestPermissionsWithError(myChartActivity,
                   new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"},
                   R.string.wp_permissions_videovisit_rationale_title, R.string.wp_permissions_videovisit_rationale_message, PermissionHelper.ErrorDisplayMode.ALWAYS_SHOW_ERROR,
                   R.string.wp_permissions_videovisit_error_title, R.string.wp_permissions_videovisit_error_message,
                   new PermissionHelper.PermissionCallback() {
                       @Override
                       public void onAllowed() {
                           checkProviderStatus(a);
                       }

                       @Override
                       public void onCanceled() {
                           // When the rationale is cancelled, the permissions are requested again
                           // without a rationale, reusing this callback, so the cycle repeats
                           // until permission is allowed, an error is shown or the prompt is
                           // dismissed.
                           videoConnectingView.setVisibility(View.VISIBLE);
                           if (getActivity() instanceof MyChartActivity) {
                               PermissionHelper.requestPermissions(myChartActivity,
                                       new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"},
                                       PermissionHelper.ErrorDisplayMode.ALWAYS_SHOW_ERROR,
                                       R.string.wp_permissions_videovisit_error_title, R.string.wp_permissions_videovisit_error_message, this);
                           }
                       }

                       @Override
                       public void onShowError() {
                           // A refused permission or a dismissed prompt leaves the visit idle, so
                           // the button can be tapped again.
                           resetVisit();
                       }

                       @Override
                       public void onDismissed() {
                           resetVisit();
                       }
                   });
       }

        private void checkProviderStatus(final Appointment a) {
            // A positive waiting-room FDI id triggers a provider status call. The connecting view
            // is shown right after the call is issued. A connected provider, or a failed status
            // call, falls through to chooseVisitMode; otherwise the waiting room opens.
            if (a.getWaitingRoomFdiId() > 0) {
                // Appt is a waiting room appointment, but we don't know if the prov has joined or
                // not, so check the status with a web-service to be sure.
                TelemedicineUtil.getProviderStatus(a, new TelemedicineUtil.ProviderStatusListener() {
                    @Override
                    public void onSuccess(GetProviderStatusResponse response) {
                        if (response.getProviderConnected()) {
                            // Provider is connected already, so it should be a normal native visit.
                            chooseVisitMode(a);
                        } else {
                            // Provider is not yet connected, so we want to display the waiting room.
                            openWaitingRoom(a);
                        }
                    }

                    @Override
                    public void onError(ServiceResult error) {
                        // Just treat this the same as if it is a plain native visit. The normal
                        // join logic will handle any errors we may encounter.
                        chooseVisitMode(a);
                    }
                });
                videoConnectingView.setVisibility(View.VISIBLE);
            } else {
                // Not a waiting room appointment, so continue the native visit flow.
                chooseVisitMode(a);
            }
        }

        private void chooseVisitMode(Appointment a) {
            // Join a native visit when the appointment has one, otherwise connect through video.
            if (a.getFdiId() > 0) {
                joinNativeVisit(a);
                return;
            }

            waitForProvider(a);
        }

        private void waitForProvider(final Appointment appointment) {
            fragment.videoConnectingView.setVisibility(View.VISIBLE);
            // Tapping the connecting view sets awaitingInput and opens the cancel dialog. A
            // response that arrives while the dialog is open is parked instead of acted on.
            fragment.videoConnectingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Context context = fragment.getContext();
                    if (context == null) {
                        return;
                    }

                    awaitingInput = true;
                    AppointmentDialogs.showCancelVideoVisitDialog(context, new ConnectDialogListener());
                }
            });
            // Stored so that startVisit ignores taps, and so that cancelVisit or resetVisit can
            // cancel the call.
            pendingTask = TelemedicineUtil.initVideo(appointment, new TelemedicineUtil.InitVideoListener() {
                @Override
                public void onSuccess(InitVideoResponse response) {
                    // While the dialog is open the response is parked; ConnectDialogListener then
                    // retries with it or cancels the visit.
                    if (awaitingInput) {
                        // Save the response and wait for the user to decide.
                        videoResponse = response;
                    } else {
                        // Stop the wait and continue the process.
                        fragment.videoConnectingView.setVisibility(View.GONE);
                        onVideoResponse(appointment, response);
                    }
                }

                @Override
                public void onError(ServiceResult error) {
                    fragment.onWebServiceTaskFailed(error, false);
                    // Reset the flags and state to allow the button to be restarted.
                    resetVisit();
                }
            });
        }

        private void onVideoResponse(final Appointment appointment, final InitVideoResponse response) {
            // Both branches end with resetVisit, which clears pendingTask so that the button can
            // start a new attempt.
            if (!response.isJoinable()) {
                onInitFailed(response);
                resetVisit();
            } else {
                // Waiting for a full conference ends before the video activity launches;
                // stopWaiting does nothing unless startWaiting ran first.
                stopWaiting();
                launchVidyo(appointment, response);
                resetVisit();
            }
        }

        private void onInitFailed(InitVideoResponse response) {
            final Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            InitVideoResponse.CannotJoinReason reason = response.getCannotJoinReason();

            // An already-connected patient gets its own alert. Every other failure goes to
            // handleInitError with alert set to true and an early start of 0, so OUTSIDE_WINDOW
            // shows the test-succeeded alert.
            if (response.getError() != null && response.getError().getErrorCode() != null
                && response.getError().getErrorCode() == VideoError.ErrorCode.PatientAlreadyConnected) {
                AppointmentDialogs.showVideoAlreadyConnectedAlert(context);

            } else {
                handleInitError(reason, context, true, 0);
            }
        }

        private void launchVidyo(Appointment appointment, InitVideoResponse response) {
            final Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            // Request a garbage collection before launching the video visit.
            System.gc();

            // The result comes back under code 12 and goes to handleVidyoResult, which shows any
            // error key.
            Intent intent = VidyoVisitActivity.createIntent(context, appointment, response);
            fragment.startActivityForResult(intent, 12);
        }

        private void openWaitingRoom(final Appointment appointment) {
            fragment.videoConnectingView.setVisibility(View.GONE);

            final Context context = fragment.getContext();
            if (context == null) {
                return;
            }

            Intent intent = TelehealthWaitingRoomActivity.createIntent(context, appointment);
            // Launched under code 17, which onPostLoginActivityResult has no case for.
            fragment.startActivityForResult(intent, 17);
        }

        private void checkInOnline(final Context context) {
            final Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            // Runs only when the loaded appointment has a CSN. The selected appointment starts web
            // check-in under code 13. resetVisit runs right after the dialog is shown, not after
            // the user's choice.
            if (appointment != null && !StringUtils.isNullOrEmpty(appointment.getCsn())) {
                AppointmentDialogs.showEcheckinDialog(context, appointment, new AppointmentDialogs.AppointmentCheckinListener() {
                    @Override
                    public void onAppointmentSelected(Appointment selectedApt) {
                        if (StringUtils.isNullOrEmpty(selectedApt.getCsn())) {
                            ToastUtil.makeErrorToast(context, R.string.wp_generic_servererror, 0).show();
                            return;
                        }

                        Intent intent = WebCheckInOnlineActivity.createIntent(context, selectedApt.getCsn(),
                                selectedApt.getOrgInfo(),
                                selectedApt.isAdmission(),
                                false, selectedApt.isEVisit());
                        fragment.startActivityForResult(intent, 13);
                    }
                });

                resetVisit();
            }
        }

        private void startWaiting() {
            // joiningVisit makes this run once per wait. The view model is told the video visit
            // started, and the conference-full alert is shown.
            if (joiningVisit) {
                return;
            }

            joiningVisit = true;
            if (viewModel != null) {
                viewModel.startVideoVisit();
                if (fragment.getContext() != null) {
                    AppointmentDialogs.showVideoConferenceFullAlert(fragment.getContext());
                }
            }
        }

        private void stopWaiting() {
            // Undoes startWaiting, and does nothing if no wait is active.
            if (!joiningVisit) {
                return;
            }

            joiningVisit = false;
            if (viewModel != null) {
                viewModel.endVideoVisit();
            }
        }

        private void retryVisit() {
            // Only a parked response can be retried. pendingTask is cleared without cancelling,
            // because that call has already completed.
            if (videoResponse != null) {
                pendingTask = null;
                fragment.videoConnectingView.setVisibility(View.GONE);
                fragment.videoConnectingView.setOnClickListener(null);
                Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
                if (appointment != null) {
                     onVideoResponse(appointment, videoResponse);
                }
            }
        }

        private void cancelVisit() {
            // Any in-flight init call is cancelled first. A parked joinable response means a video
            // session key exists, so the server is told about the hangup with that key before the
            // state is reset.
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }

            Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            if (videoResponse != null && videoResponse.isJoinable() && appointment != null) {
                // Let the server know the user hung up.
                TelemedicineUtil.notifyHangup(appointment, videoResponse.getVideoVisitKey(), new TelemedicineUtil.HangupListener() {
                    @Override
                    public void onError(ServiceResult error) {
                        FutureAppointmentFragment.this.onWebServiceTaskFailed(error, false);
                    }

                    @Override
                    public void onSuccess(String feedbackUrl) {
                        // No action required.
                    }
                });

            }

            resetVisit();
        }

        private void resetVisit() {
            // Does not touch joiningVisit; only stopWaiting clears it.
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            fragment.videoConnectingView.setVisibility(View.GONE);
            fragment.videoConnectingView.setOnClickListener(null);
            awaitingInput = false;
            videoResponse = null;
        }


        /**
         * dismissed makes finishDismiss run once when a negative click is followed by a dismiss.
         * For example, a negative click sets dismissed, the dismiss that follows skips
         * finishDismiss and sets dismissed back to false, and the next dialog starts clean.
         */
        private class ConnectDialogListener implements DialogHelper.YesNoListener {
            private boolean dismissed = false;

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Stops the connection. If a dismiss callback follows, finishDismiss calls
                // retryVisit, which finds no parked response after cancelVisit and does nothing.
                acceptConnect();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // The negative button does not cancel the connection; it resumes the process.
                if (!dismissed) {
                    finishDismiss();
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissed) {
                    finishDismiss();
                }
                dismissed = false;
            }

            private void finishDismiss() {
                dismissed = true;
                awaitingInput = false;
                retryVisit();
            }

            private void acceptConnect() {
                awaitingInput = false;
                cancelVisit(); // This hard ends the connection process.
            }
        }
    }

    private class NotificationPrompt {
        private void bindPrompt(AppointmentDetailViewModel viewModel) {
            // Subscribes under its own owner, unbinding any earlier subscription first, so that
            // rebinding on view re-creation does not stack prompts.
            PEBindingManager.unbind(this);
            viewModel.videoVisitEvent.subscribe(this, new IPEEventListener<NotificationPrompt>() {
                @Override
                public void onEvent(NotificationPrompt prompt) {
                    prompt.showNotificationPrompt();
                }
            });
        }

        private void showNotificationPrompt() {
            final Context context = getContext();
            if (context == null) {
                return;
            }

            // When system notifications are off, the user is offered the app's notification
            // settings. When the device's push status is already ON, an info alert is shown.
            // Otherwise the user is offered to turn push on.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                DialogHelper.showYesNoDialogFromResIds(context, R.string.wp_videovisit_notificationtitle,
                        R.string.wp_videovisit_notificationonsblockedtext, R.string.wp_generic_yes, R.string.wp_generic_no,
                        new DialogHelper.YesNoListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                                // Sets both the older app_package and app_uid extras and the
                                // platform's EXTRA_APP_PACKAGE key, so that the app notification
                                // settings screen can find this app across platform versions.
                                final String SETTINGS_ACTION = "android.settings.APP_NOTIFICATION_SETTINGS";
                                String EXTRA_APP_PACKAGE = "app_package";
                                String EXTRA_APP_UID = "app_uid";
                                String APP_PACKAGE = "android.provider.extra.APP_PACKAGE";

                                Intent intent = new Intent();
                                intent.setAction(SETTINGS_ACTION);
                                intent.putExtra(EXTRA_APP_PACKAGE, context.getPackageName());
                                intent.putExtra(EXTRA_APP_UID, context.getApplicationInfo().uid);
                                intent.putExtra(APP_PACKAGE, context.getPackageName());
                                startActivity(intent);
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, int which) {
                            }

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
            } else if (DeviceManager.getDevice().getPnStatus() == Device.PnStatus.ON) {
                DialogHelper.showAlertFromResIds(context, R.string.wp_videovisit_notificationontitle,
                        R.string.wp_videovisit_notificationontext);
            } else {
                DialogHelper.showYesNoDialogFromResIds(context, R.string.wp_videovisit_notificationtitle,
                        R.string.wp_videovisit_notificationtext, R.string.wp_generic_yes, R.string.wp_generic_no,
                        new DialogHelper.YesNoListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                                // The push status is set on the shared device object before the
                                // save call. The callbacks only show a success or failure toast.
                                DeviceManager.getDevice().setPnStatus(Device.PnStatus.ON);
                                AccountSettingsHelper.saveDevice(DeviceManager.getDevice(), false, new AccountSettingsHelper.DeviceSaveCallback() {
                                    @Override
                                    public void onSave() {
                                        ToastUtil.makeSuccessToast(context, R.string.wp_videovisit_savesuccessfultoast, 1).show();
                                    }

                                    @Override
                                    public void onFailSave() {
                                        ToastUtil.makeErrorToast(context, R.string.wp_videovisit_saveunsuccessfultoast, 1).show();
                                    }

                                    @Override
                                    public void OnServerError(ServiceResult error) {
                                        // no action required
                                    }
                                });
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, int which) {
                                // No action required.
                            }

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // No action required.
                            }
                        });
            }
        }
    }
}
