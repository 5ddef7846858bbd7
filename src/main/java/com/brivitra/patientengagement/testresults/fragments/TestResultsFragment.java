/*
 * Shows a patient's or an encounter's test results in a paged RecyclerView. It loads them from web
 * services and lays status banners over the list. Lifecycle callbacks read the context from the
 * arguments, build the views and adapter, and start the first load in onViewCreated; after that,
 * loadMore from the adapter and local broadcasts start further loads. loadResults picks one of
 * three request methods by feature flag and mode, and every success goes through handleResponse,
 * which drops replies whose request id is stale. The shared fields loadState, trackers,
 * nextPageToken and results carry paging progress between calls, and resetState clears them.
 */
package com.brivitra.patientengagement.testresults.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.TestResultsWebRequestsProvider;
import com.brivitra.patientengagement.testresults.actions.TestResultListener;
import com.brivitra.patientengagement.testresults.adapters.TestResultsAdapter;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResult;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment to display a list of test results
 */
public class TestResultsFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener,
        TestResultListener {
    /**
     * Set only in onViewCreated when an encounter context exists and the component API supplies a
     * switcher. Its fragment is placed in the switcher layout, and this fragment listens for its
     * context changes.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher chartNowSwitcher;

    /**
     * Created once in setupRecyclerView. updateAdapter pushes the current results and footer state
     * into it and skips the push while it is still null.
     */
    private TestResultsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * loadingView and recyclerView are shown one at a time: showLoading hides the list and
     * hideLoading shows it again.
     */
    private View loadingView, switcherLayout;
    private View h2gErrorBanner;
    private CommunityDataSourceRefreshView refreshBanner;

    /**
     * encounterMode starts from the context type in onCreate and is flipped by onContextSwitched.
     * happyTogetherEnabled comes from the organization's HAPPY_TOGETHER feature; together they
     * choose the request method and the paging style.
     */
    private boolean encounterMode, happyTogetherEnabled;
    private String activityTitle;
    /**
     * Organization custom strings shown before and after the list. postText is passed to the
     * adapter only once loadState is DONE.
     */
    private String preText;
    private String postText;
    /**
     * True once a response reports a DXR link outside encounter mode. It decides whether
     * updateRefreshBanner shows the banner and whether broadcast status updates are applied.
     */
    private boolean outOfDate;
    /**
     * Argument keys read by getPatientContext and onCreate. A fragment built by newInstance
     * carries either the encounter key or the patient key, never both.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ACTIVITY_TITLE";

    /**
     * Results gathered across all pages loaded so far. handleResponse appends to it; a reset or
     * context switch replaces it with a new empty list.
     */
    private List<TestResult> results;
    private LoadState loadState;
    /**
     * Per-organization paging cursors used when usesPagedLoading is true. They are sent with each
     * request and replaced by the trackers in each response.
     */
    private List<IncrementalLoadingTracker> trackers;
    /**
     * Paging cursor for the plain page-token request. resetState sets it to an empty string, which
     * requestResultsPage treats as "no token".
     */
    private String nextPageToken;

    /**
     * Raised before every request. A response is applied only if the id captured when it was sent
     * still equals this field, so a reply that arrives after a newer load started is ignored.
     */
    private int requestId = 1;

    private PatientContext patientContext;
    private EncounterContext encounterContext;

    private IComponentHost componentHost;

    /**
     * Sets up the collections and load state before any arguments are read. Callers build
     * instances through the newInstance factories, which attach the context and title as
     * arguments.
     */
    public TestResultsFragment() {
        results = new ArrayList<>();
        loadState = LoadState.NOT_LOADED;
        trackers = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements IComponentHost is kept. Otherwise applyTitle falls back to
        // setting the activity title.
        if (context instanceof IComponentHost) {
            this.componentHost = (IComponentHost) context;
        }
    }

    /**
     * Stores the encounter context under its own key, so getPatientContext later returns it in
     * preference to any patient context and onCreate turns on encounter mode.
     */
    public static TestResultsFragment newInstance(EncounterContext encounterContext, @NonNull String activityTitle) {
        TestResultsFragment fragment = new TestResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores a plain patient context, so onCreate leaves encounter mode off unless the parcelled
     * object is itself an EncounterContext.
     */
    public static TestResultsFragment newInstance(PatientContext patientContext, @NonNull String activityTitle) {
        TestResultsFragment fragment = new TestResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and adapter contents are reapplied on each resume, so they are current again
        // after returning from another screen.
        applyTitle();
        updateAdapter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the context here also fills the patientContext and encounterContext fields from
        // the arguments. Without a context the fragment skips its setup, including registering the
        // broadcast receiver.
        PatientContext pc = getPatientContext();
        if (pc == null) {
            return;
        }
        // Encounter mode depends on the runtime type of the resolved context, which is the
        // encounter context whenever one was supplied.
        encounterMode = pc instanceof EncounterContext;
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
        IPEOrganization organization = pc.getOrganization();
        if (organization != null) {
            happyTogetherEnabled = organization.supportsFeature(SupportedFeature.HAPPY_TOGETHER);
        }

        // The receiver is registered only when a context is available. onDestroy unregisters it
        // under the same condition, so the two calls pair up.
        if (getContext() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every view reference before the first load. loadResults, handleResponse and the
        // banner helpers assume these fields are set.
        View fragmentLayout = inflater.inflate(R.layout.wp_testresults_list_fragment, container, false);
        IPETheme theme = null;
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            theme = getPatientContext().getOrganization().getTheme();
            fragmentLayout.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = fragmentLayout.findViewById(R.id.wp_testreults_recyclerview);
        // Kept hidden until a load finishes. hideLoading or updateAdapter makes it visible again.
        recyclerView.setVisibility(View.GONE); // hide during initial load

        // Takes the theme resolved above, which stays null when there is no organization, so the
        // list background is then left unchanged.
        setupRecyclerView(theme);

        emptyView = fragmentLayout.findViewById(R.id.wp_testresults_empty_view);
        emptyView.setText(R.string.wp_test_results_no_data);
        emptyView.setVisibility(View.GONE);

        loadingView = fragmentLayout.findViewById(R.id.wp_testresults_loading);

        switcherLayout = fragmentLayout.findViewById(R.id.wp_testresults_parent_fragment_switcher_layout);

        refreshBanner = fragmentLayout.findViewById(R.id.wp_h2g_refresh_banner);
        // Binds the banner's tap delegate on first use and hides the banner, because outOfDate is
        // still false at this point.
        updateRefreshBanner();

        h2gErrorBanner = fragmentLayout.findViewById(R.id.wp_testresults_h2g_error_banner_container);
        h2gErrorBanner.setVisibility(View.GONE);

        IPEOrganization organization = getPatientContext().getOrganization();
        if (organization != null) {
            preText = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TestResultsPreText);
            postText = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TestResultsPostText);
            // Outside encounter mode the organization's custom test-results title replaces any
            // title from the arguments. In encounter mode the argument title is kept.
            if ((!encounterMode)) {
                activityTitle = organization.getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.TestResults);
            }
        }
        // Falls back to the built-in title when neither the arguments nor the organization
        // supplied a non-empty one.
        if (StringUtils.isNullOrEmpty(activityTitle)) {
            activityTitle = getString(R.string.wp_test_results_activity_title);
        }

        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // encounterContext was filled by getPatientContext during onCreate, so it is non-null only
        // for fragments created with an encounter context.
        if (encounterContext != null) {
            // if coming from an Encounter then gather the MyChartNow Switcher
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (componentAPI != null) {
                // Asks for a switcher bound to this encounter under the "WB_RESULTS" key. A null
                // result leaves the switcher layout as inflated.
                chartNowSwitcher = componentAPI.getContextSwitcher(encounterContext, "WB_RESULTS");
                if (chartNowSwitcher != null) {
                    showSwitcherFragment();
                    // Syncs encounterMode with the switcher's current context and starts a load.
                    // The refresh(true) below then starts a fresh load whose new requestId
                    // supersedes this one.
                    onContextSwitched(chartNowSwitcher.getSwitcherContext());
                }
            }
        } else {
            // Hide the switcher if there isn't one.
            switcherLayout.setVisibility(View.GONE);
        }
        // Starts the first load from a clean state: it resets the trackers, the page token and the
        // error banner, and clears the refresh banner.
        refresh(true);
    }

    /**
     * Embeds the switcher's own fragment as a child, so its lifecycle follows this fragment's.
     */
    private void showSwitcherFragment() {
        // This toggle/fragment comes from the MyChartNow Switcher
        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction transaction = childFM.beginTransaction();
        // replace rather than add, so a repeat call leaves a single switcher fragment in the
        // container.
        transaction.replace(R.id.wp_testresults_parent_fragment_switcher_layout, chartNowSwitcher.getFragment());
        transaction.commit();
    }

    /**
     * @param switcherContext the context that the MyChartNow Switcher is now set to
     */
    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        // after we switch the context we are viewing, reset the page
        encounterMode = switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        // Drops the rows from the previous context before the list is redrawn, so rows from both
        // contexts are never mixed.
        results = new ArrayList<>();
        updateAdapter();
        // Passing true for updateCommunityState keeps the refresh banner as it is when switching
        // to the patient view, and clears it when switching to the encounter view.
        loadResults(true, true);
    }

    /**
     * Method to set the title (either in a fragment or in an activity)
     */
    private void applyTitle() {
        //See if we should apply it to a fragment or activity
        if (componentHost != null) {
            // A component host owns the title when present; the activity title is used only when
            // there is no host.
            componentHost.setComponentTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    /**
     * Clear results and reload
     */
    private void resetAndReload() {
        // Used by the connection-update broadcast: the cleared list is shown first, then a full
        // reload starts.
        results = new ArrayList<>();
        updateAdapter();
        refresh(true);
    }

    /**
     * Sets the state of the current fragment to default, including clearing previous errors.
     */
    private void resetState() {
        loadState = LoadState.NOT_LOADED;
        // An empty token makes the next page-token request start from the first page.
        nextPageToken = "";
        trackers = new ArrayList<>();
        // Hides any error banner from the earlier load; handleResponse shows it again only when
        // some organizations are still loading.
        h2gErrorBanner.setVisibility(View.GONE);
    }

    private boolean isResultsEmpty() {
        return results.size() == 0;
    }

    /**
     * Called by the adapter when the user reaches the end of the list. It continues from the saved
     * trackers or page token rather than resetting.
     */
    @Override
    public void loadMore() {
        refresh(false);
    }

    /**
     * Load more test results
     * @param reset If true, load results from the beginning.  Otherwise, load results from the
     *              last position in which we were loading.
     */
    private void refresh(boolean reset) {
        loadResults(reset, false);
    }

    /**
     * manages the load state, invoking the web service if necessary
     * @param reset If true, load results from the beginning.  Otherwise, load results from the
     *              last position in which we were loading.
     * @param updateCommunityState If true, the refresh banner keeps its current state
     *                           (except in encounter mode, where it is cleared).
     */
    private void loadResults(boolean reset, boolean updateCommunityState) {
        // A reset clears the paging state first, so the guard below always lets a reset load
        // through.
        if (reset) {
            resetState();
            emptyView.setVisibility(View.GONE);
            // When updateCommunityState is false the banner is always cleared. When it is true,
            // only encounter mode clears it; the patient view redraws the banner with its current
            // outOfDate value.
            if (!updateCommunityState) {
                //Only clear the banner if we're actually going to immediately start loading
                outOfDate = false;
                updateRefreshBanner();
            } else {
                if (encounterMode) {
                    // Encounter mode always clears the banner
                    outOfDate = false;
                    updateRefreshBanner();
                } else {
                    //Refresh the banner with its current state
                    updateRefreshBanner();
                }
            }
        }

        // Blocks overlapping requests and stops paging once everything is loaded. ERROR,
        // NOT_LOADED and PARTIALLY_DONE all let a new request start, so a failed page can be
        // retried through loadMore.
        if (loadState == LoadState.IN_PROGRESS || loadState == LoadState.DONE) {
            return;
        }
        loadState = LoadState.IN_PROGRESS;
        // The full-screen spinner is shown only before any rows exist. Later pages rely on the
        // adapter's loading footer, which updateAdapter turns on for IN_PROGRESS.
        if (isResultsEmpty()) {
            showLoading();
        }
        // create a new request id for the current request, used to track the refresh after switching context (encounter/non-encounter) - see handleResponse
        requestId++;
        final int requestToken = requestId;

        // Three request methods are used. With HAPPY_TOGETHER on, encounter or patient
        // tracker-based requests are sent. With it off, encounter mode still uses trackers, and
        // only the patient view uses the page-token request.
        if (happyTogetherEnabled) {
            if (encounterMode) {
                // Sends the current trackers as an array snapshot. The list may be replaced by
                // handleResponse before this request completes.
                requestEncounterResults(encounterContext, trackers.toArray(new IncrementalLoadingTracker[trackers.size()]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse response) {
                        handleCompletion(response);
                    }

                    /**
                     * Passes the response on together with the id of this request.
                     * @param response The response.
                     */

                    public void handleCompletion(final TestResultListResponse response) {
                        handleResponse(response, requestToken);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        // Any failure ends the load in the ERROR state with a toast. Rows already
                        // shown stay in place.
                        showLoadError();
                    }
                });
            } else {
                // Patient-wide tracker request. Its completion also carries the DXR link flag that
                // drives the refresh banner.
                requestPatientResults(getPatientContext(), trackers.toArray(new IncrementalLoadingTracker[trackers.size()]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse response) {
                        handleCompletion(response);
                    }

                    /**
                     * Passes the response on together with the id of this request.
                     * @param response The response.
                     */

                    public void handleCompletion(final TestResultListResponse response) {
                        handleResponse(response, requestToken);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            }
        } else {
            if (encounterMode) {
                //Request the current page of data
                requestEncounterResults(encounterContext, trackers.toArray(new IncrementalLoadingTracker[0]), new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse response) {
                        handleCompletion(response);
                    }

                    /**
                     * Passes the response on together with the id of this request.
                     * @param response The response.
                     */
                    public void handleCompletion(final TestResultListResponse response) {
                        handleResponse(response, requestToken);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            } else {
                //Request the current page of data
                requestResultsPage(getPatientContext(), nextPageToken, new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse response) {
                        handleCompletion(response);
                    }

                    /**
                     * Passes the response on together with the id of this request.
                     * @param response The response.
                     */
                    public void handleCompletion(final TestResultListResponse response) {
                        handleResponse(response, requestToken);
                    }
                }, new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        showLoadError();
                    }
                });
            }
        }
    }

    /**
     * Requests more encounter-specific results from the server.
     * @param context The encounter context.
     * @param trackers The trackers for incremental loading from the last position.
     * @param completeListener The listener to invoke when the webrequest completes successfully.
     * @param errorListener The listener to invoke on error of the webrequest.
     */
    private void requestEncounterResults(EncounterContext context, IncrementalLoadingTracker[] trackers, final OnWebServiceCompleteListener<TestResultListResponse> completeListener, OnWebServiceErrorListener errorListener) {
        // Both identifiers stay null when the encounter has no encounter object, and they are sent
        // as null parameters in that case.
        String contactCsn = null;
        String uci = null;
        IPEEncounter encounter = context.getEncounter();

        if (encounter != null) {
            contactCsn = encounter.getContactSerialNumber();
            uci = encounter.getUniqueContactIdentifier();
        }

        // The cast assumes the provider returns the concrete WebService, which is needed here for
        // addParameter and getCommunityLinks.
        final WebService webService = (WebService) TestResultsWebRequestsProvider.getInstance().getEncounterTestResults(context, trackers, true, contactCsn, uci, true);
        webService.addParameter("NowEncounterCSN", contactCsn)
                .addParameter("NowEncounterUCI", uci)
                .addParameter("nextLabMaps", trackers)
                .addParameter("showExternal", true)
                .setOnCompleteListener(new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse response) {
                        handleCompletion(response);
                    }

                    /**
                     * Attaches the community organizations and then invokes the completion listener.
                     * @param response The response.
                     */
                    public void handleCompletion(final TestResultListResponse response) {
                        // The organizations come from the web service object once the call
                        // completes, not from the response body. handleResponse uses them to build
                        // the error banner.
                        response.setOrganizations(webService.getCommunityLinks());
                        completeListener.onWebServiceComplete(response);
                    }
                })
                .setOnErrorListener(errorListener)
                .execute();
    }

    /**
     * Requests more patient-specific results from the server.
     * @param trackers The trackers for incremental loading from the last position.
     * @param completeListener The listener to invoke when the webrequest completes successfully.
     * @param errorListener The listener to invoke on error of the webrequest.
     */
    private void requestPatientResults(PatientContext context, IncrementalLoadingTracker[] trackers, final OnWebServiceCompleteListener<TestResultListResponse> completeListener, OnWebServiceErrorListener errorListener) {
        // Same as the encounter request without the encounter identifiers. The cast again assumes
        // the concrete WebService type.
        final WebService webService = (WebService) TestResultsWebRequestsProvider.getInstance().getIncrementalTestResults(context, trackers, true, true);

        webService.addParameter("nextLabMaps", trackers)
                .addParameter("showExternal", true)
                .setOnCompleteListener(new OnWebServiceCompleteListener<TestResultListResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultListResponse response) {
                        handleCompletion(response);
                    }

                    /**
                     * Attaches the community organizations and the DXR link flag and then invokes the completion listener.
                     * @param response The response.
                     */
                    public void handleCompletion(final TestResultListResponse response) {
                        // Copies the service's community links onto the response so the shared
                        // handleResponse path can read them.
                        response.setOrganizations(webService.getCommunityLinks());
                        // handleResponse uses it to decide whether to show the refresh banner.
                        response.setHasDxrLink(webService.isHasDxrLink());
                        completeListener.onWebServiceComplete(response);
                    }
                })
                .setOnErrorListener(errorListener)
                .execute();
    }

    /**
     * Builds the plain paged list request. Only its URL changes from page to page.
     */
    private void requestResultsPage(PatientContext context, String pageToken, OnWebServiceCompleteListener<TestResultListResponse> listener, OnWebServiceErrorListener errorListener) {
        IWebService<TestResultListResponse> webService = TestResultsWebRequestsProvider.getInstance().getTestResultList(context)
                .setOnCompleteListener(listener)
                .setOnErrorListener(errorListener);
        // The URL can be extended only on the concrete WebService. For any other implementation
        // the request runs with the provider's URL unchanged.
        if (webService instanceof WebService) {
            // A null or empty token appends the literal "(null)" to the base URL; otherwise the
            // token itself is appended.
            webService.setUrl(((WebService)webService).getUrl() + (StringUtils.isNullOrEmpty(pageToken) ? "(null)" : pageToken));
        }
        webService.execute();
    }

    /**
     * retrieve the patient context either from variables holding it or by getting it from the arguments
     * @return the PatientContext
     */
    private PatientContext getPatientContext() {
        // Read the contexts from the arguments if we don't have local references yet.
        // If both are set, encounterContext takes precedence.
        if (encounterContext == null && getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            // The arguments are read only while the field is still null, so later calls reuse the
            // stored objects.
            encounterContext = (EncounterContext) getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if (patientContext == null && getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = (PatientContext) getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        // If patientContext wasn't found but encounterContext was found, then copy it into patientContext.
        if (patientContext == null && encounterContext != null) {
            // An EncounterContext is also a PatientContext, so patientContext always has a value
            // once either argument is present.
            patientContext = encounterContext;
        }

        // Returns null when neither key is present in the arguments; callers such as onCreate
        // check for this.
        return encounterContext != null ? encounterContext : patientContext;
    }

    /**
     * True when paging by trackers, where hasMoreToLoad decides completion. False when paging by
     * page token, where an empty next link decides completion.
     */
    private boolean usesPagedLoading() {
        return happyTogetherEnabled || encounterMode;
    }

    /**
     * Sets the tracker information and adds the new results to the current set of results. Shows the
     * empty view if there are no results.
     * This must be invoked with a corresponding requestToken to validate that the loading is still in the same context
     * as the request when this was created.
     * @param response The validated response.
     * @param requestToken The id for the request.
     */
    private void handleResponse(final TestResultListResponse response, int requestToken) {
        // Drops replies to superseded requests and replies that arrive after the fragment has
        // detached, before any view is touched.
        if (requestToken != requestId || getContext() == null) {
            return;
        }

        hideLoading();
        // Saved in both paging styles, but only the page-token style reads it on the next request.
        nextPageToken = response.getNextLabLink();
        if (usesPagedLoading()) {
            // The tracker list becomes a fixed-size view over the response array. It is only read
            // until resetState replaces it.
            trackers = Arrays.asList(response.getNextLabTrackers());
            // For example, with two trackers of which one is not done, hasMoreToLoad is true and
            // the state becomes PARTIALLY_DONE, so loadMore can fetch again.
            loadState = !hasMoreToLoad() ? LoadState.DONE : LoadState.PARTIALLY_DONE;
        } else {
            trackers = new ArrayList<>();
            // An empty next link marks the last page and makes the adapter show postText.
            loadState = nextPageToken.equals("") ? LoadState.DONE : LoadState.PARTIALLY_DONE;
        }

        List<TestResult> newResults = Arrays.asList(response.getTestResults());
        //Outside of encounter mode, show the refresh banner if the response asks for it
        if (!encounterMode && !outOfDate && response.hasDxrLink()) {
            outOfDate = true;
            updateRefreshBanner();
        }

        // New rows are appended, so results holds every page loaded since the last reset or
        // context switch.
        results.addAll(newResults);

        // The empty view depends on the combined list rather than this page, so an empty later
        // page keeps the existing rows on screen.
        if (results.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            // only update the adapter if we have results to display
            updateAdapter();
        }

        // Runs after the trackers are updated, because filterOrganizations reads them to find
        // organizations that are still loading.
        showH2GErrorBanner(response.getOrganizations());
    }

    /**
     * Filters out organizations that have finished loading results from.
     * @param organizations The organizations to filter.
     * @return The list of organizations whose accounts are still loading.
     */
    private List<PEOrganizationInfo> filterOrganizations(List<PEOrganizationInfo> organizations) {
        List<PEOrganizationInfo> filteredOrganizations = new ArrayList<>();
        // A null or empty input yields an empty list, which leaves the error banner hidden.
        if (organizations == null || organizations.size() == 0) {
            return filteredOrganizations;
        }

        //Return no organizations if the trackers are blank
        if (trackers.size() == 0) {
            return filteredOrganizations;
        }

        // Collects the IDs of organizations whose tracker reports done. Duplicate IDs merge in the
        // set.
        Set<String> doneOrganizations = new HashSet<>();
        for (IncrementalLoadingTracker tracker : trackers) {
            if (tracker.isDone()) {
                doneOrganizations.add(tracker.getOrganization().getOrganizationID());
            }
        }

        // Keeps each organization that has no done tracker, including organizations with no
        // tracker at all.
        for (PEOrganizationInfo org : organizations) {
            if (!doneOrganizations.contains(org.getOrganizationID())) {
                filteredOrganizations.add(org);
            }
        }

        return filteredOrganizations;
    }

    /**
     * @return true if there may be more results left to load.
     */
    private boolean hasMoreToLoad() {
        // No trackers counts as more to load. A response without trackers therefore leaves the
        // state at PARTIALLY_DONE.
        if (trackers.size() == 0) {
            return true;
        }
        // A single tracker is judged by whether it has a next item ID rather than by its done
        // flag. An empty ID means finished.
        if (trackers.size() == 1) {
            return !trackers.get(0).getNextItemId().equals("");
        }

        //More to load while any tracker is not done
        for (IncrementalLoadingTracker tracker : trackers) {
            // Any unfinished tracker means more to load. For example, three trackers with one not
            // done returns true.
            if (!tracker.isDone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a failure in the web service.
     */
    private void showLoadError() {
        // Skips UI work after detach, since the toast needs a context.
        if (getContext() == null) {
            return;
        }

        hideLoading();
        // ERROR lets the next loadMore or reset try again, because loadResults blocks only
        // IN_PROGRESS and DONE.
        loadState = LoadState.ERROR;
        // let the user know we had problems retrieving lab results
        ToastUtil.makeToast(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
    }

    private void showLoading() {
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early without creating the adapter when there is no context or patient context.
     * updateAdapter then skips its item update.
     */
    private void setupRecyclerView(IPETheme theme) {
        if (getContext() == null || getPatientContext() == null) {
            return;
        }
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        String interconnectUrl = "";
        // In encounter mode the adapter starts with the encounter's interconnect URL; otherwise it
        // starts empty until updateAdapter provides the patient's URL.
        if (encounterMode && encounterContext.getEncounter() != null) {
            interconnectUrl = encounterContext.getEncounter().getUrl(UrlType.Interconnect);
        }

        adapter = new TestResultsAdapter(
                getPatientContext(),
                new ArrayList<TestResult>(),
                interconnectUrl,
                getPatientContext().getPatient() != null && getPatientContext().getPatient().isAllowedFor("LABDETAILS"),
                activityTitle
        );

        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter calls back into this fragment for loadMore, result taps and show-more
        // clicks.
        adapter.setListener(this);

        if (theme != null) {
            recyclerView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    private void updateAdapter() {
        // Also clears the visibility set in onCreateView, so after onResume the list is shown even
        // before the first response arrives.
        recyclerView.setVisibility(View.VISIBLE);

        String interconnectUrl = "";
        // The URL is chosen by the current mode, so it follows the switcher: the encounter's URL
        // in encounter mode and the patient's URL otherwise.
        if (encounterMode && encounterContext.getEncounter() != null) {
            interconnectUrl = encounterContext.getEncounter().getUrl(UrlType.Interconnect);
        } else if (!encounterMode && getPatientContext().getPatient() != null) {
            interconnectUrl = getPatientContext().getPatient().getUrl(UrlType.Interconnect);
        }

        if (adapter != null) {
            // postText appears only once loading is DONE. The loading footer shows while a request
            // is running or more pages remain.
            adapter.setItems(preText, loadState == LoadState.DONE ? postText : null,
                    results, loadState == LoadState.IN_PROGRESS
                            || loadState == LoadState.PARTIALLY_DONE, interconnectUrl);
        }
    }

    private void showH2GErrorBanner(final List<PEOrganizationInfo> organizations){
        // Only organizations whose trackers are not done count as errors. If none remain, the
        // banner keeps its current visibility.
        List<PEOrganizationInfo> orgsWithError = filterOrganizations(organizations);

        if (orgsWithError.size() == 0) {
            return;
        }

        h2gErrorBanner.setVisibility(View.VISIBLE);

        TextView bannerText = h2gErrorBanner.findViewById(R.id.wp_testresults_h2g_error_banner);
        // Rewrites the text on every call. Visibility is reset only by resetState, so the banner
        // stays shown across later pages.
        bannerText.setText(getString(R.string.wp_test_results_h2g_error));


        h2gErrorBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IH2GOrgPopupComponentAPI orgPopupComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
                // The popup receives the full organization list given to this method, not the
                // filtered one used to decide whether to show the banner.
                DialogFragment orgFragment = orgPopupComponent.getOrgPopupDialog(organizations, getString(R.string.wp_test_results_h2g_error_popup_title));
                FragmentManager fragmentManager = getFragmentManager();
                // A null fragment manager means the fragment is detached, so the popup is not
                // shown.
                if (fragmentManager != null) {
                    final String TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT = ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT";
                    orgFragment.show(fragmentManager, TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT);
                }
            }
        });

        // Right-to-left layouts align the banner text to the end edge, with alignment taken from
        // gravity.
        if(getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            bannerText.setGravity(Gravity.END);
            bannerText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Binds the tap delegate the first time only, then shows or hides the banner according to
     * outOfDate.
     */
    private void updateRefreshBanner() {
        final IH2GManageMyAccountComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);
        // The isBound check means the delegate and colors are attached once per banner view. This
        // needs the context's organization and theme to be non-null.
        if (!refreshBanner.isBound()) {
            IPETheme theme = getPatientContext().getOrganization().getTheme();
            refreshBanner.bindDelegate(new CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate() {
                @Override
                public void onRefreshBannerTapped() {
                    // A tap opens the community update screen for test results only when that
                    // component API exists and returns an intent.
                    if (componentAPI != null) {
                        Intent data = componentAPI.getCommunityUpdateIntent(getPatientContext(), getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.TESTRESULT);
                        if (data != null) {
                            startActivity(data);
                        }
                    }
                }
            }, theme.getRefreshBannerBackgroundColor(), theme.getRefreshBannerTextColor());
        }

        if (outOfDate) {
            if (componentAPI != null) {
                if (componentAPI.isManageMyAccountEnabled()) {
                    componentAPI.openUrl("47");
                    componentAPI.launchManageMyAccount(getContext());
                } else {
                    refreshBanner.showStatus(getString(R.string.wp_test_results_activity_title).toLowerCase(), R.string.wp_community_organization_out_of_date_warning_testresult, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                    refreshBanner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With outOfDate false the banner is hidden, whichever branch above is taken.
            refreshBanner.setVisibility(View.GONE);
        }
    }

    /**
     * This receiver listens for 2 broadcasted intents:
     *  1) COMMUNITY_CONNECTION_UPDATE: clears the results and reloads them.
     *  2) COMMUNITY_REFRESH_BANNER_NEED_UPDATE: updates the refresh banner with the broadcast status.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action becomes an empty string, which matches no case, so the
            // broadcast is ignored.
            String action = (intent == null || intent.getAction() == null) ? "" : intent.getAction();
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    // A changed community connection invalidates every page loaded so far, so the
                    // list is cleared and reloaded from the start.
                    resetAndReload();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // Takes the status from the broadcast extra and applies it only while the
                    // banner is already relevant, that is, while outOfDate is true.
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    if (outOfDate) {
                        refreshBanner.showStatus(
                                getString(R.string.wp_test_results_activity_title).toLowerCase(),
                                R.string.wp_community_organization_out_of_date_warning_testresult,
                                status
                        );
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the conditional registration in onCreate.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void onTestResultClick(TestResult testResult) {
        // Wraps the tapped result's single source organization in a list for the data-source
        // dialog, with the result's name passed to the dialog.
        List<PEOrganizationInfo> orgsWithError = new ArrayList<>();
        orgsWithError.add(testResult.getOrganizationInfo().toPEOrganizationInfo());
        DialogFragment orgFragment = H2GDataSourceFragment.newInstance(orgsWithError, testResult.getName(), true);
        FragmentManager fragmentManager = getFragmentManager();
        // Skipped when detached, as with the other dialogs.
        if (fragmentManager != null) {
            final String tagFragmentTestResultsH2GOrgAlert = ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT";
            orgFragment.show(fragmentManager, tagFragmentTestResultsH2GOrgAlert);
        }
    }

    @Override
    public void onShowMoreClick(String content) {
        // Builds an alert with no title that shows the given content under the current
        // organization context, with a plain OK button.
        AlertUtil.AlertDialogFragment alert = AlertUtil.createAlert(ContextProvider.getInstance().getOrganizationContext(), null, content);
        alert.setOkButton(getContext(), null);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            alert.show(fm, null);
        }
    }

    /**
     * Load states of the list. NOT_LOADED, ERROR and PARTIALLY_DONE let a new request start, while
     * IN_PROGRESS and DONE block one. The adapter footer shows for IN_PROGRESS and PARTIALLY_DONE.
     */
    private enum LoadState {
        NOT_LOADED,
        ERROR,
        IN_PROGRESS,
        DONE,
        PARTIALLY_DONE
    }
}
