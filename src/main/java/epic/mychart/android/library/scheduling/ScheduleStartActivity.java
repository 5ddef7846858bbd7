/*
 * Lets the patient pick a reason for visit and then a provider at a center, and hands that choice
 * to SlotsViewActivity to find times; it also handles a completion intent that routes back to the
 * screen that started scheduling. Data loads in a chain of three service calls: scheduling
 * information gives the reasons, the chosen reason's visit types decide whether it can be
 * scheduled, and the providers call gives providers, departments and centers. Results live in a
 * SchedulingState kept as retained data, while reasonIndex, providerId and centerId track the
 * selection and go into the saved Bundle. The last choice is stored in AppPreferences and
 * reapplied when providers are shown again.
 */
package epic.mychart.android.library.scheduling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.SectionedAdapter;
import epic.mychart.android.library.adapters.SingleChoiceAdapter;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Activity to choose the reason for a visit and the
 * provider and location for the visit.
 */

public class ScheduleStartActivity extends TitledMyChartActivity {
    /***** CONSTANTS   ******/
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN";
    /**
     * Carries the value given to createCompleteIntent, later passed to
     * AppointmentsFragment.createIntentForCsn when the origin is APPOINTMENTS_ACTIVITY.
     */
    private static final String EXTRA_CSN = "epic.mychart.android.library.scheduling.library.EXTRA_CSN";
    /**
     * The action tells handleIntent whether to keep the screen open (start) or to navigate back
     * and finish (complete).
     */
    private static final String ACTION_START = "epic.mychart.android.library.scheduling.library.ACTION_START";
    private static final String ACTION_COMPLETE = "epic.mychart.android.library.scheduling.library.ACTION_COMPLETE";

    /**
     * Keys for the Bundle written by saveState and read by restoreState. Only the selection is
     * saved here; loaded data travels in the retained SchedulingState.
     */
    private static final String SAVED_BUTTON_ENABLED = "is_button_enabled";
    private static final String SAVED_REASON_FOR_VISIT_INDEX = "reason_for_visit_index";
    private static final String SAVED_PROVIDER_ID = "ser_id";
    private static final String SAVED_CENTER_ID = "center_id";

    /**
     * Screen that launched the ScheduleStartActivity.
     */
    public enum ScheduleOrigin {
        /**
         * handleIntent has a case for each constant except MESSAGE_BODY, which on completion only
         * finishes the activity. A missing origin is treated as MAIN_ACTIVITY.
         */
        APPOINTMENTS_ACTIVITY,
        MAIN_ACTIVITY,
        MESSAGE_BODY,
        LIBRARY,
    }

    /***** INTENT METHODS   ******/

    /***** builds an intent that completes scheduling and navigates back based on the origin   *****/
    public static Intent createCompleteIntent(Context context, String csn,
                                               ScheduleStartActivity.ScheduleOrigin origin) {
        // The completion intent targets this same activity, so handleIntent, reached from onCreate
        // or onNewIntent, navigates according to the origin and then finishes.
        Intent cIntent = new Intent(context, ScheduleStartActivity.class);
        cIntent.setAction(ACTION_COMPLETE);
        cIntent.putExtra(EXTRA_CSN, csn);
        cIntent.putExtra(EXTRA_ORIGIN, origin);
        return cIntent;
    }

    public static Intent createIntent(Context context, ScheduleStartActivity.ScheduleOrigin origin) {
        return createStartIntent(context, origin, null);
    }

    /***** Constructs intent for ScheduleStartActivity.  The provider parameter is currently not used.   *****/
    public static Intent createStartIntent(Context context, ScheduleStartActivity.ScheduleOrigin origin, IWPProvider provider) {
        Intent schIntent = new Intent(context, ScheduleStartActivity.class);
        schIntent.setAction(ACTION_START);
        schIntent.putExtra(EXTRA_ORIGIN, origin);
        return schIntent;
    }

    /***** END INTENT METHODS   ******/

    /***** STORED MISC VARIABLES   ******/

    /***** required controls   *****/
    private ProviderImageView providerImage;
    private View providerImageLoading;
    private CustomButton findTimesButton;

