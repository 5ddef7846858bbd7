package epic.mychart.android.library.googlefit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for handling Google Fit JobScheduler stuff.
 */
public final class GoogleFitJobManager {

    private final JobScheduler jobScheduler;
    /**
     * All jobs share one fixed ID from the string hash, so scheduling a new job always replaces
     * the previous one.
     */
    private final int jobId = "GoogleFitJobScheduler".hashCode();

    private Context context;

    /**
     * Constructor that needs to be passed the application context.
     * @param context The application context to use to reference the {@link JobScheduler}.
     */
    public GoogleFitJobManager(Context context) {
        this.context = context;
        jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Return whether there is a job pending for the current platform.
     * @return Whether there is a job for the current platform.
     */
    public boolean isScheduled() {
        // Matches both the current organization key and the current account ID against the job
        // extras.
        return matchesPendingJob(BrandingStrings.getCurrentKey(), Session.getCurrentAccountId());
    }

    /**
     * Return whether there is any Google Fit job pending, regardless of platform.
     * @return Whether there is a pending job.
     */
    public boolean isAnyJobScheduled() {
        return hasPendingJob();
    }

    /**
     * Determines if there is a pending job for the given platform's ID and WPR ID.
     * @param orgId The platform's Organization ID that we are looking for.
     * @param wprId The platform's WPR ID that we are looking for.
     * @return Whether there is a pending job for the given orgId and wprId.
     */
    public boolean matchesPendingJob(String orgId, String wprId) {
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobInfo.getId() == jobId) {
                PersistableBundle extras = jobInfo.getExtras();
                // Missing extras read as "", so a job without them matches only an empty orgId and
                // wprId.
                boolean isCurrentOrgId = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", "").equals(orgId);
                boolean isCurrentWprId = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", "").equals(wprId);
                if (isCurrentOrgId && isCurrentWprId) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Checks if we currently have a job pending.
     * @return A boolean value telling whether there is currently a pending {@link JobInfo} or not.
     */
    public boolean hasPendingJob() {
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobInfo.getId() == jobId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the Patient Context ID that our scheduled job is linked to.
     * @return If there is a job scheduled, the context ID associated with it, otherwise an empty string.
     */
    public String getLinkedId() {
        // Returns "" when no job matches the current organization and account.
        return readExtraString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid");
    }

    /**
     * Get the refresh token that currently is used for the job.
     * @return If there is a job pending, the saved refresh token for the job, otherwise an empty string.
     */
    public String getRefreshToken() {
        return readExtraString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken");
    }

    /**
     * Read a single string out of our current pending job.
     * @param key Extra bundle key. {@link epic.mychart.android.library.googlefit}
     * @return If not null, the value associated with our key, otherwise an empty String.
     */
    private String readExtraString(String key) {
        // Only reads extras when the pending job belongs to the current organization and account;
        // otherwise "" is returned.
        if (!isScheduled()) {
            return "";
        }
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobInfo.getId() == jobId) {
                PersistableBundle extras = jobInfo.getExtras();
                return extras.getString(key, "");
            }
        }
        return "";
    }

    /**
     * Whether we are currently syncing data only over WiFi.
     * @return If there is a job pending, whether the data should only be synced over WiFi connections,
     *         otherwise true.
     */
    boolean isWifiOnly() {
        // With no matching job, the default is Wi-Fi only.
        if (!isScheduled()) {
            return true;
        }
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobInfo.getId() == jobId) {
                PersistableBundle extras = jobInfo.getExtras();
                // Stored as an int; absent means 1, which also reads as Wi-Fi only.
                return extras.getInt(
                        "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly",
                        1) != 0;
            }
        }
        return true;
    }

    /**
     * Get the list of rows that should be synced during the job.
     * @return If there is a job pending, the rows that should be synced, otherwise null.
     */
    public int[] getEnabledRows() {
        return readRows(true);
    }

    /**
     * Get the list of rows that should not be synced during the job.
     * @return If there is a job pending, the rows that should not be synced, otherwise null.
     */
    public int[] getDisabledRows() {
        return readRows(false);
    }

    /**
     * Helper method for the getEnabledRows() and getDisabledRows() methods.
     * @param enabled A boolean value where true means that we are interested in the enabled rows and
     *                false means that we are interested in the disabled rows.
     * @return If there is a job pending, the rows indicated by the enabled boolean, otherwise null.
     */
    private int[] readRows(boolean enabled) {
        if (!isScheduled()) {
            return null;
        }
        String key = enabled ?
                "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows" :
                "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows";
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobInfo.getId() == jobId) {
                PersistableBundle extras = jobInfo.getExtras();
                int[] rows = extras.getIntArray(key);
                // An empty array is treated the same as a missing one and returned as null.
                return rows == null || rows.length == 0 ? null : rows;
            }
        }
        return null;
    }

    /**
     * Remove the job from the {@link JobScheduler}.
     */
    public void cancelSync() {
        // getLinkedId only returns an ID while the job is still scheduled for the current
        // account, so it is read before the cancel.
        String linkedId = getLinkedId();
        if (hasPendingJob()) {
            jobScheduler.cancel(jobId);
        }
        DeviceManager.clearAccessTokenExpiry(linkedId);
    }

    /**
     * Register the job with the scheduler.
     */
    void schedule(boolean wifiOnly, PersistableBundle persistableBundle) {
        ComponentName serviceName = new ComponentName(context, GoogleFitSyncService.class);
        // Persisted periodic job every 30 minutes; it survives reboot and runs whether or not the
        // device is charging or idle.
        JobInfo jobInfo = new JobInfo.Builder(jobId, serviceName)
                .setRequiredNetworkType(networkTypeFor(wifiOnly))
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setPersisted(true)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                .setExtras(persistableBundle)
                .build();

        // Cancelling first also clears the stored access token expiry for the linked ID.
        if (hasPendingJob()) {
            cancelSync();
        }
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Helper method to configure the network type of the jobInfoBuilder.
     * @param wifiOnly Whether the data should only be synced when connected to WiFi, or
     *                 if it can also be synced when connected to station.
     * @return Return a {@link JobInfo} network type.
     */
    private int networkTypeFor(boolean wifiOnly) {
        // Wi-Fi only is expressed as an unmetered network requirement.
        return wifiOnly ?
                JobInfo.NETWORK_TYPE_UNMETERED :
                JobInfo.NETWORK_TYPE_ANY;
    }

}
