package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import epic.mychart.android.library.general.BrandingStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class used for adding and removing Geofences through the Geofence store.
 */
public class GeofenceRegistrar
{
    /**
     * Created lazily by getInstance; only the Context passed on the first call ever reaches the
     * constructor, and later Contexts are ignored.
     */
    private static GeofenceRegistrar instance;

    /**
     * Private constructor.
     * @param context - {@link Context} of the application
     */
    private GeofenceRegistrar(Context context)
    {
        // load the fence store
        GeofenceStore.getInstance().reloadFences(context);
    }

    /**
     * Gets the singleton instance of this class.
     */
    public static synchronized GeofenceRegistrar getInstance(Context context)
    {
        // The method is synchronized, so threads racing on first use still build one instance and
        // reload the store only once.
        if (instance == null)
        {
            // Only this first call reloads the store. Later calls return the instance without
            // reloading.
            instance = new GeofenceRegistrar(context);
        }

        return instance;
    }

    /**
     * Interface that should be implemented to listen for Geofence events.
     */
    public interface GeofenceListener
    {
        /**
         * Handles the GeofenceListener event.
         */
        void onGeofenceEvent(Context context, Geofence fence);
    }

    /**
     * Checks if the last location known to the {@link LocationTracker} is within any currently active Geofences.
     */
    public boolean isInsideGeofence(final Context context)
    {
        // Read before the reload and without asking for a new fix. It stays null until
        // LocationTracker has stored a location, and then every fence reports outside, so the
        // method returns false.
        Location currentLocation = LocationTracker.getInstance(context).getLastLocation();
        // Reloaded here so fences persisted after this manager was created are also checked.
        GeofenceStore.getInstance().reloadFences(context);

        // Iterates over a copy, so the store can change while the loop runs without affecting it.
        List<Geofence> fences = GeofenceStore.getInstance().copyFences();
        for (Geofence fence : fences)
        {
            // Each fence also checks its own org, and timed fences their time window, so an
            // expired or foreign fence never counts as inside.
            if (fence.isLocationInside(currentLocation))
            {
                // The first fence that reports inside ends the search, so fence order does not
                // change the result.
                return true;
            }
        }

        return false;
    }

    /**
     * Wrapper method for adding a single Geofence at a time.
     * @param context - The context of application making the request.
     * @param fence - The fence to add.
     */
    public void addGeofence(final Context context, Geofence fence)
    {
        List<Geofence> fences = new ArrayList<>();
        // Wrapped in a list so single adds go through the same queue-and-start path.
        fences.add(fence);

        addGeofences(context, fences);
    }

    /**
     * Adds all geofences in the collection passed in.
     *
     * @param context - The context of the application making the request.
     * @param fences - The collection of Geofences to add.
     */
    public void addGeofences(final Context context, List<Geofence> fences)
    {
        // add fences to repository of pending adds that will be serviced later
        for (Geofence fence : fences)
        {
            // This only queues the add. The service started below is expected to take the fences
            // from the store's pending adds.
            GeofenceStore.getInstance().queueFenceAdd(context, fence);
        }

        // Tests the whole pending queue, not just the fences passed in. An empty list can still
        // start the service when earlier adds are pending.
        if (GeofenceStore.getInstance().getPendingAdds().size() > 0)
        {
            // ask GeofenceConnectionService to add the pending fences
            Intent intent = new Intent(context, GeofenceConnectionService.class);
            // The action tells the service which pending queue to process.
            intent.setAction("epic.mychart.android.library.geofence.ACTION_ADD_GEOFENCE");
            context.startService(intent);
        }
    }

    /**
     * Wrapper method for removing a Geofence identified by the id parameter.
     * @param context - The context of the application making the request.
     * @param id - The Geofence id to remove.
     */
    public void removeGeofence(final Context context, final String id)
    {
        List<String> ids = new ArrayList<>();
        ids.add(id);

        removeGeofences(context, ids);
    }

    /**
     * Removes Geofences using the list of Ids passed in.
     *
     * @param context - The context of the application making the request.
     * @param ids - The list of Ids of Geofences to remove.
     */
    public void removeGeofences(final Context context, final List<String> ids)
    {
        // add fence ids to repository of pending removes
        for (String id : ids)
        {
            // This only queues the removal. The service started below is expected to read the
            // pending removals from the store.
            GeofenceStore.getInstance().queueFenceRemoval(context, id);
        }

        // Tests the whole pending queue, so removals that are still waiting are serviced even when
        // ids is empty.
        if (GeofenceStore.getInstance().getPendingRemovals().size() > 0)
        {
            // ask GeofenceConnectionService to remove the pending fences
            Intent intent = new Intent(context, GeofenceConnectionService.class);
            // Must equal GeofenceConnectionService.ACTION_REMOVE_GEOFENCE, or the service ignores
            // the request.
            intent.setAction("epic.mychart.android.library.geofence.ACTION_REMOVE_GEOFENCE");
            context.startService(intent);
        }
    }

    /**
     * Requests removal for each geofence in the GeofenceStore.
     *
     * @param context - The context of the application making the request.
     */
    public void removeAllGeofences(Context context)
    {
        // gather all of the ids in one shot and delegate the removal to the wrapper method
        List<String> ids = new ArrayList<>();
        // Uses a copy, so the ids reflect the store at this moment only.
        List<Geofence> fences = GeofenceStore.getInstance().copyFences();

        for (Geofence fence : fences)
        {
            // Ids of every organization are gathered, unlike removeGeofencesForCurrentOrg.
            ids.add(fence.getId());
        }

        // The removal is only queued; the store keeps listing these fences until the service
        // commits the removals.
        removeGeofences(context, ids);
    }

    /**
     * This will remove all of the Geofences for the current organization. This does not remove Geofences from all organizations.
     * @param context - The {@link Context} of the application.
     */
    public void removeGeofencesForCurrentOrg(Context context)
    {
        // gather all ids for the fences matching the current org
        List<String> ids = new ArrayList<>();
        // Snapshot of the store; fences added after this call are not removed.
        List<Geofence> fences = GeofenceStore.getInstance().copyFences();

        for (Geofence fence : fences)
        {
            // TextUtils.equals treats two nulls as equal. With no current key, only fences whose
            // org id is also null are removed.
            if (TextUtils.equals(fence.getOrgId(), BrandingStrings.getCurrentKey()))
            {
                // Fences of other organizations stay registered.
                ids.add(fence.getId());
            }
        }

        // and delegate removal to our wrapper method
        removeGeofences(context, ids);
    }
}