    /***** pertinent flags and indices   *****/
    private boolean reasonShown;
    private boolean providerShown;
    /**
     * Mirrors the state passed to setButtonEnabled; onFindAvailableTimes checks this flag, not the
     * view, to decide between navigating and showing a warning.
     */
    private boolean buttonEnabled;
    /**
     * Position in state.reasons of the chosen reason. -1 means none chosen yet, which
     * showReasonForVisit replaces with the saved reason or with 0.
     */
    private int reasonIndex = -1;
    private ScheduleOrigin origin;

    /***** dialogs used to select reason and location   *****/
    private AlertDialog locationDialog;
    private AlertDialog reasonDialog;

    /***** info about what to load   ******/
    private String providerId = "";
    private String centerId = "";

    /***** stored data (kept through the cached state)   *****/
    private SchedulingState state = new SchedulingState();
    /**
     * Dialog sections keyed by center and ordered by CategoryComparator, rebuilt on each open by
     * groupProvidersByCategory. The same key order drives the adapter sections, the
     * click-to-center mapping and the selected position, which keeps the three in agreement.
     */
    private final TreeMap<Category, ArrayList<Provider>> providersByCategory = new TreeMap<>(new CategoryComparator());

    /***** views required for loading/showing stored data   *****/
    private TextView locationText;
    private TextView providerText;
    private TextView reasonText;
    private View providerContainer;
    private View reasonLoading;

    private SectionedAdapter locationAdapter;
    private ListView locationList;

    /**
     * Holds the network results. isComplete is true only when all three service results are
     * present and at least one reason was parsed, and isDataLoaded relies on it.
     */
    private class SchedulingState {
        SchedulingResultParser providerInfo;

        SchedulingPreferences visitTypeInfo;
        ScheduleAvailabilityParser schedulingInfo;
        public final ArrayList<Category> reasons = new ArrayList<>();
        public Provider selectedProvider;

        public boolean isComplete() {
            return providerInfo != null && visitTypeInfo != null && schedulingInfo != null && reasons.size() > 0;
        }
    }

    /***** END STORED MISC VARIABLES   *****/

    /***** LIFECYCLE   *****/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For a completion intent this finishes the activity right away.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_sch_schedule_start;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected void loadData() {
        // Only a fresh state calls scheduling/information. With retained data this shows the
        // reason again and reuses or loads the visit types.
        if (state.schedulingInfo == null) {
            ServiceTask<ScheduleAvailabilityParser> task = new ServiceTask<>(this, new ServiceCallback<ScheduleAvailabilityParser>() {
                @Override
                public void onSuccess(ScheduleAvailabilityParser result) {
                    // reasons is final, so it is refilled rather than reassigned. The reason
                    // dialog's adapter is built over this same list object.
                    state.schedulingInfo = result;
                    state.reasons.clear();
                    state.reasons.addAll(state.schedulingInfo.getReasons().getObjects());
                    // showReasonForVisit returns false after showing a fatal error when scheduling
                    // is not allowed or no reasons exist, which stops the loading chain.
                    if (showReasonForVisit()) {
                        loadVisitTypes(true);
                    }
                }

                @Override
                public void onFailure(ServiceResult sr) {
                    handleServiceError(sr, true);
                }
            });
            // The reason row's own spinner, made visible in setupViews, stands in for the task's
            // loading indicator.
            task.setShowLoading(false);
            task.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
            task.getObject("scheduling/information", null, ScheduleAvailabilityParser.class, "SchedulingInformation");
        } else if (showReasonForVisit()) {
            ensureVisitTypes();
        }
    }

    @Override
    protected void saveState(final Bundle outState) {
        outState.putBoolean(SAVED_BUTTON_ENABLED, buttonEnabled);
        outState.putInt(SAVED_REASON_FOR_VISIT_INDEX, reasonIndex);
        outState.putString(SAVED_PROVIDER_ID, providerId);
        outState.putString(SAVED_CENTER_ID, centerId);
    }

    /***** END LIFECYCLE   *****/

