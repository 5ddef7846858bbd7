/*
 * Lists a patient's test results page by page and opens a detail screen when a result is tapped.
 * loadData calls start() only when loadInProgress flips from false to true. Each successful page
 * appends to testResults, stores the paging state and calls displayData, which refreshes the
 * adapter and decides whether more pages remain. There are two paging schemes: with the H2G flag
 * each request carries one IncrementalLoadingTracker per organization, and otherwise a single
 * nextLabLink string is passed back to the server. getRetainedData and restoreRetainedData carry
 * the list, the paging state and the scroll position across activity recreation.
 */
package epic.mychart.android.library.testresults;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.custominterfaces.Cancelable;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.GrowableListView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.EndlessScrollListener;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the Test Results activity which allows the user to list all test results for a user.
 */
public class TestResultsActivity extends TitledMyChartActivity implements Cancelable
{
    /**
     * Handed to the adapter in setupViews; each page's results are appended here, and
     * refreshResults then notifies the adapter.
     */
    private ArrayList<TestResultHeader> testResults;
    /**
     * Per-organization paging state for the H2G path. It is null until the first H2G response
     * arrives, and hasPendingOrganizations treats null as still pending.
     */
    private List<IncrementalLoadingTracker> loadingTrackers;
    private TestResultListAdapter adapter;
    private GrowableListView resultsList;
    private TextView preText;
    private TextView postText;
    private View loadingContainer;
    /**
     * First visible row and its pixel offset from the top. restoreRetainedData fills them and
     * setupViews applies them; both stay 0 on a fresh start.
     */
    private int scrollPosition;
    private int scrollOffset;
    private boolean hasRestoredState;
    private boolean hasLoaded;
    private boolean isH2GEnabled;
    /**
     * Set by loadData while a page request runs and cleared after a successful page is displayed;
     * getCancelled returns this same object.
     */
    private final AtomicBoolean loadInProgress = new AtomicBoolean(false);
    /**
     * Paging token for the non-H2G path. The initial value is what the first getList call sends,
     * each response replaces it, and a null or empty value ends paging.
     */
    private String nextLabLink = "-1";
    /**
     * Organizations named in the last H2G response; they are compared with the trackers to find
     * the ones still loading.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();

    /**
     * Initial start up.  Creates the test result list and reads the H2G feature flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If there's a list, we've already loaded.
        if(testResults == null)
        {
            // A new list is created only when none exists, so a list that is already present is
            // kept.
            testResults = new ArrayList<>(25);
        }
        // Read once here; start and updateListState use it to choose the paging scheme.
        isH2GEnabled = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);
    }

    /**
     * Starts loading the testResult list.
     */
    @Override
    public void start() {
        // Determine which web service version to use based on your current feature flags
        if (isH2GEnabled) {
            ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(OrganizationGroup result) {

                    // The XML returned by the group's getName is parsed as a
                    // GetTestResultsResponse, giving the page of results and the updated trackers.
                    TestResultsResponse response = XmlUtils.parseObject(result.getName(), "GetTestResultsResponse", TestResultsResponse.class);
                    organizations = result.getOrganizations();
                    // Results are appended while trackers are replaced, so the next request
                    // continues each organization from its NextItemID.
                    testResults.addAll(response.getTestResults().getObjects());
                    loadingTrackers = response.getLoadingTrackers();
                    hasLoaded = true;
                    displayData();
                    // Cleared only after displayData, so the scroll listener cannot start another
                    // page while this one is still being applied.
                    loadInProgress.set(false);
                }

                @Override
                public void onFailure(ServiceResult result) {
                    handleServiceError(result, true);
                }
            });
            task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            try {
                task.setShowLoading(false);
                // The raw response is read as an OrganizationGroup; parsing into
                // TestResultsResponse happens in onSuccess.
                task.setResultClass(OrganizationGroup.class);
                // The request embeds the current trackers, so repeated calls page forward.
                // External organizations are always requested from here.
                task.post("TestResults/List", buildRequestXml(true), Session.getLocalUserIndex());
            } catch (IOException e) {
                // A failure to build the request is wrapped in a ServiceResult, so it takes the
                // same error path as a failed call.
                ServiceResult result = new ServiceResult();
                result.setError(e);
                handleServiceError(result, true);
            }
        } else {
            ServiceTask<DataContainer<TestResultHeader>> task = new ServiceTask<>(this, new ServiceCallback<DataContainer<TestResultHeader>>() {
                @Override
                public void onSuccess(DataContainer<TestResultHeader> result) {

                    testResults.addAll(result.getObjects());
                    // The server's NextLabLink becomes the token for the next getList call; when
                    // it comes back null or empty, updateListState stops paging.
                    nextLabLink = (String) result.getExtras().get("NextLabLink");
                    hasLoaded = true;
                    displayData();
                    loadInProgress.set(false);
                }

                @Override
                public void onFailure(ServiceResult result) {
                    handleServiceError(result, true);
                }
            });

            task.setShowLoading(false);
            // The single-element array passes the current nextLabLink as the argument of the list
            // request.
            task.getList("testList", new String[]{nextLabLink}, TestResultHeader.class, "Test");
        }
    }

    /**
     * Builds the GetTestResultsRequest body: one IncrementalLoadingTracker element per tracker,
     * each echoing its organization, NextItemID and Done flag, followed by showExternal. With no
     * trackers yet, as on the first call, nextLabMaps is written empty.
     */
    private String buildRequestXml(boolean showExternal) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("GetTestResultsRequest");

        writer.startElement("nextLabMaps");
        if (loadingTrackers != null) {
            for (IncrementalLoadingTracker loadingTracker : loadingTrackers) {
                writer.startElement("IncrementalLoadingTracker");
                writer.startElement("Organization");
                writer.writeElement("OrganizationID", loadingTracker.getOrganization().getOrganizationId());
                writer.writeElement("OrganizationName", loadingTracker.getOrganization().getOrganizationName());
                writer.writeElement("IsExternal", String.valueOf(loadingTracker.getOrganization().isExternal()));
                writer.endElement("Organization");
                writer.writeElement("NextItemID", loadingTracker.getNextItemId());
                writer.writeElement("Done", String.valueOf(loadingTracker.isDone()));
                writer.endElement("IncrementalLoadingTracker");
            }
        }
        writer.endElement("nextLabMaps");

        writer.writeElement("showExternal", Boolean.toString(showExternal));

        writer.endElement("GetTestResultsRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Once everything is loaded, hides the list footer and adds the footer text if it exists
     */
    private void updateListState() {
        // With H2G, paging ends only when every tracker reports done; a null tracker list counts
        // as pending, so the footer stays up.
        if (isH2GEnabled) {
            if (!hasPendingOrganizations()) {
                resultsList.hideFooter();
                addPostTextFooter();
            }
        } else if (this.nextLabLink == null || this.nextLabLink.length() == 0) {
            resultsList.hideFooter();
            addPostTextFooter();
        }
    }

    /**
     * Configures this activity's post text footer if there is one
     */
    private void addPostTextFooter()
    {
        String postTextString = BrandingStrings.getString(this, BrandingStrings.BrandingStringType.TestResultsPostText);
        // The post text is added only when there is text, the list has rows and no footer view
        // exists yet. The last check stops later calls from updateListState, which runs after
        // every page, from adding the footer twice.
        if (!StringUtils.isNullOrEmpty(postTextString) && resultsList.getCount() > 0 && resultsList.getFooterViewsCount() == 0)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerText = inflater.inflate(R.layout.wp_tes_test_results_post_text_footer, resultsList, false);
            postText = footerText.findViewById(R.id.wp_testresults_posttext_view);
            postText.setText(postTextString);
            postText.setVisibility(View.VISIBLE);

            resultsList.addFooterView(footerText);
        }
    }

    /**
     * True while any organization still has results to fetch. Example: tracker A done and tracker
     * B not done gives true, and all done gives false. An empty tracker list also gives false,
     * because no tracker is pending.
     */
    private boolean hasPendingOrganizations() {
        if (loadingTrackers == null)
            return true;
        for (IncrementalLoadingTracker tracker : loadingTrackers)
            if (!tracker.isDone())
                return true;
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_tes_test_results;
    }

    @Override
    public AtomicBoolean getCancelled()
    {
        // The cancel flag returned here is the same object that loadData uses as its load guard.
        return loadInProgress;
    }

    @Override
    public void loadData()
    {
        // compareAndSet lets only one caller start a request at a time; later calls do nothing
        // until a successful page clears the flag.
        if (loadInProgress.compareAndSet(false,true)) {
            start();
        }
    }

    /**
     * Stores the test results and other data so they can be restored later.
     * @return An object containing the test results and other data.
     */
    @Override
    protected Object getRetainedData()
    {
        SavedState state = new SavedState();
        state.testResults = testResults;
        state.nextLabLink = nextLabLink;
        state.loadingTrackers = loadingTrackers;
        state.scrollPosition = resultsList != null ? resultsList.getFirstVisiblePosition() : 0;
        // The offset is the top edge of the first visible child in pixels. It is 0 when the list
        // is empty or has not been created.
        state.scrollOffset = (resultsList != null && resultsList.getChildAt(0) != null) ? resultsList.getChildAt(0).getTop() : 0;

        return state;
    }

    /**
     * Attempts to load the data from the given saved state.
     * @param savedState  The object with test results and other data.
     *
     * @return True if the pieces of the savedState used to load test results appear valid; false otherwise.
     */
    @Override
    protected boolean restoreRetainedData(Object savedState)
    {
        // State is restored only from a SavedState that holds a non-null list. Otherwise the other
        // fields keep their values and the current hasRestoredState is returned.
        if (savedState instanceof SavedState)
        {
            SavedState state = (SavedState)savedState;
            this.testResults = state.testResults;
            if (this.testResults != null)
            {
                this.nextLabLink = state.nextLabLink;
                scrollPosition = state.scrollPosition;
                scrollOffset = state.scrollOffset;
                // Makes isDataLoaded true, so restored results can be shown without a new request.
                hasRestoredState = true;
                loadingTrackers = state.loadingTrackers;
            }
        }
        return hasRestoredState;
    }


    /**
     * Sets up the controls and data in the view
     */
    @SuppressLint("NewApi")
    @Override
    protected void setupViews()
    {
        setTitle(SpringboardFeature.TEST_RESULTS_LIST.getName(this));

        ViewGroup rootView = findViewById(R.id.wp_testresults_root);
        LayoutInflater inf = getLayoutInflater();
        // The loading overlay is inflated into the root view; showResults hides it once data
        // arrives.
        View layout = inf.inflate(R.layout.wp_loading_dialog, rootView);
        loadingContainer = layout.findViewById(R.id.Loading_Container);
        rootView.setBackgroundColor(Session.getServerSenaryColor());

        String preTextString = BrandingStrings.getString(this, BrandingStrings.BrandingStringType.TestResultsPreText);
        if(!StringUtils.isNullOrEmpty(preTextString)) {
            preText = findViewById(R.id.wp_testresults_pretext_view);
            preText.setText(preTextString);
            preText.setVisibility(View.VISIBLE);
        }

        adapter = new TestResultListAdapter(this, testResults);

        // Configure the list
        resultsList = findViewById(R.id.wp_testresults_results_list);
        resultsList.setEmptyView(findViewById(R.id.wp_testresults_empty_view));
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Positions outside the data, such as footer rows, are ignored before the list
                // lookup.
                if (position < 0 || position >= testResults.size())
                {
                    return;
                }
                TestResultHeader header = testResults.get(position);
                if(canOpenDetail(header))
                {
                    Intent detail = new Intent(TestResultsActivity.this, TestResultDetailActivity.class);

                    // clear the new flags for this lab
                    header.setRead(true);
                    // The result is marked read and the account's alerts are refreshed before the
                    // detail screen opens.
                    AlertCache.getInstance().refreshAccount(TestResultsActivity.this, Session.getCurrentPatientAccess());

                    // The detail screen receives the result id, its organization and its order
                    // name as extras.
                    detail.putExtra("id", header.getResultId());
                    detail.putExtra("fromOrganization", header.getOrganization());
                    detail.putExtra("testResultName", header.getOrderName());
                    startActivity(detail);
                }
            }
        });
        resultsList.setOnScrollListener(new EndlessScrollListener(this));
        resultsList.setAdapter(adapter);
        // Row clickability follows the LABDETAILS flag.
        resultsList.setClickable(Session.hasCurrentFlag("LABDETAILS"));
        // Applies the position restored by restoreRetainedData; on a fresh start both values are 0.
        resultsList.setSelectionFromTop(scrollPosition, scrollOffset);
        // Adjust the contents of the list based on paging details
        updateListState();
    }

    @Override
    protected void displayData()
    {
        // Shows the banner for the latest organizations and trackers first, then the refreshed
        // list, then the footer decision based on the new paging state.
        showH2GErrorBanner();
        refreshResults();
        updateListState();
    }

    @Override
    protected boolean isDataLoaded() {
        // True after either a restore or a first successful load.
        return hasRestoredState || hasLoaded;
    }

    @Override
    protected boolean isLoadingData(){
        return false;
    }

    @Override
    public void stop()
    {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void saveState(Bundle outState)
    {
    }

    /**
     * Indicates whether a detail activity for the specified test result can be opened.  Detail can be
     * opened if the lab details flag is set or if the test result's organization is external.
     * @param testResult  The test result for which to check.
     * @return True if a detail activity can be opened; false otherwise.
     */
    private boolean canOpenDetail(TestResultHeader testResult)
    {
        // Detail opens when LABDETAILS is set. Without it, only results whose organization is
        // external qualify, and a null organization gives false.
        if (Session.hasCurrentFlag("LABDETAILS"))
        {
            return true;
        }
        else if(testResult.getOrganization() != null && testResult.getOrganization().isExternal())
        {
            return true;
        }
        return false;
    }
    protected void refreshResults(){
        //reloads data into list
        adapter.notifyDataSetChanged();

        showResults();
    }

    private void showResults()
    {
        // Hides the loading overlay; the parent view is shown only if the layout contains one.
        loadingContainer.setVisibility(View.GONE);
        View parentView = findViewById(R.id.wp_testresults_parent);
        if(parentView != null){
            parentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the H2G error banner if necessary.
     */
    private void showH2GErrorBanner() {
        // Nothing is shown while no organization is still loading, including before any H2G
        // response, when organizations is empty.
        final List<OrganizationInfo> unloadedOrganizations = filterUnloadedOrganizations(organizations);
        if (unloadedOrganizations.size() == 0) {
            return;
        }

        LinearLayout errorContainer = findViewById(R.id.wp_tr_h2g_error_banner_container);
        TextView errorTextView = findViewById(R.id.wp_tr_h2g_error_banner);
        errorContainer.setVisibility(View.VISIBLE);

        errorTextView.setText(getString(R.string.wp_community_tr_error));
        // Tapping the banner opens a popup that lists the organizations still loading.
        errorContainer.setOnClickListener(view -> showOrganizationPopup(unloadedOrganizations, view));

        // In right-to-left layouts the banner text is aligned to the right.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            errorTextView.setGravity(Gravity.RIGHT);
            errorTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Shows the popup that displays a list of organizations.
     */
    private void showOrganizationPopup(List<OrganizationInfo> organizations, View organizationIndicator) {
        OrganizationInfoDialog popup = OrganizationInfoDialog.newInstance(organizations, getString(R.string.wp_community_tr_popup_title));
        popup.show(getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Returns a list of any organizations whose test results have not fully been loaded.
     */
    private List<OrganizationInfo> filterUnloadedOrganizations(List<OrganizationInfo> organizations) {

        List<OrganizationInfo> unloadedOrgs = new ArrayList<>();

        List<String> loadedOrgIds = new ArrayList<>();
        if (organizations != null && organizations.size() != 0) {
            // If organizations exist but no trackers have arrived, every organization counts as
            // unloaded and the given list itself is returned.
            if (loadingTrackers == null || loadingTrackers.size() == 0)
                return organizations;

            for (IncrementalLoadingTracker tracker : loadingTrackers)
                if (tracker.isDone())
                    loadedOrgIds.add(tracker.getOrganization().getOrganizationId());

            // Example: organizations A, B and C, with tracker A done and tracker B not done,
            // returns B and C. C has no tracker, so it counts as unloaded too.
            for (OrganizationInfo org : organizations) {
                if (!loadedOrgIds.contains(org.getOrganizationId()))
                    unloadedOrgs.add(org);
            }
        }
        // A null or empty input gives an empty list.
        return unloadedOrgs;
    }

    /**
     * Private Class that stores data from this activity that can be loaded again if the activity is destroyed.
     * Members have the same names as corresponding members in this activity.
     */
    private class SavedState
    {
        /**
         * Holds the activity's values under the same names; restoreRetainedData ignores all of
         * them when testResults is null.
         */
        ArrayList<TestResultHeader> testResults;
        List<IncrementalLoadingTracker> loadingTrackers;
        String nextLabLink;
        int scrollPosition;
        int scrollOffset;
    }
}
