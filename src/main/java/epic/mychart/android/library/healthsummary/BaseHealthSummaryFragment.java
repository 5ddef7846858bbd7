package epic.mychart.android.library.healthsummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.community.CommunityAccountManager;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class for fragments which display a list of data in a RecyclerView. It contains a
 * ProgressBar that spins when content is loading, and an empty message when there is nothing to be
 * displayed. It uses a BaseHealthSummaryAdapter to bind data to a RecyclerView.
 */
public abstract class BaseHealthSummaryFragment<T> extends MyChartFragment implements CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate, HealthSummaryRefreshListener {

    /**
     * Message to be shown when there is no data in the fragment's RecyclerView.
     */
    private TextView emptyView;

    /**
     * A View which contains the loading spinner.
     */
    protected View loadingView;

    /**
     * The fragment's RecyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * Whether or not this fragment has been inflated and its view is not null.
     */
    private boolean viewCreated;
    /**
     * Null means not loaded yet; an empty list means loaded with nothing to show. Lifecycle
     * methods depend on that difference.
     */
    protected List<T> items;
    /**
     * Set only after a successful load; banner and label code dereferences it, so it must not be
     * read before then.
     */
    private Class<T> itemClass;

    private CommunityDataSourceRefreshView refreshBanner;

    protected boolean communityEnabled;

    /**
     * Organizations reported by the community data load; a non-empty list is what makes the error
     * banner appear.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();
    private View errorBannerContainer;
    private TextView errorText;

    /**
     * Loads the data to be displayed in this fragment's RecyclerView.
     */
    abstract void loadData();

    /**
     * Gets the Message to be shown when there is no data in this fragment's RecyclerView.
     */
    abstract int getEmptyMessageId();

    /**
     * Creates an adapter to be used for displaying data in this fragment's RecyclerView.
     */
    abstract BaseHealthSummaryAdapter<T> createAdapter();

    /**
     * Called by the system when the user visibility of the view changes. Does nothing
     * if UserVisibleHint is false, and loads content only when needed.
     *
     * @param isVisibleToUser Whether the fragment is visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            return;
        }

        // Visibility can change before the view exists; in that case onViewCreated performs the
        // same load-or-show decision later.
        if (viewCreated) {
            // A null list means no load has finished yet, so the spinner is shown and a request is
            // started.
            if (items == null) {
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadData();
            }
            else {
                showContent();
            }
        }
    }

    /**
     * Called by the fragment to create and inflate the fragment's view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views.
     * @param container The parent view that this fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous
     *                           saved state
     * @return The View for this fragment's user interface, or null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_hsu_item, container, false);
        view.setBackgroundColor(Session.getServerSenaryColor());
        loadingView = view.findViewById(R.id.wp_healthsummary_loading);
        recyclerView = (RecyclerView)view.findViewById(R.id.wp_HealthSummary_List);
        emptyView = (TextView)view.findViewById(R.id.wp_Healthsummary_EmptyView);
        refreshBanner = (CommunityDataSourceRefreshView)view.findViewById(R.id.wp_h2g_refresh_banner);

        errorBannerContainer = view.findViewById(R.id.wp_hsu_h2g_error_banner_container);
        errorText = (TextView) view.findViewById(R.id.wp_hsu_h2g_error_banner);

        // Marks the view fields as usable, letting setUserVisibleHint touch them from now on.
        viewCreated = true;
        return view;
    }

    /**
     * Called by the fragment to let it know that its view that was just created has been loaded
     * into its host.
     *
     * @param view The View created by the fragment.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous
     *                           saved state
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Duplicates the visibility check so a fragment already visible when its view is created
        // still loads.
        if (getUserVisibleHint()) {
            if (items == null) {
                loadingView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                loadData();
            }
            else {
                showContent();
            }
        }
    }

    /**
     * Refreshes the health summary by reloading data.
     */
    @Override
    public void refresh() {
        // Does nothing before the first load, because a null list shows a load has not completed
        // yet.
        if (items != null) {
            // Clears the shared list in place; the adapter holds the same list, so it empties as
            // well.
            items.clear();
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadData();
        }
    }

    void showContent() {
        loadingView.setVisibility(View.GONE);
        // Assumes items is non-null; every caller reaches here only after a load or a non-null
        // check.
        if (!items.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            // A fresh layout manager and adapter are attached on each call, so rebinding after
            // refresh starts from new state.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(createAdapter());
            recyclerView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setText(getEmptyMessageId());
            emptyView.setVisibility(View.VISIBLE);
        }
        // Banners are updated on both the empty and filled paths so community status stays current
        // either way.
        updateCommunityBanner();
        updateErrorBanner();
    }

