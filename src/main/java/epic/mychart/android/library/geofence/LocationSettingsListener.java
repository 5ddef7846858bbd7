package epic.mychart.android.library.geofence;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * Interface to handle general responses from location-settings check.
 */
public interface LocationSettingsListener {
	/**
	 * Receives the raw settings result before success or failure is reported.
	 */
	void onSettingsResult(LocationSettingsResult result);

	void onSettingsSucceeded();

	void onSettingsFailed();
}
