package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.fragments.ClassicFragment;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFullscreenFragment;
import com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowActivityType;
import com.brivitra.patientengagement.mychartnow.models.NowContext;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowFeedThemeAdapter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete implementation of the IMyChartNowComponentAPI interface.
 */
public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {

    /**
     * Keyed by PatientContext, so lookups depend on its equals/hashCode. Entries go stale after 60
     * seconds (see CachedNowInfo) and are all dropped by refresh().
     */
    private HashMap<PatientContext, CachedNowInfo> nowInfoCache = new HashMap<>();
    /**
     * Starts false. Only setSwitcherEnabled changes it, and isSwitcherEnabled reports it.
     */
    private boolean enabled = false;

    /**
     * This method is public.  Single entry point to load activities.
     * If present, will fetch current NOW activity metadata for the existing patient
     * from the cache, otherwise fires a web service call.  Respond
     * in the listener callback.
     *
     * @param patientContext The PatientContext.
     * @param onLoadedListener (OnMyChartNowActivitiesLoaded) callback when the NOW activities are loaded.
     */
    @Override
    public void loadActivities(final PatientContext patientContext, final OnMyChartNowActivitiesLoaded onLoadedListener) {
        // A missing patient or user gets a null result, not an empty list, and neither the fetch
        // nor the error callback runs. The request built in NowWebServiceProvider dereferences the
        // user, so this guard must stay ahead of fetchNowInfo.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getUser() == null) {
            onLoadedListener.myChartNowActivitiesLoaded(null);
            return;
        }
        //Fetch Now info from the cache
        fetchNowInfo(patientContext, new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                handleNowInfo((NowInfo)result);
            }

            public void handleNowInfo(NowInfo nowMetadata) {
                // Always a non-null list here, though it may be empty.
                onLoadedListener.myChartNowActivitiesLoaded(getActivityDescriptors(nowMetadata, patientContext));
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                // The error message comes from the patient's NOW context key. It is 0 when the key
                // is empty or not recognised, so the listener must treat 0 as "no specific
                // message".
                String nowContextKey = patientContext.getPatient().getFamilyName();
                NowContext nowCtx = !StringUtils.isNullOrEmpty(nowContextKey) ? NowContext.getValueFromString(nowContextKey) : null;
                int errorMsg = (nowCtx != null) ? nowCtx.getGenericErrorMessage() : 0;
                onLoadedListener.myChartNowActivitiesError(errorMsg);
            }
        });
    }

    /**
     * This method is public.  Clear the Now Info cache
     * The next NOW Services callback to load Activities will perform
     * another Now Services call after clearing the cache.
     */
    @Override
    public void refresh() {
        // Every patient context goes back to the server on its next fetch. Requests already in
        // flight still cache their results when they complete.
        nowInfoCache.clear();
    }

    /**
     * Get the list of Activity descriptors from the parsed NOW call
     *
     * @param nowMetadata       The parsed NOW metadata.
     * @param patientContext    The PatientContext.
     */
    private ArrayList<String> getActivityDescriptors(NowInfo nowMetadata, PatientContext patientContext) {
        // Never null. The list stays empty when the metadata, encounter, bedside context or
        // feature list is missing.
        ArrayList<String> activityDescriptors = new ArrayList<>();

        if (nowMetadata != null) {
            NowEncounter encounter = nowMetadata.getEncounter();

            if (encounter != null) {
                //Only show the activity buttons if the user is authorized at the BedsideContext.
                //Register the encounter provided with the context provider.
                ContextProvider.getInstance().setEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));

                //Now get the context from this encounter
                BedsideContext bedsideCtx = ContextProvider.getInstance().getBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);
                //Only iterate through the activities and add them if the user is authorized to access the Activities function at this BedsideContext
                if (bedsideCtx != null) {
                    ArrayList<Feature> features = encounter.getFeatures();
                    if (features != null) {
                        for (Feature feature : features) {
                            if (feature != null) {
                                NowActivityType activity = feature.getActivity();
                                // Null features, null activity types, activities without security
                                // at this bedside context and null descriptors are all skipped
                                // silently. Order follows the feature list, and duplicates are
                                // kept.
                                if (activity != null && activity.hasSecurityForEncounter(bedsideCtx)) {
                                    String descriptor = NowActivityType.getFeatureActivityDescriptor((feature.getActivity()));
                                    if (descriptor != null) {
                                        activityDescriptors.add(descriptor);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return activityDescriptors;
    }

    /**
     * This method is public.
     *
     * @param patientContext    The patient context
     * @return result of access being allowed.
     */
    @Override
    public ComponentAccessResult getMyChartNowAccess(PatientContext patientContext) {
        // Only the patient is checked here, not the user.
        if(patientContext == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // A patient without a NOW context key is refused. loadActivities uses the same key to pick
        // its error message.
        if (StringUtils.isNullOrEmpty(patientContext.getPatient().getFamilyName())) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * This method is public.
     *
     * @param patientContext    The PatientContext.
     * @return fragment to show on initial launches of NOW.
     */
    @Override
    public Fragment getActivitiesFragment(PatientContext patientContext) {
        // All three fragment getters return null unless access is ACCESS_ALLOWED, so callers must
        // handle null.
        if(getMyChartNowAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return MyChartNowFullscreenFragment.newFullscreenInstance(patientContext);
    }

    /**
     * This method is public.
     *
     * @param patientContext    The PatientContext.
     * @return fragment to show if launched from notifications.
     */
    @Override
    public Fragment getNotificationsFragment(PatientContext patientContext) {
        if(getMyChartNowAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return MyChartNowFragment.newInstance(patientContext);
    }

    /**
     * This method is public.
     *
     * @param patientContext    The PatientContext.
     * @return fragment to show from the home screen.
     */
    @Override
    public Fragment getHomeFragment(PatientContext patientContext) {
        if(getMyChartNowAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return ClassicFragment.newInstance(patientContext);
    }

    /**
     * This method is public.
     *
     * @param context       The Context.
     * @param patient       The active patient.
     * @param linkParts     The link parts.
     * @return Appropriate intent.
     */
    @Override
    public Intent getLaunchIntent(Context context, IPEPerson patient, Map<String, String> linkParts) {
        // Returns null for any missing input, and when the map has no "mode" entry.
        if (patient == null || context == null || linkParts == null || !linkParts.containsKey("mode")) {
            return null;
        }

        // The map is copied so that removing "mode" leaves the caller's map untouched. "mode"
        // picks the action and is not passed on as a link parameter.
        HashMap<String, String> deepLinkParts = new HashMap<>(linkParts);
        String mode = deepLinkParts.get("mode");
        deepLinkParts.remove("mode");

        // Only "telehealth" (any case) maps to an action. Any other mode yields a null intent.
        String action = mapModeToAction(mode);
        if (action == null) {
            return null;
        }

        IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (api == null) {
            return null;
        }

        String url = api.buildDeepLinkUrl(action, deepLinkParts);
        if (url == null) {
            return null;
        }

        return api.getDeepLinkIntent(url, patient, context);
    }

    /**
     * This method is public.
     *
     * @param encounterContext  The encounter context.
     * @param activityKey       The activity key.
     * @return switcher for this activity
     */
    @Override
    public IMyChartNowSwitcher getContextSwitcher(EncounterContext encounterContext, String activityKey) {
        return NowSwitcherFragment.newInstance(encounterContext, NowActivityType.enumFromActivity(activityKey));
    }

    /**
     * This method is public.  Return the icon resource id for the input activity key.
     *
     * @return The icon resource id for the input activity key
     */
    @Override
    public int getIconResource(String activityKey) {
        // Unknown keys return 0, which Android never uses as a valid resource id.
        NowContext nowContext = NowContext.getValueFromString(activityKey);
        if (nowContext == null) {
            return 0;
        }

        return nowContext.getIcon();
    }

    /**
     * This method is public.  Return the displayed text for the input activity key
     *
     * @return The displayed title for the input activity key
     */
    @Override
    public CharSequence getDisplayTitle(Context context, String activityKey) {
        // Unknown keys return null rather than a fallback title.
        NowContext nowContext = NowContext.getValueFromString(activityKey);
        if (nowContext == null) {
            return null;
        }

        return nowContext.getOtherActivityListTitle(context);
    }

    /**
     * This method is public.  Whether switching to the MyChart Now forms is enabled.
     */
    @Override
    public boolean isSwitcherEnabled() {
        // Reports the flag set by setSwitcherEnabled, and is false until that is called.
        return enabled;
    }

    /**
     * This method is public.  Enable/disable the MyChart Now switcher state to control what
     * happens when a user clicks on one of the switcher items.
     *
     * @param enabled    Whether or not to enable switching to the MyChart Now forms.
     */
    @Override
    public void setSwitcherEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This method is public.  Get the item feed theme for MyChart Now.
     *
     * @param activityType    The Activity Type for which to pull the theme identifier.
     * @return The appropriate item feed theme.
     */
    @Override
    public IMyChartNowItemFeedTheme getItemFeedTheme(String activityType) {
        return new NowFeedThemeAdapter(activityType);
    }

    /**
     * This method is public.  Gets all the possible [supported] activity keys for MyChart Now
     *
     * @return The appropriate Activity Keys for the supported MyChart Now forms
     */
    @Override
    public List<String> getActivityKeys() {
        ArrayList<String> activityKeys = new ArrayList<>();
        // Every NowContext except None, in enum declaration order.
        for (NowContext nowContext : NowContext.values()) {
            if (nowContext != (NowContext.None)) {
                activityKeys.add(NowContext.getStringFromValue(nowContext));
            }
        }
        return activityKeys;
    }

    /**
     * Fetches NowInfo (i.e. the metadata of the current NOW encounter and features) for the given patient context.
     * If the metadata is in the cache, it will pull from there.
     *
     * @param pCtx                    The patient context.
     * @param onSuccessListener       The success listener.
     * @param onErrorListener         The error listener.
     */
    public void fetchNowInfo(final PatientContext pCtx, final OnWebServiceCompleteListener<NowInfo> onSuccessListener, OnWebServiceErrorListener onErrorListener) {

        //Check if we've already fetched the data for the context
        NowInfo nowInfo = getCachedNowInfo(pCtx);

        //If it's in the cache, supply it to the listener and exit.
        if (nowInfo != null) {
            // A cache hit calls the listener synchronously, before fetchNowInfo returns. The error
            // listener is never called on this path.
            onSuccessListener.onWebServiceComplete(nowInfo);
            return;
        }

        //Otherwise we need to fetch it from the server.
        NowWebServiceProvider.getInstance().createRequest(pCtx, true)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        //Cache the result for future calls.
                        handleNowInfo((NowInfo)result);
                    }

                    //Cache the result and then supply the listener
                    public void handleNowInfo(NowInfo nowInfo) {
                        // The result is cached before the listener runs, so a listener that
                        // fetches again gets the cached value. A null result is stored but reads
                        // back as a miss, so it is fetched again next time. Errors cache nothing.
                        cacheNowInfo(pCtx, nowInfo);
                        onSuccessListener.onWebServiceComplete(nowInfo);
                    }

                }).setOnErrorListener(onErrorListener)
                .execute();
    }

    /**
     * Caches the parsed NowInfo for the given patient context.
     * We'll re-request the data once it is older than 60 seconds (see CachedNowInfo).
     *
     * @param patientContext    The patient context.
     * @param nowInfo          The parsed NOW metadata.
     */
    private void cacheNowInfo(PatientContext patientContext, NowInfo nowInfo) {
        CachedNowInfo cachedNowInfo = nowInfoCache.get(patientContext);

        if (cachedNowInfo != null) {
            nowInfoCache.remove(patientContext);
        }

        // Replacing an entry restarts its 60-second window.
        nowInfoCache.put(patientContext, new CachedNowInfo(nowInfo));
    }

    /**
     * Returns the cache NowInfo from the cache if it is available, or null if not.
     *
     * @param patientContext    The patient context.
     * @return the cached NowInfo if it is available.
     */
    private NowInfo getCachedNowInfo(PatientContext patientContext) {
        // A null context is never looked up, so it always leads to a server request.
        if (patientContext == null) {
            return null;
        }

        CachedNowInfo cachedNowInfo = nowInfoCache.get(patientContext);

        if (cachedNowInfo == null) {
            return null;
        }

        // Expired entries are only evicted here, on read. Entries for contexts that are never read
        // again stay in the map.
        if (cachedNowInfo.isExpired()) {
            nowInfoCache.remove(patientContext);
            return null;
        }

        return cachedNowInfo.getInfo();
    }

    private static String mapModeToAction(String mode) {
        if ("telehealth".equalsIgnoreCase(mode)) {
            return "fdiredirect";
        }

        return null;
    }

    /**
     * Represents a cached NowInfo object with an expiration time-stamp.
     */
    private class CachedNowInfo {

        private NowInfo info;
        /**
         * Wall-clock milliseconds. If the system clock moves backwards, the entry stays fresh for
         * longer.
         */
        private Long cachedAt;

        CachedNowInfo(NowInfo info) {
            this.info = info;
            cachedAt = System.currentTimeMillis();
        }

        /**
         * Returns true if the cached info has been cached for longer than 1 minute, false otherwise.
         *
         * @return true if it is expired.  false otherwise.
         */
        boolean isExpired() {
            // Strictly greater than. An entry cached at 1,000,000 ms is still valid at 1,060,000
            // and expires from 1,060,001.
            return System.currentTimeMillis() - cachedAt > 60 * 1000; //There are 1000ms in a second, and we want 60 seconds
        }

        /**
         * The cached NowInfo for the given patient context.
         *
         * @return the cached info.
         */
        NowInfo getInfo() {
            return info;
        }
    }
}
