/*
 * Exercises GeofenceStore's two-step updates: fences are queued first, then committed to the app's
 * shared preferences, and a new store rebuilds its list with reloadFences. The first test
 * round-trips a TimedGeofence, checks that a fence with an id already stored is not queued again,
 * and checks that a committed removal persists. The second test plants an unreadable entry and
 * expects the reload to skip it. Each check reads through a new store instance, so only what
 * reached storage is seen.
 */
package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GeofenceStoreTest {

    @Test
    public void storedFencesComeBackFromStorageAndAreNeverAddedTwice() {
        Context context = RuntimeEnvironment.getApplication();
        GeofenceStore store = new GeofenceStore();
        Date start = new Date(1772701200000L); // 2026-03-05 09:00 UTC
        TimedGeofence fence = new TimedGeofence("CSN1", "ORG1", new LatLng(43.07, -89.40), start, null, 50f);
        store.queueFenceAdd(context, fence);
        // Until this commit the fence is only pending, and a store reloaded at this point would
        // find nothing.
        store.commitPendingAdds(context);

        // A new instance starts with no fences in memory, so whatever reloadFences gives it must
        // have come from storage.
        GeofenceStore reopened = new GeofenceStore();
        reopened.reloadFences(context);
        assertEquals(1, reopened.getFences().size());
        Geofence loaded = reopened.getFences().get(0);
        assertTrue(String.valueOf(loaded), loaded instanceof TimedGeofence);
        assertEquals("CSN1", loaded.getId());
        assertEquals("ORG1", loaded.getOrgId());
        assertEquals(43.07, loaded.getLatitude(), 1e-9);
        assertEquals(-89.40, loaded.getLongitude(), 1e-9);
        // No end time given: the fence lasts fifteen minutes.
        assertEquals(start, ((TimedGeofence) loaded).getFenceStartTime());
        // With a null end time the expected end is start plus 15 × 60000 = 900000 ms, and the
        // display time must equal that end.
        assertEquals(new Date(start.getTime() + 15 * 60000L), ((TimedGeofence) loaded).getEndTime());
        assertEquals(((TimedGeofence) loaded).getEndTime(), ((TimedGeofence) loaded).getFenceDisplayTime());

        // This fence reuses the stored id with other coordinates and radius; the pending queue
        // stays empty, so an existing id is refused even when the other fields differ.
        reopened.queueFenceAdd(context, new TimedGeofence("CSN1", "ORG1", new LatLng(0, 0), start, null, 100f));
        assertTrue(reopened.getPendingAdds().isEmpty());

        // A removal is also only queued by id, and it needs the commit before the fence leaves
        // both the in-memory list and storage.
        reopened.queueFenceRemoval(context, "CSN1");
        reopened.commitPendingRemovals(context);
        assertTrue(reopened.getFences().isEmpty());
        // A third instance confirms that the removal reached storage and did not only change the
        // previous instance's list.
        GeofenceStore again = new GeofenceStore();
        again.reloadFences(context);
        assertTrue(again.getFences().isEmpty());
    }

    @Test
    public void aStoredFenceThatCannotBeReadIsLeftOutOnReload() {
        Context context = RuntimeEnvironment.getApplication();
        GeofenceStore store = new GeofenceStore();
        store.queueFenceAdd(context, new TimedGeofence("CSN1", "ORG1", new LatLng(43.07, -89.40), new Date(1772701200000L), null, 50f));
        store.commitPendingAdds(context);
        // The test assumes the store keeps one entry per fence id in the preferences file named
        // after its class, and writes a second id there whose value can't be read as a fence.
        context.getSharedPreferences("epic.mychart.android.library.geofence.GeofenceStore", Context.MODE_PRIVATE)
                .edit().putString("CSN2", "not a fence").commit();

        GeofenceStore reopened = new GeofenceStore();
        reopened.reloadFences(context);
        // Only the readable fence comes back, so the bad entry is skipped rather than failing the
        // whole reload.
        assertEquals(1, reopened.getFences().size());
        assertEquals("CSN1", reopened.getFences().get(0).getId());
    }
}