    final List<T> getItems() {
        return items;
    }

    final void setItems(List<T> items) {
        this.items = items;
    }

    final void setOrganizations(List<OrganizationInfo> organizations) {
        this.organizations = organizations;
    }

    protected void setCommunityEnabled(boolean communityEnabled) {
        this.communityEnabled = communityEnabled;
    }

    final void setItemClass(Class<T> itemClass) {
        this.itemClass = itemClass;
    }

    /**
     * Called by the system when the fragment is first created.
     *
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous
     *                           saved state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset here because the fragment instance can be reused; onCreateView sets it back to
        // true.
        viewCreated = false;

        Context context = getContext();
        if (context != null) {
            // Registered for the fragment's whole life, not just while its view exists, and
            // removed again in onDestroy.
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE"));
        }

    }

    /**
     * Called when the fragment is no longer in use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        }
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE": {
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus newStatus = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    // Status broadcasts are ignored unless community data is enabled, leaving the
                    // banner hidden in that case.
                    if (communityEnabled) {
                        // Relies on refreshBanner and itemClass having been set; a broadcast
                        // arriving before the view and first load would fail here.
                        refreshBanner.showStatus(getEntityName().toLowerCase(), newStatus);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                default: {
                    // do nothing
                    break;
                }
            }
        }
    };


    /**
     * Community Refresh Banner methods
     */

    private void updateCommunityBanner() {
        // Binds the delegate only once, since showContent can run many times during the fragment's
        // life.
        if (!refreshBanner.isBound()) {
            refreshBanner.bindDelegate(this, Session.getServerPrimaryTextColor(), Session.getServerAccentColor());
        }

        if (!communityEnabled) {
            refreshBanner.setVisibility(View.GONE);
        }
        else {
            // While community data is still loading, a refresh is requested and the banner waits
            // for the broadcast status update.
            if (CommunityUtil.isAsyncLoading()) {
                // Only allergies and health issues set a feature id; other item types refresh with
                // whatever id was set last.
                if (itemClass.equals(Allergy.class)) {
                    CommunityAccountManager.getInstance().setFeatureId("9");
                }
                else if (itemClass.equals(HealthIssue.class)){
                    CommunityAccountManager.getInstance().setFeatureId("37");
                }
                CommunityAccountManager.refreshIfIdle(getContext());
            }
            else {
                refreshBanner.showStatus(getEntityName().toLowerCase(), CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                refreshBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateErrorBanner() {
        // Null or empty organizations leave the banner in its current state; it is never hidden
        // again here once shown.
        if (organizations == null) {
            return;
        }

        if (organizations.size() == 0) {
            return;
        }

        errorBannerContainer.setVisibility(View.VISIBLE);
        errorText.setText(getString(R.string.wp_community_hsu_error, getEntityName()));
        errorBannerContainer.setOnClickListener(this::onErrorBannerClicked);
    }

    private void onErrorBannerClicked(View view) {
        String title = getString(R.string.wp_community_hsu_popup_title, getEntityName());
        OrganizationInfoDialog.newInstance(organizations, title)
                .show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Returns an empty string for item types it does not handle, so banner text then has no entity
     * name.
     */
    private String getEntityName() {
        if (itemClass.equals(Allergy.class)) {
            return getString(R.string.wp_community_hsu_allergy);
        }
        else if (itemClass.equals(HealthIssue.class)) {
            return getString(R.string.wp_community_hsu_healthissue);
        }
        if (itemClass.equals(Immunization.class)) {
            return getString(R.string.wp_community_hsu_immunization);
        }

        return "";
    }

    /**
     * What to do when tapping the community refresh banner
     */
    @Override
    public void onRefreshBannerTapped() {
        Intent intent;
        if (itemClass.equals(Allergy.class)) {
            intent = CommunityUtil.getManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.ALLERGIES);
        }
        else if (itemClass.equals(HealthIssue.class)) {
            intent = CommunityUtil.getManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.HEALTHISSUES);
        }
        else {
            // Types with no dedicated context fall back to the general manage-accounts screen.
            intent = CommunityUtil.getManageAccountsIntent(getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
        }

        // The intent can come back null, so it is checked before starting an activity.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
