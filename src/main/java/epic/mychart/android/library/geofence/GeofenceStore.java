package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import epic.mychart.android.library.utilities.AesEncryptor;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A class to persist an encrypted version of the expected fences in shared preferences.
 */
public class GeofenceStore {

	// Name of the shared-preferences file for stored fences.
	private final String storeName = "epic.mychart.android.library.geofence.GeofenceStore";

	// The second preferences file that may also hold fences.
	private SharedPreferences geofencePrefs;

	private SharedPreferences storePrefs;

	private final static GeofenceStore INSTANCE = new GeofenceStore();
	private final String geofencePrefsName = GeofenceStore.class.getName();

	private List<Geofence> fences;

	private List<Geofence> pendingAdds;
	private List<String> pendingRemovals;

	public GeofenceStore() {
		fences = new ArrayList<>();
		pendingAdds = new ArrayList<>();
		pendingRemovals = new ArrayList<>();
	}

	public static GeofenceStore getInstance() {
		return INSTANCE;
	}

	void queueFenceAdd(final Context context, final Geofence geofence) {
		ensurePrefsLoaded(context);

		// Never re-add an appointment after creating it.
		if (!hasFence(geofence.getId()) && (pendingAdds != null)) {
			pendingAdds.add(geofence);
		}
	}

	void commitPendingAdds(final Context context) {
		ensurePrefsLoaded(context);

		// Commit writes only to the primary file; the second file is only read and cleared here.
		for (Geofence geofence : pendingAdds) {
			if (fences != null) {
				fences.add(geofence);
			}

			putFence(geofence.getId(), geofence.getEncryptedJson());
		}
		pendingAdds.clear();

		// Broadcast always sent, even with nothing pending.
		Intent broadcast = new Intent("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE");
		context.sendBroadcast(broadcast);
	}

	void queueFenceRemoval(final Context context, final String fenceId) {
		ensurePrefsLoaded(context);

		// Only remove fences that are stored.
		if (hasFence(fenceId)) {
			pendingRemovals.add(fenceId);
		}
	}

	void commitPendingRemovals(final Context context) {
		ensurePrefsLoaded(context);

		for (String fenceId : pendingRemovals) {
			// Only the first in-memory fence with the ID is dropped, but both preference files are
			// cleared for it.
			for (int i = 0; i < fences.size(); i++) {
				if (TextUtils.equals(fenceId, fences.get(i).getId())) {
					fences.remove(i);
					break;
				}
			}

			removeFence(fenceId);
		}
		pendingRemovals.clear();

		Intent broadcast = new Intent("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE");
		context.sendBroadcast(broadcast);
	}

	List<Geofence> getPendingAdds() {
		return new ArrayList<>(pendingAdds);
	}

	List<String> getPendingRemovals() {
		return new ArrayList<>(pendingRemovals);
	}

	List<Geofence> copyFences() {
		return new ArrayList<>(fences);
	}

	List<Geofence> getFences() {
		return fences;
	}

	/**
	 * Queues a stored fence to be added.
	 *
	 * @param fenceId The ID of the stored fence
	 */
	void stagePendingFence(Context context, String fenceId) {
		ensurePrefsLoaded(context);

		if (hasFence(fenceId) && (pendingAdds != null)) {
			// loadFence may return null on a decrypt or parse failure, and such a fence is not queued.
			final Geofence fence = loadFence(context, fenceId);
			if (fence != null) {
				pendingAdds.add(fence);
			}
		}
	}

	/** Called whenever we need to recreate the set of geofences from storage. */
	void reloadFences(final Context context) {
		ensurePrefsLoaded(context);

		// Keys in both files appear once, with the second file's value overriding the first.
		final Map<String, String> allFences = readAllFences();
		fences.clear();

		if (fences != null) {
			for (final String fenceId : allFences.keySet()) {
				final Geofence fence = loadFence(context, fenceId);
				if (fence != null) {
					fences.add(fence);
				}
			}
		}
	}

	/**
	 * @param context A context from which to load and decrypt the expected fence's JSON store
	 * @param fenceId The precise ID for the fence to load
	 * @return The successfully read fence, else null
	 */
	Geofence loadFence(final Context context, final String fenceId) {
		ensurePrefsLoaded(context);

		final String encrypted = readFenceJson(fenceId);
		if (!TextHelper.isNullOrEmpty(encrypted)) {
			try {
				final String json = AesEncryptor.decrypt(encrypted);
				final JSONObject serialized = new JSONObject(json);

				// Unknown types fall back to a plain Geofence.
				switch (Geofence.FenceType.getValue(serialized.getInt("fence.type"))) {
					case TIMED:
						return new TimedGeofence(fenceId, serialized);

					case APPOINTMENT:
						return new AppointmentGeofence(fenceId, serialized);

					default:
						return new Geofence(fenceId, serialized);
				}
			}
			catch (Exception e) {
				// retrieve the geofence failed
				return null;
			}
		}
		else {
			return null;
		}
	}

	public Geofence findFenceByPrefix(final Context context, final String prefix) {
		ensurePrefsLoaded(context);

		// Map iteration order is unspecified, so with several matching IDs any one of them may be
		// returned.
		for (final String fenceId : readAllFences().keySet()) {
			if (fenceId.startsWith(prefix)) {
				return loadFence(context, fenceId);
			}
		}

		return null;
	}

	// <editor-fold desc="// Preferences Transaction Layer">

	private synchronized void ensurePrefsLoaded(Context context) {
		if (storePrefs == null) {
			// The application context is used so the cached preferences do not hold an activity.
			storePrefs = context.getApplicationContext()
					.getSharedPreferences(storeName, Context.MODE_PRIVATE);
		}
		if (geofencePrefs == null) {
			geofencePrefs = context.getApplicationContext()
					.getSharedPreferences(geofencePrefsName, Context.MODE_PRIVATE);
		}
	}

	private boolean hasFence(String fenceId) {
		// A fence counts as stored if either file holds its ID.
		return storePrefs.contains(fenceId) || geofencePrefs.contains(fenceId);
	}

	private void putFence(String fenceId, String value) {
		SharedPreferences.Editor editor = storePrefs.edit();
		editor.putString(fenceId, value);
		editor.apply();
	}

	private void removeFence(String fenceId) {
		if (storePrefs.contains(fenceId)) {
			SharedPreferences.Editor editor = storePrefs.edit();
			editor.remove(fenceId);
			editor.apply();
		}

		if (geofencePrefs.contains(fenceId)) {
			SharedPreferences.Editor editor = geofencePrefs.edit();
			editor.remove(fenceId);
			editor.apply();
		}
	}

	private Map<String, String> readAllFences() {
		final Map<String, String> fences = new HashMap<>();

		for (final String fenceId : storePrefs.getAll().keySet()) {
			fences.put(fenceId, storePrefs.getString(fenceId, null));
		}

		for (final String fenceId : geofencePrefs.getAll().keySet()) {
			fences.put(fenceId, geofencePrefs.getString(fenceId, null));
		}

		return fences;
	}

	private String readFenceJson(final String fenceId) {
		// The primary file wins when both hold the same ID.
		if (storePrefs.contains(fenceId)) {
			return storePrefs.getString(fenceId, null);
		}

		// Fall back to the second preferences file.
		if (geofencePrefs.contains(fenceId)) {
			return geofencePrefs.getString(fenceId, null);
		}

		return null;
	}

	// </editor-fold>
}
