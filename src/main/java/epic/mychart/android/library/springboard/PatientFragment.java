/*
 * Builds one patient's page as a scrolling column whose sections are child fragments placed into
 * fixed containers. Each child is tagged with the patient index so it can be found again by tag.
 * Loading starts from onResume or setUserVisibleHint, whichever finds the page both resumed and
 * visible. loadContent first asks the component registered under ComponentAPIKey.MyChartNow for
 * activities when the patient has a family name. loadActivities then either adds just the
 * activities section or asks SpringboardDataCache for goals, providers and campaigns. Results
 * return through weakly held callbacks into setData, and populateSections queues every add,
 * replace or remove in one transaction while a spinner hides the column during loading.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsFragment;
import epic.mychart.android.library.clinical.ClinicalInfoRequests;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.campaigns.CampaignService;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

/**
 * A fragment representing a single patient in the patients view pager.
 */
public class PatientFragment extends MyChartFragment implements CampaignsFragment.AllCampaignsDismissedListener {
    /**
     * Argument key for the parceled patient. The FRAG_ tags below get patient.getIndex() appended,
     * so fragments of different patients do not share a lookup tag.
     */
    private static final String ARG_PATIENT = ".springboard.WPPatientFragment#_patient";
    private static final String FRAG_GOALS_TAG = ".springboard.WPPatientFragment#_goalsFragment";
    private static final String FRAG_ACTIVITIES_TAG = ".springboard.WPPatientFragment#_activitiesFragment";
    private static final String FRAG_CAMPAIGNS_TAG = ".springboard.WPPatientFragment#_campaignsFragment";
    private static final String FRAG_MY_CHART_NOW_TAG = ".springboard.WPPatientFragment#_myChartNowFragment";
    private static final String FRAG_CARE_TEAM_TAG = ".springboard.WPPatientFragment#_careTeamFragment";

