/*
 * Turns a provider array into the lists the care-team screen shows, and re-sorts them whenever the
 * filter or sort changes. The constructor splits encounter providers into a main and a secondary
 * list and collects featured ones as highlighted; other provider types all go to the main list.
 * rebuildLists derives the visible list from the main list, applies the current/there-now filter
 * only to encounter-specific arrays while inactive providers are hidden, and sorts the visible,
 * secondary and highlighted lists with the selected comparator. Getters hand out copies, so
 * callers change what is shown only through the two setters.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Manages the active list of providers on the UI. It supports filtering, type and sort orders.
 * Depending on the use case (outpatient, outpatient filtered, encounter etc), it will display
 * the appropriate list of providers depending on what is available.
 */
public class ProviderListManager {
    /**
     * Never null: a null input becomes an empty array.
     */
    private final IListableProvider[] providers;
    private boolean showingAll = false;
    private ArrayList<IListableProvider> allProviders = new ArrayList<>(); // major/involved/req. follow up
    private ArrayList<IListableProvider> secondaryProviders = new ArrayList<>(); // other/hosp/disch
    private ArrayList<IListableProvider> visibleProviders = new ArrayList<>();
    private ArrayList<IListableProvider> highlightedProviders = new ArrayList<>();
    /**
     * Set in the constructor and read by every rebuild.
     */
    private SortOption selectedSort;

    ProviderListManager(Context context, IListableProvider[] providers) {
        if (providers == null) {
            this.providers = new IListableProvider[0];
        } else {
            this.providers = providers;
        }

        // Only the first element's type is checked, and every element is then cast, so an
        // encounter array must hold nothing else. Example: a provider not there now but with a
        // last-in-room value goes to secondary, and one there now that was not added via RTLS goes
        // to the main list.
        if (this.providers.length > 0 && this.providers[0] instanceof EncounterSpecificListableProvider) {
            for (IListableProvider p : this.providers) {
                EncounterSpecificListableProvider encounterProvider = (EncounterSpecificListableProvider) p;
                // A provider who was in the room before but is not there now goes to the secondary
                // list, as do providers added via RTLS; a featured provider also stays in its main
                // or secondary list.
                boolean isSecondary = !encounterProvider.isThereNow() && encounterProvider.getLastInRoom() != null;
                if (encounterProvider.wasAddedViaRtls() || isSecondary) {
                    secondaryProviders.add(p);
                } else {
                    allProviders.add(p);
                }

                if (encounterProvider.isFeatured()) {
                    highlightedProviders.add(p);
                }
            }
        } else {
            allProviders = new ArrayList<>(Arrays.asList(this.providers));
        }

        // The first sort option becomes the default, which for outpatient arrays is relevance.
        // With no options, a no-op comparator with id 0 keeps the input order.
        ArrayList<SortOption> options = getSortOptions(context);
        if (options.size() > 0) {
            selectedSort = options.get(0);
        } else {
            selectedSort = new SortOption(0, "",
                    new Comparator<IListableProvider>() {
                @Override
                public int compare(IListableProvider l, IListableProvider r) {
                    return 0;
                }
            });
        }
        rebuildLists();
    }

    /**
     * True once any provider is encounter-specific and has a last-in-room value; false for an
     * empty array.
     */
    public boolean supportsMostRecentlyVisitedSort() {
        boolean foundLastInRoom = false;
        for (IListableProvider provider : this.providers) {
            if ((provider instanceof EncounterSpecificListableProvider) &&
                    (((EncounterSpecificListableProvider) provider).getLastInRoom() != null)) {
                foundLastInRoom = true;
                break;
            }
        }
        return foundLastInRoom;
    }

    public ArrayList<IListableProvider> getVisibleProviders() {
        return new ArrayList<>(visibleProviders);
    }

    public ArrayList<IListableProvider> getSecondaryProviders() {
        return new ArrayList<>(secondaryProviders);
    }

    public ArrayList<IListableProvider> getHighlightedProviders() {
        return new ArrayList<>(highlightedProviders);
    }

