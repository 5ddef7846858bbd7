package epic.mychart.android.library.springboard;

import android.util.SparseArray;

import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignService;
import epic.mychart.android.library.clinical.ClinicalInfoRequests;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of goals, care team, campaigns and H2G error data per patient context, used by Springboard.
 */

public final class SpringboardDataCache {

    /**
     * Entries are keyed by patient context. A key that is present, even with an empty list, means
     * that part is loaded; a missing key means it has not been fetched yet.
     */
    private static final SparseArray<List<Provider>> providersCache = new SparseArray<>();
    private static final SparseArray<List<Goal>> goalsCache = new SparseArray<>();
    private static final SparseArray<List<CampaignCard>> campaignsCache = new SparseArray<>();
    /**
     * Listeners waiting per context; the list is removed once all three parts are present.
     */
    private static final Map<Integer, List<SpringboardDataListener>> listenersByContext = new ConcurrentHashMap<>();
    private static final SparseArray<List<OrganizationInfo>> orgInfoCache = new SparseArray<>();

    /**
     * Load the springboard data for a patient context.
     *
     * @param patientContext The patient context code.
     * @param filteredActivityDescriptors Optional names of features to filter by
     * @param listener The listener to get the callback with the data.
     */
    public static void loadSpringboardData(int patientContext, List<String> filteredActivityDescriptors, SpringboardDataListener listener) {
        // When the care team is filtered out, empty lists are stored so the care team counts as
        // loaded and is never fetched.
        if (SpringboardFeature.isFeatureFiltered(SpringboardFeature.CARE_TEAM, filteredActivityDescriptors)) {
            storeCareTeam(patientContext, Collections.emptyList(), Collections.emptyList());
        }

        // When all three parts are cached, the listener gets them right away with fromFetch false,
        // and the call registers nothing.
        if (hasCareTeam(patientContext) && hasGoals(patientContext) && hasCampaigns(patientContext)) {
            listener.onDataLoaded(getGoals(patientContext), getProviders(patientContext), getCampaigns(patientContext), getOrgInfo(patientContext), false);
        } else if (registerListener(patientContext, listener)) {
            if (!hasCareTeam(patientContext)) {
                fetchCareTeam(patientContext);
            }

            if (!hasGoals(patientContext)) {
                fetchGoals(patientContext);
            }

            if (!hasCampaigns(patientContext)) {
                fetchCampaigns(patientContext);
            }
        }
    }

