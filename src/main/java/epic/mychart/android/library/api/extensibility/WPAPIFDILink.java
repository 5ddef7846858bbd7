package epic.mychart.android.library.api.extensibility;

import android.os.AsyncTask;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomLinkService;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;

import java.util.Map;

/**
 * This class gives access to extensible links for FDI tasks.
 */
public class WPAPIFDILink {
    private WPAPIFDILink() {}

    /**
     * Attempts to get a valid extensible link for the given FDI task.
     *
     * @param patient  Pass in the patient that this FDI link is targeting.
     * @param taskId   A valid FDI task ID.
     * @param callback Receives the URL, or an error if the link couldn't be retrieved.
     */
    public static AsyncTask getUrlString(IWPPatient patient, String taskId, final IWPOnGetFDILink callback) {
        // Passing null data points makes this overload send no extra data with the request.
        return CustomLinkService.fetchExtensibleLinkFromMap(patient, CustomFeature.createFdi(taskId, false), null, new CustomLinkService.ExtensibleLinkCallback() {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                // The response's URL is passed through as it is; this method does no check on it.
                callback.onSucceeded(response.getUrl());
            }

            @Override
            public void onFailGetExtensibleLink(ServiceResult result) {
                // Every failure is reported as GENERIC_FAILURE; the ServiceResult details are not
                // passed on to the caller.
                callback.onFailed(new WPError("Failed to get extensible link", WPError.WPErrorType.GENERIC_FAILURE));
            }
        }, null);
    }

    /**
     * Like {@link #getUrlString(IWPPatient, String, IWPOnGetFDILink)}, this method attempts to obtain a valid extensible
     * link, but sends the given data points along with the request.
     *
     * @param patient    Pass in the patient that this FDI link is targeting.
     * @param taskId     A valid FDI task ID.
     * @param dataPoints The collection of data points that need to be sent to the server.
     * @param callback   Receives the URL, or an error if the link couldn't be retrieved.
     */
    public static AsyncTask getUrlString(IWPPatient patient, String taskId, Map<String, String> dataPoints, final IWPOnGetFDILink callback) {
        // The data points map is handed on with the request; the task is built the same way as in
        // the overload without data points.
        return CustomLinkService.fetchExtensibleLinkFromMap(patient, CustomFeature.createFdi(taskId, false), dataPoints, new CustomLinkService.ExtensibleLinkCallback() {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                callback.onSucceeded(response.getUrl());
            }

            @Override
            public void onFailGetExtensibleLink(ServiceResult result) {
                callback.onFailed(new WPError("Failed to get extensible link", WPError.WPErrorType.GENERIC_FAILURE));
            }
        }, null);
    }

    /**
     * Implement the IWPOnGetFDILink interface to receive a response from the getUrlString network call.
     */
    public interface IWPOnGetFDILink {
        /**
         * Called when the link has been successfully retrieved from the server via the getUrlString methods.
         */
        void onSucceeded(String newUrl);

        /**
         * Called when the link couldn't be successfully retrieved from the server via the getUrlString methods.
         */
        void onFailed(WPError error);
    }
}