    /**
     * Removal uses contains, so equals decides which entries are dropped; the argument list itself
     * is not changed.
     */
    public ArrayList<IListableProvider> excludeHighlighted(ArrayList<IListableProvider> providers) {
        ArrayList<IListableProvider> result = new ArrayList<>();
        ArrayList<IListableProvider> highlightedProviders = getHighlightedProviders();
        for (IListableProvider provider : providers) {
            if (!highlightedProviders.contains(provider)) {
                result.add(provider);
            }
        }
        return result;
    }

    /**
     * Tests the runtime type of the array itself, not its elements: an IListableProvider[] holding
     * encounter providers gives false here, even though the constructor split it as encounter
     * data. An empty array is never encounter-specific.
     */
    public boolean isEncounterSpecific() {
        boolean isForCareTeamEncounters = false;
        if (providers.length > 0) {
            isForCareTeamEncounters = providers instanceof EncounterSpecificListableProvider[];
        }
        return isForCareTeamEncounters;
    }

    public boolean isShowingInactiveProviders() {
        return showingAll;
    }

    /**
     * Rebuilds at once, so the next getVisibleProviders reflects the new filter.
     */
    public void setShowingInactiveProviders(boolean showingAll) {
        this.showingAll = showingAll;
        rebuildLists();
    }

    /**
     * Highlighted providers count only if they are also visible or secondary.
     */
    public boolean hasProviders() {
        return getVisibleProviders().size() > 0 || getSecondaryProviders().size() > 0;
    }

    public SortOption getCurrentSortOption() {
        return selectedSort;
    }

    /**
     * The option must be non-null, because rebuildLists reads its comparator right away.
     */
    public void setCurrentSortOption(SortOption sortOption) {
        selectedSort = sortOption;
        rebuildLists();
    }

    /**
     * Uses the same array-type test as isEncounterSpecific, widened to OutpatientProvider arrays.
     * The first provider supplies the options for the whole list, and any other array type gets
     * none.
     */
    public ArrayList<SortOption> getSortOptions(Context context) {
        if (providers.length > 0 && (providers instanceof EncounterSpecificListableProvider[] ||
                                     providers instanceof OutpatientProvider[])) {
            return providers[0].getSortOptions(context);
        }

        return new ArrayList<>();
    }

    public ArrayList<String> getSortOptionNames(Context context) {
        ArrayList<SortOption> options = getSortOptions(context);
        ArrayList<String> result = new ArrayList<>();
        for (SortOption option : options) {
            result.add(option.getName());
        }
        return result;
    }

    /**
     * The visible list is rebuilt from the main list each time, while the secondary and
     * highlighted lists are sorted in place, so a no-op comparator leaves them in the previous
     * sort's order.
     */
    private void rebuildLists() {
        visibleProviders.clear();
        if (!isEncounterSpecific() || isShowingInactiveProviders()) {
            visibleProviders = new ArrayList<>(allProviders);
        } else {
            for (IListableProvider provider : this.allProviders) {
                // In the filtered view, only pcps, the ones req. follow up and conf. hosp providers are displayed.
                if (provider instanceof EncounterSpecificListableProvider) {
                        EncounterSpecificListableProvider p = (EncounterSpecificListableProvider) provider;
                    // The filtered view keeps only current providers and those there now; showing
                    // inactive providers removes this filter.
                    if (p.isThereNow() || p.isCurrent()) {
                        visibleProviders.add(provider);
                    }
                } else {
                    visibleProviders.add(provider);
                }
            }
        }

        // Collections.sort is stable, so ties keep their current order.
        Collections.sort(visibleProviders, selectedSort.comparator);
        Collections.sort(secondaryProviders, selectedSort.comparator);
        Collections.sort(highlightedProviders, selectedSort.comparator);
    }

    /**
     * Sort option class to be used for the providers list sort menu for sorting along the values present in the model.
     */
    public static class SortOption {
        /**
         * The label is shown in the sort menu. The id is a menu item resource ID for outpatient
         * options and 0 for the default no-op option.
         */
        private final String label;
        private final int id;
        /**
         * Read directly by ProviderListManager when sorting.
         */
        private final Comparator<IListableProvider> comparator;

        SortOption(int id, String label, Comparator<IListableProvider> comparator) {
            this.label = label;
            this.id = id;
            this.comparator = comparator;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return label;
        }
    }
}