    /**
     * Fetch the care team
     *
     * @param patientContext The patient context code
     */
    private static void fetchCareTeam(final int patientContext) {
        // Every path ends in a store, even when disabled or failed, so the wait for all three
        // parts can finish.
        if (ClinicalInfoRequests.isProviderWidgetListEnabledFor(Session.getPatientAccess(patientContext))) {
            ClinicalInfoRequests.fetchCareTeamForUser(patientContext, new ClinicalInfoRequests.CareTeamListener() {
                @Override
                public void onGetCareTeam(List<Provider> careTeam, List<OrganizationInfo> orgInfo) {
                    storeCareTeam(patientContext, careTeam, orgInfo);
                }

                @Override
                public void onNotGetCareTeam() {
                    storeCareTeam(patientContext, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
                }
            });
        } else {
            storeCareTeam(patientContext, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
        }
    }

    /**
     * Fetch goals
     *
     * @param patientContext The patient context code
     */
    private static void fetchGoals(final int patientContext) {
        if (ClinicalInfoRequests.isGoalsReviewEnabledFor(Session.getPatientAccess(patientContext))) {
            // An empty condition string is passed; isSharingNotesEnabled is passed to storeGoals, which does
            // not keep it.
            ClinicalInfoRequests.fetchGoalsByCondition(patientContext, "", new ClinicalInfoRequests.GoalsListener() {
                @Override
                public void onGetGoals(List<Goal> goals, boolean isSharingNotesEnabled) {
                    storeGoals(patientContext, goals, isSharingNotesEnabled);
                }

                @Override
                public void onNotGetGoals() {
                    storeGoals(patientContext, Collections.<Goal>emptyList(), false);
                }
            });
        } else {
            storeGoals(patientContext, Collections.<Goal>emptyList(), false);
        }
    }

    /**
     * Fetch campaigns
     *
     * @param patientContext The patient context code
     */
    private static void fetchCampaigns(final int patientContext) {
        if (CampaignService.isAvailable()) {
            CampaignService.loadCampaigns(patientContext, new CampaignService.CampaignsCallback() {
                @Override
                public void onLoadCampaignsCompleted(List<CampaignCard> campaigns) {
                    storeCampaigns(patientContext, campaigns);
                }

                @Override
                public void onLoadCampaignsFailed() {
                    storeCampaigns(patientContext, Collections.<CampaignCard>emptyList());
                }
            });
        } else {
            storeCampaigns(patientContext, Collections.<CampaignCard>emptyList());
        }
    }

    /**
     * Stores the provided care team in a cache.
     *
     * @param patientContext The patient context code.
     * @param providers The care team to store.
     */
    private static synchronized void storeCareTeam(int patientContext, List<Provider> providers, List<OrganizationInfo> orgInfo) {
        // When CurrencyFormatter.isLoggedIn() is false nothing is stored, so waiting listeners are
        // not notified by this call.
        if (CurrencyFormatter.isLoggedIn()) {
            providersCache.put(patientContext, providers);
            orgInfoCache.put(patientContext, orgInfo);
            notifyListeners(patientContext);
        }
    }

    /**
     * Stores the provided goals in a cache.
     *
     * @param patientContext The patient context code.
     * @param goals The goals to store.
     */
    private static synchronized void storeGoals(int patientContext, List<Goal> goals, boolean isSharingNotesEnabled) {
        if (CurrencyFormatter.isLoggedIn()) {
            goalsCache.put(patientContext, goals);
            notifyListeners(patientContext);
        }
    }

    /**
     * Stores the provided campaigns in a cache.
     *
     * @param patientContext The patient context code.
     * @param campaigns The campaigns to store.
     */
    private static synchronized void storeCampaigns(int patientContext, List<CampaignCard> campaigns) {
        if (CurrencyFormatter.isLoggedIn()) {
            campaignsCache.put(patientContext, campaigns);
            notifyListeners(patientContext);
        }
    }

    /**
     * Registers the provided listener to receive callbacks when all compoenents of SpringboardData are loaded.
     *
     * @param patientContext The patient context code.
     * @param listener The listener to register.
     *
     * @return Whether the listener was newly registered (it was not already registered for this context).
     */
    private static boolean registerListener(int patientContext, SpringboardDataListener listener) {
        // The get, put and add are separate steps and are not atomic as a whole.
        if (listenersByContext.get(patientContext) == null) {
            // Needs a new list
            listenersByContext.put(patientContext, new ArrayList<SpringboardDataListener>());
        }

        // And make sure we aren't already here
        for (SpringboardDataListener otherListener : listenersByContext.get(patientContext)) {
            // Duplicates are found with equals, so one listener is kept only once per context.
            if (listener.equals(otherListener)) {
                return false;
            }
        }

        listenersByContext.get(patientContext).add(listener);
        return true;
    }

    /**
     * Notifies all registered listeners that the data has loaded.
     *
     * @param patientContext The patient context code.
     */
    private static void notifyListeners(int patientContext) {
        if (hasCareTeam(patientContext) && hasGoals(patientContext) && hasCampaigns(patientContext)) {
            // The list is removed before notifying, so each waiting listener is called once and
            // later loads register afresh.
            List<SpringboardDataListener> listeners = listenersByContext.remove(patientContext);
            if (listeners != null) {
                for (SpringboardDataListener listener : listeners) {
                    if (listener != null) {
                        try {
                            // Exceptions from a listener are swallowed so the remaining listeners
                            // are still notified.
                            listener.onDataLoaded(getGoals(patientContext), getProviders(patientContext), getCampaigns(patientContext), getOrgInfo(patientContext), true);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a boolean value indicating whether this cache contains the care team for the provided
     * patient context code.
     *
     * @param patientContext The patient context code.
     *
     * @return Whether the cache contains a care team for {@code patientContext}.
     */
    private static boolean hasCareTeam(int patientContext) {
        return providersCache.indexOfKey(patientContext) >= 0;
    }

    /**
     * Returns a boolean value indicating whether this cache contains the goals for the provided
     * patient context code.
     *
     * @param patientContext The patient context code.
     *
     * @return Whether the cache contains goals for {@code patientContext}.
     */
    private static boolean hasGoals(int patientContext) {
        return goalsCache.indexOfKey(patientContext) >= 0;
    }

    /**
     * Returns a boolean value indicating whether this cache contains the campaigns for the provided
     * patient context code.
     *
     * @param patientContext The patient context code.
     *
     * @return Whether the cache contains caampaigns for {@code patientContext}.
     */
    private static boolean hasCampaigns(int patientContext) {
        return campaignsCache.indexOfKey(patientContext) >= 0;
    }

    /**
     * Returns a boolean value indicating whether this cache contains the organization info for the provided
     * patient context code.
     *
     * @param patientContext The patient context code.
     *
     * @return Whether the cache contains organization info for {@code patientContext}.
     */
    private static boolean hasOrgInfo(int patientContext) {
        return orgInfoCache.indexOfKey(patientContext) >= 0;
    }

    /**
     * Returns the care team for the provided patient context code. If {@link #loadSpringboardData(int, List, SpringboardDataListener)}
     * has not yet completed successfully for this provider, {@code null} will be returned instead.
     *
     * @param patientContext The patient context code.
     *
     * @return The care team for the provided patient.
     */
    private static List<Provider> getProviders(int patientContext) {
        if (!hasCareTeam(patientContext)) {
            return null;
        }

        return providersCache.get(patientContext);
    }

    /**
     * Returns the goals for the provided patient context code. If {@link #loadSpringboardData(int, List, SpringboardDataListener)}
     * has not yet completed successfully for this provider, {@code null} will be returned instead.
     *
     * @param patientContext The patient context code.
     *
     * @return The goals for the provided patient.
     */
    private static List<Goal> getGoals(int patientContext) {
        if (!hasGoals(patientContext)) {
            return null;
        }

        return goalsCache.get(patientContext);
    }

    /**
     * Returns the campaigns for the provided patient context code. If {@link #loadSpringboardData(int, List, SpringboardDataListener)}
     * has not yet completed successfully for this provider, {@code null} will be returned instead.
     *
     * @param patientContext The patient context code.
     *
     * @return The campaigns for the provided patient.
     */
    public static List<CampaignCard> getCampaigns(int patientContext) {
        if (!hasCampaigns(patientContext)) {
            return null;
        }

        return campaignsCache.get(patientContext);
    }

    /**
     * Returns a list of OrganizationInfo (for H2G failures) for the provided patient context code.
     * If {@link #loadSpringboardData(int, List, SpringboardDataListener)}
     * has not yet completed successfully for this provider, {@code null} will be returned instead.
     *
     * @param patientContext The patient context code.
     *
     * @return The org info for the provided patient context.
     */
    private static List<OrganizationInfo> getOrgInfo(int patientContext) {
        if (!hasOrgInfo(patientContext)) {
            return null;
        }

        return orgInfoCache.get(patientContext);
    }

    /**
     * Clears all data loaded into this cache
     */
    public static void clearAll() {
        // Listeners are not cleared here, only cached data.
        providersCache.clear();
        goalsCache.clear();
        campaignsCache.clear();
        orgInfoCache.clear();
    }

    /**
     * Clears the campaigns cached for the patient provided
     * @param patientContext The context to clear
     */
    public static void clearCampaigns(int patientContext) {
        // Removing the key makes the next load fetch campaigns again.
        if (hasCampaigns(patientContext))
            campaignsCache.remove(patientContext);
    }

    /**
     * Clears all providers
     */
    public static void clearProviders() {
        // This clears the care team for every context but keeps orgInfoCache.
        providersCache.clear();
    }
    
    public interface SpringboardDataListener {
        /**
         * fromFetch is true when the data came from a completed fetch, and false when it was
         * served straight from the cache.
         */
        void onDataLoaded(List<Goal> goals, List<Provider> careTeam, List<CampaignCard> campaigns, List<OrganizationInfo> orgInfo, boolean fromFetch);
    }
}
