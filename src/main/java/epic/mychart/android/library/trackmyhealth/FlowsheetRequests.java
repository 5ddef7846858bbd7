package epic.mychart.android.library.trackmyhealth;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Static methods for making server requests for Flowsheet items.
 */
final class FlowsheetRequests {
    /**
     * Both the session flag and the chart feature must be present for flowsheets to be offered.
     */
    public static boolean isEnabled() {
        return Session.hasCurrentFlag("PTENTDFLSH") && Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.PatientEnteredFlowsheets);
    }

    /**
     * Interface for communicating the results of a DataContainer<Flowsheet> server call.
     */
    interface FlowsheetsCallback {
        /**
         * Called when an error is encountered while retrieving flowsheets.
         * @param serviceResult The server result.
         */
        void onError(ServiceResult serviceResult);

        /**
         * Called when a non-empty list of flowsheets was successfully retrieved.
         * @param flowsheets The flowsheets.
         */
        void onSuccess(List<Flowsheet> flowsheets);

        /**
         * Called when the server call was successful, but an empty list of flowsheets was returned.
         */
        void onEmpty();
    }

    /**
     * Gets a list of available flowsheets via a server request.
     * @param callback Callback for the flowsheets result.
     * @return The ServiceTask executing the service call.
     */
    static AsyncTask getFlowsheets(final FlowsheetsCallback callback) {
        ServiceTask<DataContainer<Flowsheet>> serviceTask = new ServiceTask<>(new ServiceCallback<DataContainer<Flowsheet>>() {
            @Override
            public void onSuccess(DataContainer<Flowsheet> result) {
                // A null result or any status other than SUCCESS, compared in upper case, is
                // reported as an error with a null ServiceResult.
                if (result == null || !TextHelper.toUpperCase((String)result.getExtras().get("Status")).equals("SUCCESS")) {
                    callback.onError(null);
                    return;
                }

                List<Flowsheet> flowsheets = result.getObjects();
                // A null or empty list goes to onEmpty, so onSuccess only ever receives a
                // non-empty list.
                if (flowsheets == null || flowsheets.isEmpty()) {
                    callback.onEmpty();
                }
                else {
                    callback.onSuccess(flowsheets);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                callback.onError(serviceResult);
            }
        });

        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);
        serviceTask.getList("Flowsheets", null, Flowsheet.class, "Flowsheet");

        return serviceTask;
    }

    /**
     * Interface for communicating the results of a GetReadings server call.
     */
    interface GetReadingsCallback {
        /**
         * Called when an error is encountered while retrieving readings.
         * @param serviceResult The server result.
         */
        void onError(ServiceResult serviceResult);

        /**
         * Called when the readings were successfully retrieved.
         * @param response The GetReadingsResponse.
         */
        void onSuccess(GetReadingsResponse response);
    }

    /**
     * Gets readings for the specified episode within the given time period.
     * @param episodeId The episode ID.
     * @param start The start date.
     * @param end The end date.
     * @param callback Callback for reading request results.
     * @return The ServiceTask executing the service call, or null if the request could not be built.
     */
    static AsyncTask getReadings(String episodeId, Date start, Date end, final GetReadingsCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                // A null or empty body is treated as an error before any XML parsing is tried.
                if (StringUtils.isNullOrEmpty(xml)) {
                    callback.onError(null);
                    return;
                }

                GetReadingsResponse response = XmlUtils.parseObject(xml, "GetReadingsResponse", GetReadingsResponse.class);

                // A response whose succeeded flag is false is reported as an error with no
                // ServiceResult.
                if (!response.isSucceeded()) {
                    callback.onError(null);
                }
                else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                callback.onError(serviceResult);
            }
        });

        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);

        String request;
        try {
            request = buildGetReadingsRequest(episodeId, start, end);
        } catch (IOException e) {
            callback.onError(new ServiceResult(e));
            // When the request body cannot be built, the callback has already been told of the
            // error and no task is started, so callers must expect null.
            return null;
        }

        serviceTask.post("Flowsheets/GetReadings", request, Session.getLocalUserIndex());

        return serviceTask;
    }

    /**
     * Interface for communicating the results of an AddReadings server call.
     */
    interface AddReadingsCallback {
        /**
         * Called when an error is encountered while saving readings.
         * @param serviceResult The server result.
         */
        void onError(ServiceResult serviceResult);

        /**
         * Called when the reading save was successful.
         */
        void onSuccess();

        /**
         * Called when only some of the readings were saved successfully.
         */
        void onPartialSuccess();
    }

    /**
     * Saves readings.
     * @param request The AddReadings request to send to the server.
     * @param callback Callback for the save result.
     */
    static void addReadings(String request, final AddReadingsCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                // Status is compared in upper case, so "success" and "Partial-Success" are matched
                // as well; any other value, missing status included, counts as an error.
                String status = TextHelper.toUpperCase(XmlUtils.getElementText(xml, "Status"));
                if ("SUCCESS".equals(status)) {
                    callback.onSuccess();
                }
                else if ("PARTIAL-SUCCESS".equals(status)) {
                    callback.onPartialSuccess();
                }
                else {
                    callback.onError(null);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                callback.onError(serviceResult);
            }
        });

        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);

        serviceTask.post("Flowsheets/AddReadings", request, Session.getLocalUserIndex());
    }

    private static String buildGetReadingsRequest(String episodeId, Date start, Date end) throws IOException {
        XmlWriter requestWriter = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2014_Service);
        requestWriter.startUtf8Document();
        requestWriter.startElement("GetReadingsRequest");
        requestWriter.writeElement("EpisodeID", episodeId);
        // The start and end instants are written in the server date style, with no Context, so the
        // output does not follow the display locale.
        requestWriter.writeElement("StartInstant", DateUtil.formatStyled(null, start, DateUtil.DateStyle.SERVER));
        requestWriter.writeElement("EndInstant", DateUtil.formatStyled(null, end, DateUtil.DateStyle.SERVER));
        requestWriter.endElement("GetReadingsRequest");
        requestWriter.endDocument();
        return requestWriter.toString();
    }
}
