package epic.mychart.android.library.googlefit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.HealthDataType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The periodic job scheduled by {@link GoogleFitJobManager}: reads new Google Fit data and sends
 * it to the server with the settings saved in the job's extras.
 */
public class GoogleFitSyncService extends JobService {

    /**
     * The prefix and key names must match those used when the job extras and the skip flag are
     * written.
     */
    private static final String KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";

    private ReadingsFetchTask fetchTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Preferences are initialized before the skip flag is read.
        AppPreferences.initialize(getApplicationContext());

        // The first run after linking is skipped, because the link screen syncs on its own.
        String skipKey = KEY_PREFIX + "skipinitialsync";
        if (AppPreferences.getBooleanOrDefault(skipKey, false)) {
            // The flag is cleared, so only one run is skipped. Returning false tells the system no
            // work is pending.
            AppPreferences.setBoolean(skipKey, false);
            return false;
        }

        PersistableBundle extras = params.getExtras();
        final String serverUrl = extras.getString(KEY_PREFIX + "serverurl", "");
        final String linkedId = extras.getString(KEY_PREFIX + "linkedid", "");
        final boolean multiRow = extras.getInt(KEY_PREFIX + "multirow", 0) != 0;
        // A missing Wi-Fi setting defaults to Wi-Fi only, and a missing multi-row setting defaults
        // to one request per data type.
        final boolean wifiOnly = extras.getInt(KEY_PREFIX + "wifionly", 1) != 0;
        String refreshToken = extras.getString(KEY_PREFIX + "refreshtoken", "");
        String clientId = extras.getString(KEY_PREFIX + "clientid", "");
        String clientSecret = extras.getString(KEY_PREFIX + "clientsecret", "");
        int maxSyncDays = extras.getInt(KEY_PREFIX + "maxsyncdays", 0);
        int[] enabledRows = extras.getIntArray(KEY_PREFIX + "enabledrows");
        final Map<Integer, Integer> decimals = readDecimals(extras.getIntArray(KEY_PREFIX + "decimals"));
        Map<Integer, String> units = readUnits(extras.getString(KEY_PREFIX + "unit", ""));

        // Without a link, a server URL or at least one enabled row there is nothing to send, so
        // the job ends at once.
        if (StringUtils.isNullOrEmpty(linkedId) || StringUtils.isNullOrEmpty(serverUrl) || enabledRows == null || enabledRows.length == 0) {
            return false;
        }
        final String enabledRowNames = getRowNames(enabledRows);

        fetchTask = new ReadingsFetchTask(getApplicationContext(), linkedId, refreshToken, clientId, clientSecret,
                maxSyncDays, enabledRows, units, new ReadingsFetchTask.Callback() {
            @Override
            public void onReadings(List<FlowsheetReading> readings, final Map<Integer, String> pageTokens) {
                GoogleFitHelper.syncReadings(serverUrl, DeviceManager.getOrCreateDeviceId(), linkedId, multiRow, decimals,
                        readings, wifiOnly, enabledRowNames, false, new GoogleFitHelper.SyncCallback() {
                    @Override
                    public void onResult(SyncResult result) {
                        if (result == SyncResult.SUCCESS) {
                            // The page tokens are kept only once the readings are saved, so failed
                            // readings are read again on the next run.
                            for (Map.Entry<Integer, String> entry : pageTokens.entrySet()) {
                                GoogleFitPageTokens.savePageToken(linkedId, entry.getKey(), entry.getValue());
                            }
                        } else if (result == SyncResult.DISCONNECTED) {
                            // The link was removed elsewhere, so this device stops syncing.
                            new GoogleFitJobManager(getApplicationContext()).cancelSync();
                        }
                        // Every sync result finishes the job without asking for a retry. A
                        // DISCONNECTED result also cancels future runs.
                        jobFinished(params, false);
                    }
                });
            }

            @Override
            public void onNoData() {
                jobFinished(params, false);
            }
        });
        fetchTask.execute();
        // True means the work goes on in the background, so jobFinished must be reached on every
        // path, through both onReadings and onNoData.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (fetchTask != null) {
            // Interrupts a fetch that is still running. No result is sent for it.
            fetchTask.cancel(true);
        }
        // The job is periodic, so the next period syncs again.
        return false;
    }

    /**
     * Reads the {key1, decimals1, key2, decimals2, ...} array saved by the link screen.
     */
    private static Map<Integer, Integer> readDecimals(int[] values) {
        Map<Integer, Integer> decimals = new HashMap<>();
        if (values == null) {
            return decimals;
        }
        // Pairs are read two at a time, and a trailing odd element is ignored. For example, {3, 1,
        // 5, 0} gives 3→1 and 5→0.
        for (int i = 0; i + 1 < values.length; i += 2) {
            decimals.put(values[i], values[i + 1]);
        }
        return decimals;
    }

    /**
     * Reads the "key:unit:key:unit" string saved by the link screen.
     */
    private static Map<Integer, String> readUnits(String value) {
        Map<Integer, String> units = new HashMap<>();
        if (StringUtils.isNullOrEmpty(value)) {
            return units;
        }
        // For example, "3:kg:5:cm" gives 3→"kg" and 5→"cm". A pair with a non-numeric key is
        // skipped. A unit containing ':' would shift every later pair, so units must not contain
        // it.
        String[] parts = value.split(":");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            try {
                units.put(Integer.parseInt(parts[i]), parts[i + 1]);
            } catch (NumberFormatException ignored) {
            }
        }
        return units;
    }

    /**
     * The enabled rows as comma-separated data type names, as the link screen sends them.
     */
    private static String getRowNames(int[] rows) {
        StringBuilder builder = new StringBuilder();
        for (int row : rows) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // For example, rows {3, 5} give the names of those two data types joined by ", ", in
            // array order.
            builder.append(HealthDataType.toDataType(row).name());
        }
        return builder.toString();
    }
}
