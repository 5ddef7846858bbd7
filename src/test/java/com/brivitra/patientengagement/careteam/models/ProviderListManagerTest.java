/*
 * Builds a ProviderListManager straight from a parsed encounter-providers response. It checks how
 * the manager splits, filters, highlights and re-sorts the providers. The seven entries differ in
 * TimeFrame, StartInstant, presence, featured fields and room or RTLS fields, so each one lands in
 * a known group. The inactive toggle and the sort choice are state held on the manager, and both
 * stay in effect for later calls.
 */
package com.brivitra.patientengagement.careteam.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.careteam.ProviderService;
import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderListManagerTest {

    /**
     * Casts each entry to BaseParcelableProvider to get its name, so a list holding another
     * IListableProvider type throws ClassCastException.
     */
    private static List<String> names(List<IListableProvider> providers) {
        List<String> names = new ArrayList<>();
        for (IListableProvider provider : providers) {
            names.add(((BaseParcelableProvider) provider).getName());
        }
        return names;
    }

    @Test
    public void encounterProvidersAreSplitFilteredAndSortedFeaturedFirst() {
        ProviderService.EncounterProvidersResponse response = GsonUtil.getGson().fromJson("{\"Providers\":["
                + "{\"Name\":\"Adams\",\"TimeFrame\":\"1\",\"StartInstant\":\"2030-01-02T08:00:00Z\"},"
                + "{\"Name\":\"Baker\",\"TimeFrame\":\"0\",\"StartInstant\":\"2030-01-03T08:00:00Z\"},"
                + "{\"Name\":\"Clark\",\"LastInRoom\":\"2030-01-03T09:00:00Z\"},"
                + "{\"Name\":\"Davis\",\"WasAddedViaRTLS\":true},"
                + "{\"Name\":\"Young\",\"TimeFrame\":\"1\",\"StartInstant\":\"2030-01-04T08:00:00Z\"},"
                + "{\"Name\":\"Evans\",\"TimeFrame\":\"0\",\"IsThereNow\":true,\"IsFeatured\":true,\"FeaturePriority\":2},"
                + "{\"Name\":\"Ford\",\"TimeFrame\":\"2\",\"IsThereNow\":true,\"IsFeatured\":true,\"FeaturePriority\":1}"
                + "]}", ProviderService.EncounterProvidersResponse.class);

        ProviderListManager manager = new ProviderListManager(RuntimeEnvironment.getApplication(), response.getProviders());

        assertTrue(manager.isEncounterSpecific());
        assertTrue(manager.supportsMostRecentlyVisitedSort());
        // Featured by priority, then current ones newest first; past providers not there now are hidden
        assertEquals(List.of("Ford", "Evans", "Young", "Adams"), names(manager.getVisibleProviders()));
        // Clark and Davis have no TimeFrame. One has only a LastInRoom time and the other only the
        // RTLS flag, and both go to the secondary list.
        assertEquals(List.of("Clark", "Davis"), names(manager.getSecondaryProviders()));
        assertEquals(List.of("Ford", "Evans"), names(manager.getHighlightedProviders()));
        // excludeHighlighted drops the two featured entries from the list it is given and keeps
        // the rest in their order.
        assertEquals(List.of("Young", "Adams"), names(manager.excludeHighlighted(manager.getVisibleProviders())));

        manager.setShowingInactiveProviders(true);
        // Baker has TimeFrame "0" and is not there now, so it appears only once inactive providers
        // are shown. It is placed after every active entry, not sorted among them by date.
        assertEquals(List.of("Ford", "Evans", "Young", "Adams", "Baker"), names(manager.getVisibleProviders()));

        manager.setCurrentSortOption(manager.getSortOptions(RuntimeEnvironment.getApplication()).get(1));
        // Option 1 keeps the featured pair first and the inactive toggle still on. It orders the
        // rest by StartInstant, oldest first: Adams on 01-02, Baker on 01-03, Young on 01-04.
        assertEquals(List.of("Ford", "Evans", "Adams", "Baker", "Young"), names(manager.getVisibleProviders()));
    }
}
