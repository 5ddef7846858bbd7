/*
 * Sends a video visit's streaming status to the server in the background. Each start command reads
 * the status value, date, visit key, external flag and organization id from the intent extras,
 * builds the request body with TelemedicineUtil, and posts it to Telemedicine/SetStreamingStatus
 * without a loading indicator. The service is only started, never bound.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.customobjects.ServiceResult;

/**
 * A service used to notify the server of a video visit's streaming status.
 *
 */
public class StreamingStatusService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Missing extras fall back to Bundle defaults: 0 for the status value, false for the
        // external flag and null for the strings.
        Bundle bundle = intent.getExtras();
        int streamingStatusValue = bundle.getInt("streamingstatusvalue");
        String streamingStatusDate = bundle.getString("streamingstatusdat");
        String streamingStatusVideoKey = bundle.getString("streamingstatusvideokey");
        boolean streamingStatusIsExternal = bundle.getBoolean("streamingstatusisexternal");
        String streamingStatusOrgId = bundle.getString("streamingstatusorgid");

        ServiceTask task = new ServiceTask<String>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String results) {

            }

            @Override
            public void onFailure(ServiceResult serviceResult) throws Throwable {

            }
        });
        task.setShowLoading(false);
        task.setService(ServiceTask.ServiceVersion.MyChart_2013_Service);
        final String URL = "Telemedicine/SetStreamingStatus";
        // The status value is sent as its decimal string, so 2 becomes "2".
        String postData = TelemedicineUtil.buildStreamingStatusRequest(streamingStatusDate,
                streamingStatusVideoKey,
                Integer.toString(streamingStatusValue),
                streamingStatusIsExternal,
                streamingStatusOrgId);
        // Devices older than Honeycomb use the postSynchronously variant; newer ones use post.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.postSynchronously(URL, postData, -1);
        } else {
            task.post(URL, postData);
        }

        // Asks the system, if it kills the process before the service stops, to restart the
        // service and deliver this same intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