    /***** LOADING METHODS   *****/
    protected void loadVisitTypes(final boolean forceLoad) {
        // Calls the service only when a reason is chosen and the visit types are either not cached
        // or a reload is forced; otherwise it moves on to the providers with cached data.
        // forceLoad is handed to loadProviders, so a reason change refetches both lists.
        if (reasonIndex >= 0 && (state.visitTypeInfo == null || forceLoad)) {
            showLoading();

            final ServiceTask<SchedulingPreferences> task = new ServiceTask<>(this, new ServiceCallback<SchedulingPreferences>() {
                @Override
                public void onSuccess(final SchedulingPreferences result) {
                    state.visitTypeInfo = result;
                    loadProviders(forceLoad);
                }

                @Override
                public void onFailure(final ServiceResult sr) {
                    handleServiceError(sr, false);
                }
            });
            task.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
            task.setShowLoading(false);   // Set to false because provider area shows loading spinner instead.
            // The reason id comes from schedulingInfo's list at reasonIndex. state.reasons was
            // copied from that list, so the indexes agree.
            task.getObject("scheduling/visitTypes", new String[]{state.schedulingInfo.getReasons().getObjects().get(reasonIndex).getIdString()}, SchedulingPreferences.class, "VisitTypeInformation");
        } else {
            ensureProviders();
        }
    }

    private void showLoading() {
        // Clearing selectedProvider makes showSelectedProvider derive it again from preferences
        // once new providers arrive. Disabling the button and clearing providerShown block acting
        // on stale data meanwhile.
        state.selectedProvider = null;
        providerText.setText(R.string.wp_loadingdialog_general);
        locationText.setText("");
        providerImageLoading.setVisibility(View.VISIBLE);
        providerImage.setVisibility(View.GONE);
        providerShown = false;

        setButtonEnabled(false);
    }

    private void ensureVisitTypes() {
        loadVisitTypes(false);
    }

    private void ensureProviders() {
        loadProviders(false);
    }


    protected void loadProviders(final boolean forceRefresh) {
        // Three cases: with no reason chosen, whatever providers are cached are shown; a reason
        // whose visit type can be scheduled loads or reuses providers; otherwise the spinner hides
        // and a warning says this reason cannot be scheduled.
        if (reasonIndex < 0) {
            showLocationAndProvider();
        } else if (state.visitTypeInfo != null && state.visitTypeInfo.getVisitType().isCanSchedule()) {
            // Only load the list if providers are not loaded yet or a refresh is forced
            if (state.providerInfo == null || forceRefresh) {
                showLoading();

                final ServiceTask<SchedulingResultParser> task = new ServiceTask<>(this, new ServiceCallback<SchedulingResultParser>() {
                    @Override
                    public void onSuccess(SchedulingResultParser result) {
                        state.providerInfo = result;
                        showLocationAndProvider();
                    }

                    @Override
                    public void onFailure(ServiceResult sr) {
                        handleServiceError(sr, false);
                    }
                });
                task.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
                task.setShowLoading(false);   // Set to false because provider area shows loading spinner instead.
                task.getObject("scheduling/providers", new String[]{state.schedulingInfo.getReasons().getObjects().get(reasonIndex).getIdString()}, SchedulingResultParser.class, "SchedulingProvidersInformation");

            } else { // already loaded providers for selected reason
                showLocationAndProvider();
            }
        } else {
            // Also reached when visitTypeInfo is still null.
            providerImageLoading.setVisibility(View.GONE);
            showWarning(R.string.wp_locationandprovider_cannotscheduleforreason);
        }
    }

    /***** END LOADING METHODS   *****/

    /***** SHOW DATA METHODS   *****/
    protected boolean showReasonForVisit() {
        if (!state.schedulingInfo.isAllowed() || state.reasons.size() == 0) {
            showFatalError(R.string.wp_reasonforvisit_empty);
            return false;
        }

        if (reasonIndex < 0) {
            // The value is a reason id string written by saveSelection. indexOf depends on
            // Category.equals matching a Category that has only its id set; a miss leaves -1, and
            // the first reason is used.
            String savedReason = AppPreferences.getStringOrDefault(AppPreferences.buildSessionKeyPrefix() + "Preference_Scheduling_Reason", "");
            if (savedReason.length() > 0) {
                Category temp = new Category();
                temp.setIdString(savedReason);
                reasonIndex = state.reasons.indexOf(temp);
            }
            if (reasonIndex < 0) { reasonIndex = 0; }
        }

        reasonText.setText(state.reasons.get(reasonIndex).toString());
        reasonLoading.setVisibility(View.GONE);
        reasonShown = true;

        return true;
    }

