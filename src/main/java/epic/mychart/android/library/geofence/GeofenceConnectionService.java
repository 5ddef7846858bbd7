package epic.mychart.android.library.geofence;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that hands the fences queued in the {@link GeofenceStore} to Google Play Services and
 * receives the transitions Play Services reports for them.
 * <ul>
 * <li>ACTION_ADD_GEOFENCE registers the pending adds, then commits them to the store.</li>
 * <li>ACTION_REMOVE_GEOFENCE unregisters the pending removals, then commits them to the store.</li>
 * <li>ACTION_GEOFENCE_EVENT carries a transition and dispatches each triggered fence.</li>
 * </ul>
 */
public class GeofenceConnectionService extends Service
{
    /**
     * GeofenceRegistrar sets these same strings as literals, so the values must stay equal.
     */
    static final String ACTION_ADD_GEOFENCE = "epic.mychart.android.library.geofence.ACTION_ADD_GEOFENCE";
    static final String ACTION_REMOVE_GEOFENCE = "epic.mychart.android.library.geofence.ACTION_REMOVE_GEOFENCE";
    static final String ACTION_GEOFENCE_EVENT = "epic.mychart.android.library.geofence.ACTION_GEOFENCE_EVENT";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // A null intent or an unknown action only ends this start.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_ADD_GEOFENCE.equals(action)) {
            // Registration finishes asynchronously, so stopSelf is called from the completion
            // callback.
            addPendingFences(startId);
        }
        else if (ACTION_REMOVE_GEOFENCE.equals(action)) {
            removePendingFences(startId);
        }
        else if (ACTION_GEOFENCE_EVENT.equals(action)) {
            handleGeofenceEvent(intent);
            // stopSelf(startId) stops the service only if no later start arrived, so overlapping
            // commands keep it alive.
            stopSelf(startId);
        }
        else {
            stopSelf(startId);
        }
        // The queues live in the store, so a killed service has nothing to redeliver.
        return START_NOT_STICKY;
    }

    /**
     * Registers every fence waiting in the store's pending adds with Play Services.
     */
    private void addPendingFences(final int startId)
    {
        final Context context = getApplicationContext();
        // Nothing queued means nothing to register.
        List<Geofence> pendingAdds = GeofenceStore.getInstance().getPendingAdds();
        if (pendingAdds.isEmpty()) {
            stopSelf(startId);
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A fence added while the device is already inside it triggers at once.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
        // Null entries in the pending adds are skipped.
        for (Geofence fence : pendingAdds) {
            if (fence != null) {
                builder.addGeofence(fence.buildGeofencingRequest());
            }
        }

        GeofencingClient client = LocationServices.getGeofencingClient(context);
        try {
            // Play Services replaces an already registered fence that has the same request id.
            client.addGeofences(builder.build(), getEventPendingIntent(context))
                  .addOnCompleteListener(new OnCompleteListener<Void>()
                  {
                      @Override
                      public void onComplete(@NonNull Task<Void> task)
                      {
                          // Only fences Play Services accepted are stored as registered.
                          if (task.isSuccessful()) {
                              // On failure the fences stay pending and are sent again on the next
                              // ACTION_ADD_GEOFENCE.
                              GeofenceStore.getInstance().commitPendingAdds(context);
                          }
                          stopSelf(startId);
                      }
                  });
        }
        catch (SecurityException e) {
            // Without the location permission no fence can be registered; they stay pending.
            stopSelf(startId);
        }
    }

    /**
     * Unregisters every fence waiting in the store's pending removals from Play Services.
     */
    private void removePendingFences(final int startId)
    {
        final Context context = getApplicationContext();
        List<String> pendingRemovals = GeofenceStore.getInstance().getPendingRemovals();
        if (pendingRemovals.isEmpty()) {
            stopSelf(startId);
            return;
        }

        GeofencingClient client = LocationServices.getGeofencingClient(context);
        // Removal is by request id only, so it does not depend on the PendingIntent.
        client.removeGeofences(new ArrayList<>(pendingRemovals))
              .addOnCompleteListener(new OnCompleteListener<Void>()
              {
                  @Override
                  public void onComplete(@NonNull Task<Void> task)
                  {
                      // The store forgets the fences either way: a fence Play Services no longer
                      // knows cannot trigger.
                      GeofenceStore.getInstance().commitPendingRemovals(context);
                      stopSelf(startId);
                  }
              });
    }

    /**
     * Dispatches each fence named by a transition that Play Services reported.
     */
    private void handleGeofenceEvent(Intent intent)
    {
        // fromIntent can return null for an intent that carries no geofencing data.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            return;
        }

        Context context = getApplicationContext();
        for (com.google.android.gms.location.Geofence triggered : event.getTriggeringGeofences()) {
            // Looks up the fence by the request id Play Services reports. Ids the store no longer
            // holds give null and are skipped.
            Geofence fence = GeofenceStore.getInstance().loadFence(context, triggered.getRequestId());
            // Appointment fences go through GeofenceManager. Other fences handle their own
            // trigger.
            if (fence instanceof AppointmentGeofence) {
                GeofenceManager.dispatchFenceEvent(context, (AppointmentGeofence) fence);
            }
            else if (fence != null) {
                fence.onTriggered(context);
            }
        }
    }

    /**
     * The intent Play Services sends transitions with; it starts this service again.
     */
    private static PendingIntent getEventPendingIntent(Context context)
    {
        Intent intent = new Intent(context, GeofenceConnectionService.class);
        intent.setAction(ACTION_GEOFENCE_EVENT);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // all fences share one callback.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31, getService needs FLAG_MUTABLE or FLAG_IMMUTABLE to be set explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Play Services adds the transition to the intent, so it must stay mutable.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