    /**
     * Parcels the patient into the arguments; onCreate reads it back without a null check, so
     * instances must be built here.
     */
    public static PatientFragment newInstance(PatientAccess patient) {
        PatientFragment pf = new PatientFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT, patient);
        pf.setArguments(args);
        return pf;
    }

    private PatientAccess patient;
    /**
     * Views found in onCreateView. showContent and showLoading switch between contentLayout and
     * loadingView, and contentLayout is also the parent passed to every section.
     */
    private ViewGroup rootView;
    private LinearLayout contentLayout;
    private View loadingView;

    /**
     * Cached child fragments. Each add method first reuses the field, then looks the fragment up
     * by its patient tag, and only then creates a new one.
     */
    private Fragment myChartNowFragment;
    private GoalsFragment goalsFragment;
    private PatientCareTeamFragment careTeamFragment;
    private PatientActivitiesFragment activitiesFragment;
    private CampaignsFragment campaignsFragment;
    private ScrollView scrollView;

    /**
     * Receives SpringboardDataCache results through a weak reference, so a pending load does not
     * hold on to the fragment. The activities list captured when the load started is passed on
     * with the data.
     */
    private static class DataCallback implements SpringboardDataCache.SpringboardDataListener {
        private final WeakReference<PatientFragment> fragmentRef;
        private final List<String> activities;

        DataCallback(PatientFragment patientFragment, List<String> activities) {
            fragmentRef = new WeakReference<>(patientFragment);
            this.activities = activities;
        }

        @Override
        public void onDataLoaded(List<Goal> goals, List<Provider> providers, List<CampaignCard> campaigns, List<OrganizationInfo> failedOrgs, boolean isRoundTrip) {
            PatientFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.setData(goals, providers, campaigns, failedOrgs, activities, isRoundTrip);
            }
        }
    }

    /**
     * Brings the component's activity load back to the fragment. Both success and error go on to
     * loadActivities, so the other sections still load after an error.
     */
    private static class MyChartNowCallback implements IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded {
        private final WeakReference<PatientFragment> fragmentRef;

        MyChartNowCallback(PatientFragment patientFragment) {
            fragmentRef = new WeakReference<>(patientFragment);
        }

        @Override
        public void myChartNowActivitiesLoaded(List<String> activities) {
            PatientFragment fragment = fragmentRef.get();
            // The isAdded check skips delivery once the fragment is no longer attached, since the
            // follow-up uses the child fragment manager and resources.
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivitiesLoaded(activities);
            }
        }

        @Override
        public void myChartNowActivitiesError(@StringRes int errorMessageID) {
            PatientFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivitiesError(errorMessageID);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        patient = getArguments().getParcelable(ARG_PATIENT);
        setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a view pager, becoming visible and being resumed can happen in either order. This
        // path covers becoming visible while already resumed, and onResume covers the reverse.
        if (isVisibleToUser && isResumed()) { // when viewing pager, need to detect if our fragment has been swiped to.
            loadContent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup)inflater.inflate(R.layout.wp_spr_patient_fragment, container, false);
        rootView.setBackgroundColor(Session.getServerSenaryColor());
        contentLayout = (LinearLayout)rootView.findViewById(R.id.wp_fragment_pt_linearlayout);
        loadingView = rootView.findViewById(R.id.Loading_Container);
        scrollView = (ScrollView) rootView.findViewById(R.id.wp_fragment_pt_scrollview);
        // Each scroll calls onContentScrolled, which only forwards to the campaigns fragment while
        // it is added.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onContentScrolled();
            }
        });
        // Starts with the content visible; the load paths switch to the spinner when they have to
        // wait.
        showContent();

        // Besides being returned, the root is posted into the container after a 100 ms delay
        // unless it is already a child there.
        attachContentView(container);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) { // Need to detect when our fragment has been swiped to.
            loadContent();
        }
    }

    /** Loads and populates the content of the patient view. */
    private void loadContent() {
        // contentLayout is null until onCreateView runs, so a visibility change before the view
        // exists loads nothing.
        if (contentLayout != null) {
            // Load MyChart Now activities only when the patient has a family name; otherwise populate the rest of our view.
            if (!StringUtils.isNullOrEmpty(patient.getFamilyName())) {
                loadMyChartNowActivities(contentLayout);
            }
            else {
                loadActivities(contentLayout, null);
            }
        }
    }

    private void loadMyChartNowActivities(LinearLayout parent) {
        // A null result means the component is not available, and loading falls back to the path
        // without its activities.
        IMyChartNowComponentAPI mychartNowComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (mychartNowComponentApi == null) {
            // The MyChart Now component may not be embedded. Perform the default behavior.
            loadActivities(parent, null);
        } else {
            // Load MyChart Now activities.
            showLoading();
            // The spinner stays up until the callback's loadActivities either shows the content or
            // hands off to the data cache.
            mychartNowComponentApi.loadActivities(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient),
                    new MyChartNowCallback(this));
        }
    }

    /**
     * Queues section changes in this order: the warning banner, the component section when the
     * patient has a family name, goals and care team only when both lists are non-null, activities
     * always, and campaigns when non-null. Everything goes into the single transaction passed in.
     */
    private void populateSections(List<Goal> goals, List<Provider> providers, List<CampaignCard> campaigns, List<OrganizationInfo> failedOrgs,
                                  FragmentManager fragMgr, FragmentTransaction transaction, LinearLayout parent, List<String> workingActivitiesList, boolean isRoundTrip) {
        // Put non-prd warning on top, if needed.
        if (Session.showsNonProductionWarning()) {
            showNonPrdWarning();
        }

        // Add MyChart Now fragment if the patient has a family name
        if (!TextHelper.isNullOrEmpty(patient.getFamilyName())) {
            addMyChartNowFragment(fragMgr, transaction);
        }

        // Add goals and care team fragments
        if (goals != null && providers != null) {
            addGoalsFragment(goals, parent, fragMgr, transaction);
            addCareTeamFragment(providers, failedOrgs, parent, fragMgr, transaction, isRoundTrip);
        }

        // Add activities fragment
        addActivitiesFragment(parent, fragMgr, transaction, workingActivitiesList);

        // Add campaigns fragment
        if (campaigns != null) {
            addCampaignsFragment(campaigns, parent, fragMgr, transaction, isRoundTrip);
        }

        // Execute all pending adds/replaces
        if (!transaction.isEmpty()) {
            // Results arrive asynchronously and may come after state has been saved, where a plain
            // commit would throw. Executing right away makes the children exist before this method
            // returns.
            transaction.commitAllowingStateLoss();
            fragMgr.executePendingTransactions();
        }
    }

    // Add the activities fragment directly, or first load goals, care team and campaigns when those features are enabled
    private void loadActivities(@NonNull LinearLayout parent, List<String> workingActivitiesList) {
        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();

        // The cache is what supplies goals, providers and campaigns, so the page only skips it
        // when clinical info and campaigns are both unavailable.
        if (!ClinicalInfoRequests.isClinicalInfoEnabled() && !CampaignService.isAvailable()) {
            addActivitiesFragment(parent, fragMgr, transaction, workingActivitiesList);
            transaction.commit();
            // The MyChart Now load may have shown the spinner; there is nothing more to wait for.
            showContent();
        } else {
            showLoading();
            // The activities list goes both to the cache and into the callback, so setData
            // receives the same list that started the load.
            SpringboardDataCache.loadSpringboardData(patient.getIndex(), workingActivitiesList, new DataCallback(this, workingActivitiesList));
        }
    }

    /**
     * Shows the banner only when the view exists and contains it; otherwise it does nothing.
     */
    public void showNonPrdWarning() {
        View mainView = getView();
        if (mainView == null) {
            return;
        }
        View nonPrdBanner = mainView.findViewById(R.id.wp_spr_non_prd_warning);
        if (nonPrdBanner != null) {
            nonPrdBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Helper method to attach child content view to parent viewgroup after delay
     *
     * @param parent the view group to add the content view to
     */
    private void attachContentView(final @Nullable ViewGroup parent) {
        // Defer attaching the content view.
        final View childContentView = rootView;
        // The Handler binds to the calling thread's looper. The check inside skips the add when
        // parent is null or already holds the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (parent != null && parent.indexOfChild(childContentView) < 0) {
                    parent.addView(childContentView);
                }
            }
        }, 100);
    }

    /**
     * A new fragment comes from the component's getHomeFragment; if the component is missing, no
     * section is added.
     */
    private void addMyChartNowFragment(FragmentManager fragMgr, FragmentTransaction transaction) {
        // Look up/create mychart now fragment
        if (myChartNowFragment == null) {
            myChartNowFragment = fragMgr.findFragmentByTag(FRAG_MY_CHART_NOW_TAG+patient.getIndex());
        }
        if (myChartNowFragment == null) {
            IMyChartNowComponentAPI mychartNowComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (mychartNowComponentApi != null) {
                myChartNowFragment = mychartNowComponentApi.getHomeFragment(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patient));
            }
        }

        // The isAdded check keeps a reused fragment from being added twice across repeated loads.
        if (myChartNowFragment != null && !myChartNowFragment.isAdded()) {
            transaction.add(R.id.wp_fragment_mychart_now, myChartNowFragment, FRAG_MY_CHART_NOW_TAG+patient.getIndex());
        }
    }

    private void addGoalsFragment(Collection<Goal> goals, @NonNull LinearLayout parent, FragmentManager fragMgr, FragmentTransaction transaction) {
        // An empty goals list adds nothing and leaves any existing goals fragment in place.
        if (goals.size() > 0) {
            // Look up/create goals fragment
            if (goalsFragment == null) {
                goalsFragment = (GoalsFragment)fragMgr.findFragmentByTag(FRAG_GOALS_TAG+patient.getIndex());
            }
            // A fragment that already exists keeps its original goals; newer goals only reach a
            // freshly created one.
            if (goalsFragment == null) {
                goalsFragment = GoalsFragment.newInstance(goals);
            }

            if (!goalsFragment.isAdded()) {
                transaction.add(R.id.wp_fragment_pt_goals, goalsFragment, FRAG_GOALS_TAG+patient.getIndex());
            }
        }
    }

    private void addCareTeamFragment(Collection<Provider> providers, List<OrganizationInfo> failedOrgs, @NonNull LinearLayout parent, FragmentManager fragMgr,
                                     FragmentTransaction transaction, boolean isRoundTrip) {
        if (careTeamFragment == null) {
            careTeamFragment = (PatientCareTeamFragment)fragMgr.findFragmentByTag(FRAG_CARE_TEAM_TAG+patient.getIndex());
        }

        // There are three cases. With no providers, an existing section is removed. On a first
        // load or a non-round-trip load, the fragment is reused or created and added if needed. On
        // a round-trip load with an existing fragment, a new one is built from the fresh providers
        // and replaces it in the container.
        if (providers.size() > 0) {
            if (careTeamFragment == null || !isRoundTrip) {
                if (careTeamFragment == null) {
                    careTeamFragment = PatientCareTeamFragment.newInstance(providers, failedOrgs);
                }
                if (!careTeamFragment.isAdded()) {
                    transaction.add(R.id.wp_fragment_pt_careteam, careTeamFragment, FRAG_CARE_TEAM_TAG+patient.getIndex());
                }
            } else {
                careTeamFragment = PatientCareTeamFragment.newInstance(providers, failedOrgs);
                transaction.replace(R.id.wp_fragment_pt_careteam, careTeamFragment, FRAG_CARE_TEAM_TAG+patient.getIndex());
            }
        }
        else if (careTeamFragment != null) {
            transaction.remove(careTeamFragment);
        }
    }

    /**
     * An existing activities fragment is always reused, so workingActivitiesList only affects the
     * first creation.
     */
    private void addActivitiesFragment(@NonNull LinearLayout parent, FragmentManager fragMgr, FragmentTransaction transaction, List<String> workingActivitiesList) {
        // Look up/create activities fragment
        if (activitiesFragment == null) {
            activitiesFragment = (PatientActivitiesFragment)fragMgr.findFragmentByTag(FRAG_ACTIVITIES_TAG+patient.getIndex());
        }
        if (activitiesFragment == null) {
            activitiesFragment = PatientActivitiesFragment.newInstance(patient, workingActivitiesList);
        }

        if (!activitiesFragment.isAdded()) {
            transaction.add(R.id.wp_fragment_pt_activities, activitiesFragment, FRAG_ACTIVITIES_TAG+patient.getIndex());
        }
    }

    private void addCampaignsFragment(List<CampaignCard> campaigns, @NonNull LinearLayout parent, FragmentManager fragMgr, FragmentTransaction transaction, boolean isRoundTrip) {
        // No cards means no change: an existing campaigns fragment is neither removed nor
        // refreshed.
        if (campaigns.isEmpty()) {
            return;
        }

        // Look up/create campaigns fragment
        String tag = FRAG_CAMPAIGNS_TAG + patient.getIndex();
        if (campaignsFragment == null) {
            campaignsFragment = (CampaignsFragment) fragMgr.findFragmentByTag(tag);
            // A fragment recovered by tag gets this page set as its listener again, so dismissals
            // still reach onAllCampaignsDismissed.
            if (campaignsFragment != null) {
                campaignsFragment.setListener(this);
            }
        }
        // A round-trip load always rebuilds the fragment with the new cards, and the new one
        // replaces any campaigns fragment already in the container.
        if (campaignsFragment == null || isRoundTrip) {
            campaignsFragment = CampaignsFragment.newInstance(patient, campaigns);
            campaignsFragment.setListener(this);
        }

        if (!campaignsFragment.isAdded()) {
            transaction.replace(R.id.wp_fragment_pt_campaigns, campaignsFragment, tag);
        }
    }

    /**
     * Both toggles rely on contentLayout and loadingView, which only exist after onCreateView.
     */
    private void showContent() {
        contentLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void showLoading() {
        contentLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the campaigns section once every card has been dismissed; campaignsFragment still
     * refers to the removed instance afterwards.
     */
    @Override
    public void onAllCampaignsDismissed() {
        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        transaction.remove(campaignsFragment);
        transaction.commit();
    }

    /**
     * Called by DataCallback with the loaded lists. It hides the spinner, then fills the sections
     * through a new child transaction.
     */
    public void setData(List<Goal> goals, List<Provider> providers, List<CampaignCard> campaigns, List<OrganizationInfo> failedOrgs, @Nullable List<String> workingActivitiesList, boolean isRoundTrip) {
        showContent();
        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();

        populateSections(goals, providers, campaigns, failedOrgs, fragMgr, transaction, contentLayout, workingActivitiesList, isRoundTrip);
    }

    private void onContentScrolled() {
        if (campaignsFragment != null && campaignsFragment.isAdded()) {
            campaignsFragment.auditVisibleCampaigns();
        }
    }

    private void onActivitiesLoaded(List<String> activities) {
        loadActivities(contentLayout, activities);
    }

    /**
     * The toast is skipped when there is no context, but loading still continues without
     * activities so the other sections appear.
     */
    private void onActivitiesError(@StringRes int errorMessageID) {
        Context context = getContext();
        if (context != null) {
            ToastUtil.makeText(context, errorMessageID, Toast.LENGTH_SHORT).show();
        }

        // Continue trying to load the rest of the content.
        loadActivities(contentLayout, null);
    }
}