    protected void showLocationAndProvider() {
        providerImageLoading.setVisibility(View.GONE);
        // With no providers the row is made non-focusable and non-clickable, so no empty picker
        // can be opened from it.
        if (state.providerInfo == null || state.providerInfo.getProviders().getObjects().size() == 0) {
            providerText.setText(R.string.wp_locationandprovider_cannotscheduleforreason);
            locationText.setText("");
            providerContainer.setFocusable(false);
            providerContainer.setClickable(false);
        } else {
            showSelectedProvider();
            providerContainer.setFocusable(true);
            providerContainer.setClickable(true);
        }
    }

    private void showSelectedProvider() {
        if (state.selectedProvider == null) {
            // The key holds the reason's position, not its id: session prefix, reasonIndex, "^",
            // then a fixed name. The value has the form centerId|providerId^, so "C1|P7^" gives
            // centerId "C1" and providerId "P7".
            String prefPrefix = AppPreferences.buildSessionKeyPrefix() + reasonIndex + "^";
            String pref = AppPreferences.getStringOrDefault(prefPrefix + "Preference_Scheduling_Provider", "");
            if (pref.length() > 0) {
                centerId = pref.substring(0, pref.indexOf("|"));
                providerId = pref.substring(pref.indexOf("|") + 1, pref.indexOf("^"));
                if (providerId.length() > 0 && centerId.length() > 0) {
                    // findMatchingProviders may overwrite or clear providerId and centerId as a
                    // side effect.
                    ArrayList<Provider> temp = findMatchingProviders();
                    if (temp != null && temp.size() > 0) {
                        state.selectedProvider = temp.get(0);
                    }
                }
            }
            // Fallback when the saved pair does not match: both ids are cleared, so the search
            // looks for a single PCP and infers its center.
            if (state.selectedProvider == null) {
                providerId = "";
                centerId = "";
                ArrayList<Provider> temp = findMatchingProviders();
                if (temp != null && temp.size() > 0) {
                    state.selectedProvider = temp.get(0);
                }
            }
        }

        if (state.selectedProvider != null) {
            providerText.setText(state.selectedProvider.getName());
            // The location label comes from the center whose id equals centerId. If none matches,
            // the label keeps its earlier text, which showLoading set to empty.
            for (Category center : state.providerInfo.getCenters().getObjects()) {
                if (centerId.equals(center.getIdString())) {
                    locationText.setText(center.getName());
                }
            }
            bindProviderImage(state.selectedProvider, providerImage, providerImageLoading);
            if (reasonIndex >= 0) {
                setButtonEnabled(true);
            }
        } else {
            providerId = "";
            centerId = "";
            providerImageLoading.setVisibility(View.GONE);
            providerImage.setVisibility(View.GONE);
            providerText.setText(R.string.wp_locationandprovider_selectprovider);
            locationText.setText("");
            setButtonEnabled(false);
        }
        // Set even when no provider was found, so the picker can still open and let the user
        // choose one.
        providerShown = true;
    }

