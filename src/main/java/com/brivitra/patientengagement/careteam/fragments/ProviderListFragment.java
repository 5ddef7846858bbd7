/*
 * Shows a patient's care team as a grid of provider cards, either the general list or the list
 * tied to one encounter, and lets the user sort it and show or hide inactive members. Data comes
 * from an activity-scoped CareTeamViewModel as LiveData of a ProviderListManager: observeProviders
 * subscribes, and each emitted manager flows through applyProviderList into the adapter, the empty
 * and loading views, the filter controls and the error banner. Filtering is offered either through
 * an options-menu submenu or, when the layout contains the inline filter container, through a
 * spinner and checkbox; both paths change the shared manager and then reapply it. A context
 * switcher, when one is available for an encounter context, flips between the two lists and starts
 * a fresh subscription. Tapping a provider opens a bio screen through the component host or a
 * detail dialog.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.adapter.ProviderListAdapter;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.models.ProviderListManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for every callback it needs: row and checkbox clicks, spinner
 * selection, LiveData updates, load errors, switcher context changes and error-banner events. Much
 * of its state is therefore shared between these callbacks, so most methods first null-check the
 * views and the LiveData they touch.
 */
public class ProviderListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        Observer<ProviderListManager>, CareTeamViewModel.ProviderErrorCallback, IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener,
        H2GErrorBannerView.IH2GErrorBannerListener {

    /**
     * Argument-bundle keys written by newInstance and read back in onCreate; they are fully
     * qualified so they cannot collide with other fragments' keys.
     */
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_ACTIVITY_TITLE";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_IS_ENCOUNTER_SPECIFIC = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_IS_ENCOUNTER_SPECIFIC";

    /**
     * Tag used when showing the outpatient provider detail dialog.
     */
    private static final String PROVIDER_DETAIL_FRAGMENT_TAG = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment";
    /**
     * Tag used when showing the organization popup dialog from the error banner.
     */
    private static final String H2G_ORG_POPUP_FRAGMENT_TAG = "h2g_popup";

    /**
     * Set from the arguments in onCreate; when it is null, the list, adapter and subscription are
     * never set up.
     */
    private PatientContext patientContext;
    /**
     * Resolved in onCreate from the parent fragment or the context; onCreate throws if neither
     * implements IComponentHost.
     */
    private IComponentHost componentHost;
    /**
     * Assigned in observeProviders; applyProviderList and the banner handlers read failed
     * organizations from it, so they rely on observeProviders having run first.
     */
    private CareTeamViewModel viewModel;

    /**
     * The current subscription. It is replaced when the context switches, and its current value is
     * the manager that every filter and sort handler edits.
     */
    private LiveData<ProviderListManager> providerListData;
    private ProviderListAdapter providerAdapter;
    private RecyclerView recyclerView;

    private View emptyListView;
    private View loadingView;
    /**
     * Only set when the options-menu filter is used; stays null when the inline filter container
     * exists.
     */
    private MenuItem filterMenuItem;
    /**
     * True when the encounter-specific care team is shown; the switcher can change it after
     * creation.
     */
    private boolean isEncounterSpecific;
    private String activityTitle;
    private View switcherContainerView;
    private View filterContainerView;
    private AppCompatSpinner sortSpinner;
    private TextView sortSpinnerLabel;
    private CheckBox inactiveMembersCheckBox;
    private H2GErrorBannerView errorBanner;
    /**
     * Loaded in onCreateView, shown in onResume and dismissed in onPause, so the tutorial follows
     * the visible lifecycle.
     */
    private PETutorialUIModel tutorialModel;

    /**
     * Creates a new instance of ProviderListFragment
     * @param patientContext The patient context that this component will operate within
     * @param shouldShowEncounterSpecificProviders Whether or not to show the encounter specific care team, if the context supports it
     * @param withTitle The title to be placed in the Activity that wraps this Fragment while it shows the encounter specific care team
     * @return A new instance of this ProviderListFragment
     */
    public static ProviderListFragment newInstance(PatientContext patientContext, boolean shouldShowEncounterSpecificProviders, String withTitle) {
        ProviderListFragment providerListFragment = new ProviderListFragment();
        // Fragment arguments are restored by the framework when the fragment is recreated, so the
        // context and flags survive configuration changes this way.
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putBoolean(KEY_IS_ENCOUNTER_SPECIFIC, shouldShowEncounterSpecificProviders);
        args.putString(KEY_ACTIVITY_TITLE, withTitle);
        providerListFragment.setArguments(args);
        return providerListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three keys must be present; otherwise the fields keep their defaults (null context,
        // false flag, null title) and later null checks skip list setup.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) && getArguments().containsKey(KEY_IS_ENCOUNTER_SPECIFIC) && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            patientContext = (PatientContext) getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            isEncounterSpecific = getArguments().getBoolean(KEY_IS_ENCOUNTER_SPECIFIC);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

        // The lookup needs the fragment to be attached, which holds in onCreate, and it runs
        // before any view or data work so that a missing host fails early.
        if (findComponentHost() != null) {
            componentHost = findComponentHost();
        } else {
            throw new IllegalStateException("ProviderListFragment requires a component host");
        }
        // Without this, onCreateOptionsMenu is never called and the menu-based filter never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActivityTitle();
        // Requested again on each resume, so the menu is rebuilt and updateFilterMenu runs
        // whenever the fragment returns.
        setHasOptionsMenu(true);
        PETutorialController.showTutorial(tutorialModel, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PETutorialController.dismissTutorial(tutorialModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loading and empty views and the filter container may be absent from a given layout
        // variant; later code null-checks them, while the error banner and switcher container are
        // used without checks.
        View rootView = inflater.inflate(R.layout.wp_careteam_providerlist_fragment, container, false);
        loadingView = rootView.findViewById(R.id.wp_careteam_providerlist_loadingview);
        emptyListView = rootView.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        errorBanner = rootView.findViewById(R.id.wp_careteam_h2g_banner);
        switcherContainerView = rootView.findViewById(R.id.wp_careteam_providerlist_switchercontainerview);
        filterContainerView = rootView.findViewById(R.id.wp_careteam_providerlist_menucontainerview);
        // At this point no LiveData exists yet, so this call returns after finding the spinner,
        // label and checkbox; the controls are filled once data arrives.
        setupFilterSpinner();
        errorBanner.setBannerText(getResources().getString(R.string.wp_careteam_retrieval_error_banner_text));
        errorBanner.setVisibility(View.GONE);
        errorBanner.setListener(this);
        // The recycler and adapter are only created when a context and an attached Context exist;
        // onClick and onContextSwitched guard on them being non-null.
        if (patientContext != null && getContext() != null) {
            recyclerView = rootView.findViewById(R.id.wp_careteam_providerlist_recyclerview);
            recyclerView.setHasFixedSize(true);

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The adapter gets this fragment as its click listener, so row taps come back to
            // onClick, and it gets the layout manager it lays out against.
            providerAdapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
            recyclerView.setAdapter(providerAdapter);

            // Only a grid layout manager gets a dynamic column count; any other manager keeps
            // whatever the layout declares.
            if (layoutManager instanceof GridLayoutManager) {
                // Recalculate the column count of the grid whenever the width of the view changes.
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only do anything if the width changed.
                        int newWidth = right - left;
                        int oldWidth = oldRight - oldLeft;
                        if (newWidth == oldWidth) {
                            return;
                        }

                        // Inflate a list item view to measure its width
                        View itemView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.wp_careteam_providerlist_item, recyclerView, false);
                        // Both specs are UNSPECIFIED, so the item reports its natural width,
                        // without a constraint from the recycler.
                        itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int itemWidth = itemView.getMeasuredWidth();

                        // Number of columns, at least one:
                        // ([width of container] - 2*[margin]) / ([width of item] + 2*([margin] + [half margin]))
                        double calculatedSpanCount = ((double) newWidth - (2 * getResources().getDimension(R.dimen.wp_general_margin))) /
                                ((double) itemWidth + 2 * (getResources().getDimension(R.dimen.wp_general_margin) + getResources().getDimension(R.dimen.wp_general_margin_half)));
                        // Math.max keeps at least one column when the view is narrower than one
                        // item plus margins, where the ratio would truncate to 0.
                        int updatedSpanCount = Math.max(1, (int) calculatedSpanCount);

                        // Rebinding only when the count really changes avoids redrawing the whole
                        // list on every width change that keeps the same columns.
                        if (updatedSpanCount != gridLayoutManager.getSpanCount()) {
                            gridLayoutManager.setSpanCount(updatedSpanCount);
                            providerAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            // The organization theme colors both the root and the recycler background; without an
            // organization, the layout's own background stays.
            if(patientContext.getOrganization() != null) {
                int featureColor = patientContext.getOrganization().getTheme().getBackgroundColor();
                rootView.setBackgroundColor(featureColor);
                recyclerView.setBackgroundColor(featureColor);
            }
        }

        // Loaded even when patientContext is null; PETutorialController receives that context as
        // is.
        tutorialModel = PETutorialController.loadTutorial(getContext(), R.raw.care_team_tutorial, patientContext);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The switcher runs first because it may change isEncounterSpecific to match the
        // switcher's current state, and it may already subscribe through onContextSwitched; the
        // call below then resubscribes, replacing that observer with one for the same choice.
        setupSwitcher();
        observeProviders();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the layout provides the inline filter container, the spinner and checkbox do the
        // filtering, so the menu is not inflated at all.
        if (filterContainerView != null){
            return;
        }
        // The item may already be in the menu from an earlier pass (setHasOptionsMenu is requested
        // again on resume), so inflating is skipped to avoid a second copy.
        this.filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);

        if (filterMenuItem == null) {
            inflater.inflate(R.menu.wp_careteam_providerlist_filter_menu, menu);
            this.filterMenuItem = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
        }

        updateFilterMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the selection while no list has loaded, so the tap is not passed
        // on to other handlers.
        if (providerListData == null) {
            return true;
        }
        ProviderListManager manager = providerListData.getValue();
        if (manager == null || getContext() == null) {
            return true;
        }

        if (item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showinactive_item) {
            // Menu items do not flip their own check state, so the toggle is done by hand before
            // comparing it with the manager.
            item.setChecked(!item.isChecked());

            // The list is only reapplied when the manager's state actually differs from the new
            // check state.
            if (manager.isShowingInactiveProviders() != item.isChecked()) {
                manager.setShowingInactiveProviders(item.isChecked());
                applyProviderList(manager);
            }
            return true;
        } else {
            // Sort items are added at runtime with their sort option ids as item ids (see
            // updateFilterMenu), so the tapped id is matched against the manager's current
            // options.
            for (ProviderListManager.SortOption sortOption : manager.getSortOptions(getContext())) {
                if (item.getItemId() == sortOption.getId()) {
                    item.setChecked(true);

                    if (manager.getCurrentSortOption().getId() != sortOption.getId()) {
                        manager.setCurrentSortOption(sortOption);
                        applyProviderList(manager);
                    }
                    return true;
                }
            }
        }
        // Ids that match neither the inactive toggle nor any sort option go to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the given ProviderListManager to the view, and updates the view appropriately.
     * @param manager The ProviderListManager to show in this fragment
     */
    public void applyProviderList(ProviderListManager manager) {
        if (providerAdapter != null) {
            // A null manager is passed through to the adapter too; the empty view below is then
            // shown.
            providerAdapter.setProviderRoster(manager);
        }

        if (emptyListView != null) {
            // The empty view shows for a null manager or one without providers, and is hidden
            // otherwise.
            emptyListView.setVisibility((manager != null && manager.hasProviders()) ? View.GONE : View.VISIBLE);
        }

        // The menu and inline controls are rebuilt each time, because the manager decides which
        // options are offered and which are checked.
        updateFilterMenu();
        setupFilterSpinner();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // Failed organizations only matter for the general list; the encounter-specific list
        // always hides the banner.
        if (viewModel.getFailedOrganizations() != null && viewModel.getFailedOrganizations().size() > 0 && !isEncounterSpecific) {
            errorBanner.setVisibility(View.VISIBLE);
        }
        else{
            errorBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChanged(@Nullable ProviderListManager providerListManagerData) {
        applyProviderList(providerListManagerData);
    }

    @Override
    public void onError(WebServiceFailedException e) {
        // A failed load shows the empty state and ends the spinner, so the screen does not stay in
        // the loading state.
        if (emptyListView != null) {
            emptyListView.setVisibility(View.VISIBLE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The host gets the first chance to handle the error; a generic toast appears only if
        // there is no host or the host returns false.
        if ((componentHost == null || !componentHost.handleWebServiceError(e))) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext context) {
        // Any switcher context other than Encounter means the general care team is shown.
        boolean shouldShowEncounterSpecificCareTeam = (context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter);
        // Nothing is rebuilt when the switcher reports the state already shown, so repeated
        // callbacks do not reload the list.
        if (shouldShowEncounterSpecificCareTeam != isEncounterSpecific) {
            isEncounterSpecific = shouldShowEncounterSpecificCareTeam;

            // Update adapter to account for new context
            if (patientContext != null && recyclerView != null && getContext() != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                providerAdapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
                recyclerView.setAdapter(providerAdapter);
            }

            updateActivityTitle();
            // Resubscribes to the LiveData matching the new flag and puts the screen back into its
            // loading state until data arrives.
            observeProviders();
        }

        // Entering encounter mode always hides the banner; leaving it shows the banner only when
        // failures exist, and otherwise leaves it as it was.
        if (isEncounterSpecific) {
            errorBanner.setVisibility(View.GONE);
        }
        else if (viewModel.getFailedOrganizations() != null && viewModel.getFailedOrganizations().size() > 0) {
            errorBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The inactive-members checkbox shares this listener with the rows, so it is told apart by
        // id before any row handling.
        if (view.getId() == R.id.wp_careteam_inactive_members_checkbox) {
            toggleInactiveMembers((CheckBox) view);
            return;
        }

        if (recyclerView == null || providerAdapter == null || componentHost == null) {
            return;
        }

        // getChildAdapterPosition returns a negative value when the view is not a bound child,
        // which the range check below rejects along with stale indices.
        int selectedPosition = recyclerView.getChildAdapterPosition(view);
        List<Object> listableProviders = providerAdapter.getItems();
        if (selectedPosition < 0 || selectedPosition >= listableProviders.size()) {
            return;
        }

        Object selectedProvider = listableProviders.get(selectedPosition);

        // The adapter's items are plain Objects, so entries that are not providers are ignored.
        if (!(selectedProvider instanceof IListableProvider)) {
            return;
        }

        IListableProvider provider = (IListableProvider) selectedProvider;
        Fragment bioFragment;

        // Encounter providers open a bio screen only under an encounter context; it is pushed
        // through the host as a drilldown.
        if (provider instanceof EncounterSpecificListableProvider && patientContext instanceof EncounterContext) {
            EncounterSpecificListableProvider specificProvider = (EncounterSpecificListableProvider) provider;
            // The 2018 variant carries enough data to build the bio details on the spot; other
            // encounter providers pass only their provider ID and featured flag.
            if (provider instanceof EncounterSpecificListableProvider2018) {
                EncounterSpecificProviderBioDetails providerDetails = new EncounterSpecificProviderBioDetails((EncounterSpecificListableProvider2018) specificProvider);
                bioFragment = ProviderBioFragment.newInstance((EncounterContext) patientContext, providerDetails, specificProvider.isFeatured());
            } else {
                bioFragment = ProviderBioFragment.newInstance((EncounterContext) patientContext, specificProvider.getProviderID(), specificProvider.isFeatured());
            }
            componentHost.navigateTo(bioFragment, NavigationType.DRILLDOWN);
        } else if (provider instanceof OutpatientProvider && patientContext != null && getFragmentManager() != null) {
            OutpatientProviderDetailFragment.newInstance(patientContext, (OutpatientProvider) provider).show(getFragmentManager(), PROVIDER_DETAIL_FRAGMENT_TAG);
        }

    }

    private void observeProviders() {
        // Needs an activity for the activity-scoped ViewModel, plus a Context and a patient
        // context; if any is missing, nothing is subscribed.
        if (getActivity() == null || getContext() == null || patientContext == null) {
            return;
        }

        if (emptyListView != null) {
            emptyListView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);

        }
        // The filter controls are dimmed and disabled while loading; an alpha of 100 out of 255
        // dims the icon, and they come back through applyProviderList.
        if (filterMenuItem != null) {
            filterMenuItem.setEnabled(false);
            filterMenuItem.getIcon().setAlpha(100);
        }
        if (filterContainerView != null){
            if (sortSpinner != null && sortSpinnerLabel!= null){
                sortSpinner.setEnabled(false);
                sortSpinner.setAlpha(0.5f);
                sortSpinnerLabel.setAlpha(0.5f);
            }
            if (inactiveMembersCheckBox != null){
                inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
            }
        }
        // Scoping the ViewModel to the activity lets its data outlive this fragment's view, for
        // example across rotation.
        viewModel = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);

        // The old subscription is dropped first, so after a context switch only one LiveData
        // drives the list.
        if (providerListData != null) {
            providerListData.removeObserver(this);
        }

        // The encounter list also needs the context to really be an EncounterContext; otherwise
        // the general patient list is fetched even when the flag is set.
        if (isEncounterSpecific && patientContext instanceof EncounterContext) {
            providerListData = viewModel.getEncounterProviders(getContext(), (EncounterContext) patientContext, this);
        } else {
            providerListData = viewModel.getPatientProviders(getContext(), patientContext, this);
        }

        // Data already cached in the LiveData is applied at once, so the loading state does not
        // stay until the next emission.
        ProviderListManager manager = providerListData.getValue();
        if (manager != null) {
            applyProviderList(manager);
        }

        // Observing with this fragment as lifecycle owner stops updates automatically once the
        // fragment is destroyed.
        providerListData.observe(this, this);
    }

    private void updateActivityTitle() {
        String title;
        // The encounter list uses the title given to newInstance; the general list uses a fixed
        // string resource.
        if (isEncounterSpecific) {
            title = activityTitle;
        } else {
            title = getString(R.string.wp_care_team_activity_title);
        }

        // The host's title setter wins over the activity title whenever a host exists.
        if (componentHost != null) {
            componentHost.setComponentTitle(title);
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    private IComponentHost findComponentHost() {
        IComponentHost componentHost;
        // A parent fragment host is checked before the activity, so a nesting fragment takes
        // precedence.
        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            componentHost = (IComponentHost) getContext();
        } else {
            componentHost = null;
        }

        return componentHost;
    }

    private void setupSwitcher() {
        // The switcher only applies to encounter contexts; in every other case its container is
        // hidden.
        if (!(this.patientContext instanceof EncounterContext)) {
            switcherContainerView.setVisibility(View.GONE);
            return;
        }

        EncounterContext encounterContext = (EncounterContext) this.patientContext;
        // The component API may not be registered, in which case there is no switcher to show.
        IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowAPI == null) {
            switcherContainerView.setVisibility(View.GONE);
            return;
        }

        IMyChartNowComponentAPI.IMyChartNowSwitcher switcherFragmentHost = myChartNowAPI.getContextSwitcher(encounterContext, "WB_CARETEAM");
        if (switcherFragmentHost == null) {
            switcherContainerView.setVisibility(View.GONE);
            return;
        }

        IMyChartNowComponentAPI.MyChartNowSwitcherContext currentContext = switcherFragmentHost.getSwitcherContext();
        // This parses as (currentContext == Encounter) != isEncounterSpecific, so it calls
        // onContextSwitched only when the switcher's state differs from the flag given at
        // creation.
        if (currentContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter != isEncounterSpecific) {
            onContextSwitched(switcherFragmentHost.getSwitcherContext());
        }

        // The switcher's own fragment is hosted in the container as a child fragment, replacing
        // any earlier one.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.wp_careteam_providerlist_switchercontainerview, switcherFragmentHost.getFragment());
        fragmentTransaction.commit();
    }

    private void updateFilterMenu() {
        if (filterMenuItem == null) {
            return;
        }
        // The item starts out disabled and dimmed, and is only re-enabled below once a loaded
        // manager offers something to show.
        filterMenuItem.setEnabled(false);
        filterMenuItem.getIcon().setAlpha(100);

        if (providerListData == null) {
            return;
        }
        ProviderListManager manager = providerListData.getValue();
        if (manager == null) {
            return;
        }
        boolean isEnabled = false;

        if (providerListData != null) {
            SubMenu filterSubMenu = filterMenuItem.getSubMenu();
            MenuItem showInactiveMenuItem =  filterSubMenu.findItem(R.id.wp_careteam_providerlist_filter_menu_showinactive_item);

            if (manager.isEncounterSpecific()) {
                isEnabled = true;
                // The show-inactive toggle is only offered for encounter lists, and its check
                // state is taken from the manager each time.
                showInactiveMenuItem.setVisible(true);
                showInactiveMenuItem.setChecked(manager.isShowingInactiveProviders());
            } else {
                showInactiveMenuItem.setVisible(false);
            }

            ArrayList<ProviderListManager.SortOption> availableSortOptions = null;
            if (getContext() != null) {
                availableSortOptions = manager.getSortOptions(getContext());            }
            MenuItem sortByMenuItem = filterSubMenu.findItem(R.id.wp_careteam_providerlist_filter_menu_sortby_item);

            // Sort items from the previous pass are removed before re-adding, so repeated calls do
            // not duplicate entries.
            filterSubMenu.removeGroup(R.id.wp_careteam_providerlist_filter_menu_sortby_group);
            if (availableSortOptions != null && availableSortOptions.isEmpty() == false) {
                isEnabled = true;
                sortByMenuItem.setVisible(true);

                ProviderListManager.SortOption currentSort = manager.getCurrentSortOption();

                for (ProviderListManager.SortOption option : availableSortOptions) {
                    // The most-recently-visited option is dropped when the manager does not
                    // support it; the loop breaks right after removing it because changing the
                    // list while iterating it with for-each would otherwise throw a
                    // ConcurrentModificationException.
                    if (option.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !manager.supportsMostRecentlyVisitedSort()) {
                        availableSortOptions.remove(option);
                        break;
                    }

                    MenuItem item = filterSubMenu.add(R.id.wp_careteam_providerlist_filter_menu_sortby_group, option.getId(), Menu.NONE, option.getName());
                    if (option.getId() == currentSort.getId()) {
                        item.setChecked(true);
                    }
                }
                // Making the group checkable with exclusive set to true gives the sort items
                // radio-button behavior, so only one sort appears checked.
                filterSubMenu.setGroupCheckable(R.id.wp_careteam_providerlist_filter_menu_sortby_group, true, true);
            } else {
                sortByMenuItem.setVisible(false);
            }

            filterMenuItem.setEnabled(isEnabled);
            // The icon is fully opaque (255) when the submenu has anything to offer, and dimmed
            // (100) otherwise.
            filterMenuItem.getIcon().setAlpha(isEnabled ? 255 : 100);
        }

    }

    @Override
    public void onDismiss() {
        // Dismissing the banner only hides it; failed organizations stay in the ViewModel, so a
        // later data update or context switch can show it again.
        errorBanner.setVisibility(View.GONE);
    }

    @Override
    public void onBannerTapped() {
        // The popup lists the organizations whose care-team data failed to load, under a fixed
        // title string.
        DialogFragment orgInfoDialog =  ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class)
                .getOrgPopupDialog(viewModel.getFailedOrganizations(), getString(R.string.wp_careteam_retrieval_error_popup_title));
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            orgInfoDialog.show(fragmentManager,H2G_ORG_POPUP_FRAGMENT_TAG);
        }


    }

    private void setupFilterSpinner() {
        // This path is used only when the layout has the inline filter container; it is a no-op in
        // the menu-based layout.
        if (filterContainerView == null || getContext() == null){
            return;
        }
        this.sortSpinner = (AppCompatSpinner) filterContainerView.findViewById(R.id.wp_careteam_filter_spinner);
        this.sortSpinnerLabel = (TextView) filterContainerView.findViewById(R.id.wp_careteam_filter_spinner_label);
        this.inactiveMembersCheckBox = (CheckBox) filterContainerView.findViewById(R.id.wp_careteam_inactive_members_checkbox);

        if (sortSpinner == null || sortSpinnerLabel == null|| inactiveMembersCheckBox == null) {
            return;
        }
        // During onCreateView no LiveData exists yet, so the call stops here after caching the
        // three views.
        if (providerListData == null) {
            return;
        }
        ProviderListManager manager = providerListData.getValue();
        if (manager == null) {
            return;
        }
        boolean isFilterContainerEnabled = false;

        if (manager.isEncounterSpecific()) {
            isFilterContainerEnabled = true;
            // The checkbox shares onClick with the rows; onClick tells it apart by id.
            inactiveMembersCheckBox.setOnClickListener(this);
            inactiveMembersCheckBox.setChecked(manager.isShowingInactiveProviders());
            inactiveMembersCheckBox.setVisibility(View.VISIBLE);
            inactiveMembersCheckBox.setEnabled(true);
            inactiveMembersCheckBox.setAlpha(1.0f);
        } else {
            inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
        }

        ArrayList<ProviderListManager.SortOption> availableSortOptions = manager.getSortOptions(getContext());

        if (availableSortOptions.isEmpty() == false) {
            isFilterContainerEnabled = true;
            // The adapter rows come from the manager's option names, in the same order as
            // getSortOptions.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.wp_careteam_spinner_item, manager.getSortOptionNames(getContext()));
            dataAdapter.setDropDownViewResource(R.layout.wp_careteam_spinner_dropdown_item);

            ProviderListManager.SortOption currentSort = manager.getCurrentSortOption();

            for (ProviderListManager.SortOption option : availableSortOptions) {
                if (option.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !manager.supportsMostRecentlyVisitedSort()) {
                    // The unsupported option is removed from both the adapter and the list, so the
                    // indices in the selection loop below line up with the spinner rows.
                    dataAdapter.remove(option.getName());
                    availableSortOptions.remove(option);
                    break;
                }
            }


            sortSpinner.setAdapter(dataAdapter);
            sortSpinner.setOnItemSelectedListener(this);

            // Picks the spinner row whose id matches the manager's current sort. Setting the
            // selection can fire onItemSelected, which only re-sorts when the id differs, so
            // restoring the current sort does not reapply the list.
            for (int i = 0; i < availableSortOptions.size(); i++) {
                if (availableSortOptions.get(i).getId() == currentSort.getId()) {
                    sortSpinner.setSelection(i);
                }
            }
            sortSpinner.setVisibility(View.VISIBLE);
            sortSpinner.setEnabled(true);
            sortSpinner.setAlpha(1.0f);
            // Screen readers hear the "sort by" label followed by the currently selected option's
            // text.
            sortSpinner.setContentDescription(getContext().getResources().getString(R.string.wp_care_team_sorting_sort_by_label)+" "+sortSpinner.getSelectedItem());
            sortSpinnerLabel.setAlpha(1.0f);
            filterContainerView.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.VISIBLE);
        } else {
            sortSpinner.setVisibility(View.GONE);
            filterContainerView.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.GONE);
        }
        // The whole container is hidden when it has neither a checkbox nor a spinner to show.
        if (isFilterContainerEnabled == false) {
            filterContainerView.setVisibility(View.GONE);
        } else {
            filterContainerView.setVisibility(View.VISIBLE);
        }
    }

    private void toggleInactiveMembers(CheckBox checkbox) {
        if (providerListData == null) {
            return;
        }
        ProviderListManager manager = providerListData.getValue();
        if (manager == null || getContext() == null) {
            return;
        }

        // By the time the click arrives, the checkbox has already flipped its own state; the list
        // is only reapplied when the manager still holds the old value.
        if (manager.isShowingInactiveProviders() != checkbox.isChecked()) {
            manager.setShowingInactiveProviders(checkbox.isChecked());
            applyProviderList(manager);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (providerListData == null || getContext() == null) {
            return;
        }
        ProviderListManager manager = providerListData.getValue();
        if (manager == null) {
            return;
        }
        // The spinner position is mapped onto the manager's option list, and positions past its
        // end are ignored.
        ArrayList<ProviderListManager.SortOption> availableSortOptions = manager.getSortOptions(getContext());
        if (i < availableSortOptions.size()) {
            ProviderListManager.SortOption selectedSort = availableSortOptions.get(i);
            // A selection matching the current sort is ignored, which also absorbs the callback
            // fired when the spinner's selection is restored.
            if (manager.getCurrentSortOption().getId() != selectedSort.getId()) {
                manager.setCurrentSortOption(selectedSort);
                applyProviderList(manager);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