    private void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        findTimesButton.setPseudoEnabled(enabled);
    }

    /**
     * Returns a list with at most one provider, an empty list when nothing matches, or null when
     * the choice is ambiguous. It also writes providerId and centerId: it sets them when inferred
     * and clears both on ambiguity. The departments list is not reset between providers.
     */
    private ArrayList<Provider> findMatchingProviders() {
        ArrayList<Department> deps = new ArrayList<>();
        ArrayList<Provider> matches = new ArrayList<>(1);
        boolean findPCP = StringUtils.isNullOrEmpty(providerId);
        boolean inferCenter = StringUtils.isNullOrEmpty(centerId);

        Category center = null;
        for (Provider p : state.providerInfo.getProviders().getObjects()) {
            if (findPCP && p.isPcp()
                    || providerId.equals(p.getId())) {
                // In PCP mode providerId becomes non-empty only after a PCP with departments was
                // accepted, so reaching this point means a second PCP matched. That is ambiguous,
                // so both ids are cleared and null is returned.
                if (findPCP && !StringUtils.isNullOrEmpty(providerId)) { // more than one PCP matched

                    centerId = "";
                    providerId = "";
                    return null;
                }
                for (Department dep : state.providerInfo.getDepartments().getObjects()) {
                    if (p.getDepartmentIds().indexOf(dep.getDepartmentId()) >= 0) {
                        Category cur = dep.getCenter();

                        // When inferring, every matched department must sit in the same center.
                        // Departments in centers A and A give centerId A, but A and then B clear
                        // both ids and return null. The remembered center carries across
                        // providers.
                        if (inferCenter) {
                            if (center != null && !center.equals(cur)) {
                                centerId = "";
                                providerId = "";
                                return null;
                            }
                            centerId = cur.getIdString();
                            deps.add(dep);
                            center = cur;
                        } else {
                            // With a known center, only departments in that center count toward a
                            // match.
                            if (cur.getIdString().equals(centerId)) {
                                deps.add(dep);
                            }
                        }
                    }
                }

                // A PCP is accepted only if at least one department qualified; its id then becomes
                // providerId.
                if (findPCP) {
                    if (deps.size() > 0) {
                        providerId = p.getId();
                        matches.add(p);
                    }
                } else {
                    // With an explicit id, the search stops at the first provider with that id,
                    // which matches only if it has a department in the chosen center.
                    if (deps.size() > 0) {
                        matches.add(p);
                    }
                    break;
                }
            }
        }
        return matches;
    }
    /***** END SHOW DATA METHODS   *****/

    /***** onClick and onCallback Methods   ******/


    @SuppressLint("InflateParams")
    public void onReasonForVisit(View view) {
        if (reasonShown) {
            if (reasonDialog == null) {
                AlertDialog.Builder Builder = new AlertDialog.Builder(this);
                Builder.setCancelable(true);
                Builder.setTitle(R.string.wp_reasonforvisit_title);
                reasonDialog = Builder.create();

                View content = reasonDialog.getLayoutInflater().inflate(R.layout.wp_sch_reason_for_visit, null);

                ((TextView) content.findViewById(R.id.ReasonForVisit_Instructions)).setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.ScheduleReasonForVisitNote));

                SingleChoiceAdapter<Category> adapter = new SingleChoiceAdapter<>(this, state.reasons);
                ListView reasonList = (ListView) content.findViewById(R.id.ReasonForVisit_Reasons);
                reasonList.setAdapter(adapter);
                // Pre-checks the current reason when the dialog is first built; later opens keep
                // the list's own checked state.
                reasonList.setItemChecked(reasonIndex, true);
                reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> adapterView, View view,
                                            int i, final long l) {
                        // Picking the same reason only dismisses the dialog. A new reason drops
                        // the location dialog and reloads visit types and providers with force.
                        if (i != reasonIndex) {
                            locationDialog = null;   // Rebuild the location dialog the next time it is opened.
                            reasonIndex = i;

                            if (showReasonForVisit()) {
                                loadVisitTypes(true);
                            }
                        }
                        // After a reason change that reloads visit types, showLoading has already
                        // cleared selectedProvider, so this has no effect in that case.
                        if (state.selectedProvider != null) {
                            setButtonEnabled(true);
                        }
                        reasonDialog.dismiss();
                    }
                });

                reasonDialog.setView(content);
                reasonDialog.setOwnerActivity(this);
            }
            reasonDialog.show();
        }
    }

    @SuppressLint("InflateParams")
    public void onProviderLocation(View view) {
        if (providerShown) {
            // Grouping is redone on every open so the sections match the latest providerInfo. It
            // returns the current selection's position in the flattened list, or -1.
            int index = groupProvidersByCategory(providersByCategory);
            if (locationDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View contentView = getLayoutInflater().inflate(R.layout.wp_sch_location_and_provider, null);

                builder.setCancelable(true);
                locationAdapter = new SectionedAdapter(ScheduleStartActivity.this);
                locationList = (ListView) contentView.findViewById(R.id.LocationAndProvider_List);
                locationList.setAdapter(locationAdapter);
                locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        state.selectedProvider = (Provider) locationAdapter.getItem(i);
                        providerId = state.selectedProvider.getId();

                        // Each section takes one header row plus its providers. With center A
                        // holding 2 providers and B holding 3, i = 5 gives position 3 after A (not
                        // above 5) and 7 after B, so centerId becomes B.
                        int position = 0;
                        for (Category center : providersByCategory.keySet()) {
                            position += providersByCategory.get(center).size() + 1;
                            if  (position > i) {
                                centerId = center.getIdString();
                                break;
                            }
                        }

                        showLocationAndProvider();
                        locationDialog.dismiss();
                    }
                });

                builder.setView(contentView);
                locationDialog = builder.create();
            }

            // The dialog is reused, but its sections are refilled on each open from the regrouped
            // map.
            locationAdapter.clear();
            for (Category center: providersByCategory.keySet()) {
                locationAdapter.addSection(center.getName(), new ProviderAdapter(this, providersByCategory.get(center)));
            }

            locationAdapter.notifyDataSetChanged();
            locationDialog.show();
            // index counts header rows, as the adapter positions do. A found selection is checked
            // and scrolled to 80 pixels below the top; otherwise the list starts at the top with
            // nothing checked.
            if (index >= 0) {
                locationList.setItemChecked(index, true);
                locationList.setSelectionFromTop(index, 80);
            } else {
                locationList.clearChoices();
                locationList.setSelectionFromTop(0, 0);
            }
        }
    }

    private int groupProvidersByCategory(TreeMap<Category, ArrayList<Provider>> providersByCategory) {
        providersByCategory.clear();

        final ArrayList<Department> depList = state.providerInfo.getDepartments().getObjects();
        final HashMap<String, Category> centersById = new HashMap<>();

        populateCategories(centersById, providersByCategory);

        assignProvidersToCategories(depList, centersById, providersByCategory);

        return computeSelectedPosition(providersByCategory);

    }

    /**
     * Every center gets an empty list first, so only providers in listed centers are placed.
     * Centers left empty are dropped later in computeSelectedPosition.
     */
    private void populateCategories(HashMap<String, Category> centersById, TreeMap<Category, ArrayList<Provider>> providersByCategory) {
        for (Category center : state.providerInfo.getCenters().getObjects()) {
            providersByCategory.put(center, new ArrayList<Provider>());
            centersById.put(center.getIdString(), center);
        }
    }

    /**
     * Counts one header row plus the providers for each non-empty center before the selected one.
     * With A holding 2 providers and the selection second in B: A adds 3, B's first provider makes
     * 4 and the match makes 5, the row right after B's header at 3 and its first provider at 4.
     */
    private int computeSelectedPosition(TreeMap<Category, ArrayList<Provider>> providersByCategory) {
        int index = 0;
        boolean found = false;

        ArrayList<Category> remove = new ArrayList<>();
        for (Category category : providersByCategory.keySet()) {
            if (providersByCategory.get(category).size() == 0) {
                remove.add(category);
            } else {
                // Sorting happens before the counting, so the counted order matches the rows the
                // dialog will show.
                Collections.sort(providersByCategory.get(category));
                if (centerId.equals(category.getIdString())) {
                    for (Provider prov : providersByCategory.get(category)) {
                        if (providerId.equals(prov.getId())) {
                            index = index + 1;
                            found = true;
                            break;
                        }
                        index = index + 1;
                    }
                }
                // Once the selection is found, later centers add nothing to index.
                if (!found) {
                    index += providersByCategory.get(category).size() + 1;
                }
            }
        }

        // Empty centers are removed after the loop, so the TreeMap is not changed while its key
        // set is being iterated.
        for (Category category : remove) {
            providersByCategory.remove(category);
        }

        // A centerId or providerId that is not present gives -1.
        if (!found) {
            index = -1;
        }

        return index;
    }

    private void assignProvidersToCategories(ArrayList<Department> depList, HashMap<String, Category> centersById, TreeMap<Category, ArrayList<Provider>> providersByCategory) {
        int depIndex;
        for (Provider prov : state.providerInfo.getProviders().getObjects()) {
            for (String depId : prov.getDepartmentIds()) {
                // The department is found by indexOf on a Department built from the id alone, so
                // the lookup depends on Department.equals. Unknown ids are skipped.
                depIndex = depList.indexOf(new Department(depId));
                if (depIndex >= 0) {
                    // col is null when a department's center is not in the center list. The
                    // contains check keeps a provider from appearing twice under one center when
                    // several of its departments share it.
                    ArrayList<Provider> col = providersByCategory.get(centersById.get(depList.get(depIndex).getCenter().getIdString()));
                    if (col != null && !col.contains(prov)) {
                        col.add(prov);
                    }
                }
            }
        }
    }

    public void onFindAvailableTimes(View view) {
        if (buttonEnabled) {
            // The choice is saved before navigating, so the next visit to this screen preselects
            // it.
            saveSelection();

            // The map holds one entry: the selected provider's id mapped to those of its
            // department ids whose department lies in centerId. Departments absent from
            // providerInfo are skipped.
            HashMap<String, ArrayList<String>> departmentsByProviderId = new HashMap<>(1);
            departmentsByProviderId.put(state.selectedProvider.getId(), new ArrayList<String>(state.selectedProvider.getDepartmentIds().size()));
            ArrayList<Department> departments = state.providerInfo.getDepartments().getObjects();
            for (String depId : state.selectedProvider.getDepartmentIds()) {
                int depIndex = departments.indexOf(new Department(depId));
                if (depIndex < 0) {
                    continue;
                }
                Department dep = departments.get(depIndex);
                if (centerId.equals(dep.getCenter().getIdString())) {
                    departmentsByProviderId.get(state.selectedProvider.getId()).add(depId);
                }
            }
            // Passes the visit type's allowed date range, the reason's numeric id, the provider
            // and the origin, so the later completion intent can route back.
            Intent intent = SlotsViewActivity.createIntent(this, departmentsByProviderId, state.visitTypeInfo.getVisitType().getAllowedStartDate(), state.visitTypeInfo.getVisitType().getAllowedEndDate(), state.schedulingInfo.getReasons().getObjects().get(reasonIndex).getNumericId(), state.selectedProvider, origin);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            showWarning(R.string.wp_locationandprovider_selectprovider);
        }
    }

    private void saveSelection() {
        Category reason = state.reasons.get(reasonIndex);
        AppPreferences.setString(AppPreferences.buildSessionKeyPrefix() + "Preference_Scheduling_Reason", reason.getIdString());

        // Keyed by reasonIndex, so the saved provider follows the reason's position in the list
        // rather than its id.
        String prefix = AppPreferences.buildSessionKeyPrefix() + reasonIndex + "^";
        String providerId = state.selectedProvider.getId();
        // The format is parsed by showSelectedProvider; centerId "C1" with provider "P7" is stored
        // as "C1|P7^".
        AppPreferences.setString(prefix + "Preference_Scheduling_Provider", centerId + "|" + providerId + "^");
    }

    /***** END ON CLICK AND ON CALLBACK METHODS   ******/

    /***** HELPER METHODS   *****/

    /***** Reads the origin from the intent and handles the complete action   ******/
    private void handleIntent(final Intent intent) {
        origin = (ScheduleOrigin) intent.getSerializableExtra(EXTRA_ORIGIN);
        if (origin == null) {
            origin = ScheduleOrigin.MAIN_ACTIVITY;
        }

        String action = intent.getAction();
        // APPOINTMENTS_ACTIVITY opens the appointment for the CSN only when appointments are
        // allowed and an intent was built. LIBRARY reports RESULT_OK to its caller. MESSAGE_BODY
        // has no case. The activity finishes in every case.
        if (action != null && action.equals(ACTION_COMPLETE)) {
            switch (origin) {
                case APPOINTMENTS_ACTIVITY:
                    if (AppointmentsFragment.isAllowedForPatient()) {
                        Intent appointmentIntent = AppointmentsFragment.createIntentForCsn(this, intent.getStringExtra(EXTRA_CSN));

                        if (appointmentIntent == null) {
                            break;
                        }

                        // CLEAR_TOP brings an existing instance of the target forward and removes
                        // the activities above it, this screen included.
                        appointmentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(appointmentIntent);
                    }
                    break;
                case LIBRARY:
                    setResult(RESULT_OK);
                    break;
                case MAIN_ACTIVITY:
                    Intent home = MyChartManager.getMainActivityIntentInternal(this);
                    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    break;
            }

            finish();

        }
    }

    private void bindProviderImage(Provider provider, ProviderImageView image, View loadingView) {
        loadingView.setVisibility(View.GONE);
        // When the photo feature is off, the image view is hidden and only the name shows.
        if (ProviderPhotoFeature.isEnabled()){
            image.setVisibility(View.VISIBLE);
            // Load provider image.
            image.loadImage(provider, provider.getName());
        }else{
            image.setVisibility(View.GONE);
        }
    }

    /***** END HELPER METHODS   *****/

    @Override
    protected void setupViews(){

        this.setTitle(SpringboardFeature.SCHEDULE_APPOINTMENT.getName(this));

        View content = findViewById(R.id.ScheduleStart_Content);
        content.setBackgroundColor(Session.getServerSenaryColor());

        TextView topText = (TextView) findViewById(R.id.ScheduleStart_Header);
        topText.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.ScheduleHeader));

        ((TextView) findViewById(R.id.ScheduleStart_ReasonForVisitHeader)).setTextColor(Session.getServerQuaternaryColor());
        ((TextView) findViewById(R.id.ScheduleStart_LocationProviderHeader)).setTextColor(Session.getServerQuaternaryColor());
        reasonText = (TextView) findViewById(R.id.ScheduleStart_ReasonForVisitValue);
        providerText = (TextView) findViewById(R.id.ScheduleStart_LocationProviderValue);
        locationText = (TextView) findViewById(R.id.ScheduleStart_LocationProviderLocation);

        findTimesButton = (CustomButton) findViewById(R.id.ScheduleStart_FindAvailableTimes);
        findTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScheduleStartActivity.this.onFindAvailableTimes(view);
            }
        });
        reasonLoading = findViewById(R.id.ScheduleStart_ReasonForVisitLoading);
        providerImage = (ProviderImageView) findViewById(R.id.ScheduleStart_LocationProviderImage);
        providerImageLoading = findViewById(R.id.ScheduleStart_LocationProviderImageLoading);
        providerContainer = findViewById(R.id.ScheduleStart_LocationProviderContainer);

        /***** set the initial loading state of the activity   *****/
        reasonText.setText(R.string.wp_loadingdialog_general);
        reasonLoading.setVisibility(View.VISIBLE);
        showLoading();
    }

    @Override
    protected void displayData() {
        // Shows the reason first, because it may set reasonIndex from preferences, and
        // showSelectedProvider uses that index to find the saved provider.
        showReasonForVisit();
        showLocationAndProvider();
    }

    @Override
    protected boolean isDataLoaded() {
        return state != null && state.isComplete();
    }

    /***** SAVED INSTANCE STATE AND CACHED STATE   *****/

    @Override
    protected void restoreState(final Bundle savedInstanceState) {
        // Restores only the selection; the loaded data comes back through restoreRetainedData.
        buttonEnabled = savedInstanceState.getBoolean(SAVED_BUTTON_ENABLED);
        reasonIndex = savedInstanceState.getInt(SAVED_REASON_FOR_VISIT_INDEX);
        providerId = savedInstanceState.getString(SAVED_PROVIDER_ID);
        centerId = savedInstanceState.getString(SAVED_CENTER_ID);
    }

    /***** the cached state keeps the data loaded over the network   *****/
    @Override
    protected Object getRetainedData() {
        return state;
    }

    @Override
    protected boolean restoreRetainedData(Object cachedState) {
        // A null cached state keeps the fresh SchedulingState created with the field.
        if (cachedState != null) {
            state = (SchedulingState) cachedState;
        }
        return false;
    }

    /***** END CACHED STATE AND SAVED INSTANCE STATE   ******/


}
