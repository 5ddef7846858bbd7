package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.trackmyhealth.ExternalSourceType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.HealthDataType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server requests and settings for linking Google Fit to the patient's account and sending the
 * synced readings.
 */
public final class GoogleFitHelper {

    /**
     * Manifest meta-data keys holding the app's OAuth client credentials.
     */
    private static final String META_CLIENT_ID = "epic.mychart.android.library.googlefit.GoogleFitHelper#CLIENT_ID";
    /**
     * Both keys are read as strings from the application's manifest meta-data.
     */
    private static final String META_CLIENT_SECRET = "epic.mychart.android.library.googlefit.GoogleFitHelper#CLIENT_SECRET";

    /**
     * Platform code sent with link requests, the same one AddReadingsRequest writes.
     */
    static final String DEVICE_PLATFORM = "4";

    private GoogleFitHelper() {
    }

    /**
     * Receives the result of sending readings.
     */
    public interface SyncCallback {
        void onResult(SyncResult result);
    }

    /**
     * Receives the tokens for a server auth code.
     */
    public interface TokenCallback {
        void onSuccess(TokenInfo info);

        void onFailure();
    }

    /**
     * Receives the result of linking or unlinking a device.
     */
    public interface LinkCallback {
        /**
         * @param id The linked id for a link, the device id for an unlink.
         */
        void onSuccess(String id);

        void onError(ServiceResult serviceResult);
    }

    /**
     * Receives the patient's Google Fit settings.
     */
    public interface AccountInfoCallback {
        void onSuccess(GoogleFitInfo data);

        void onError(ServiceResult result);
    }

    //region Settings

    /**
     * The OAuth client id of the app, from the application's manifest meta-data.
     * @return The client id, or an empty string when none is set.
     */
    public static String getClientId(Context context) {
        return readMetaData(context, META_CLIENT_ID);
    }

    /**
     * The OAuth client secret of the app, from the application's manifest meta-data.
     * @return The client secret, or an empty string when none is set.
     */
    public static String getClientSecret(Context context) {
        return readMetaData(context, META_CLIENT_SECRET);
    }

    /**
     * Never returns null. A null context, an app with no meta-data bundle, a missing key or an
     * unknown package all give an empty string.
     */
    private static String readMetaData(Context context, String key) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return "";
            }
            String value = metaData.getString(key);
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether readings of several data types may be sent in one request.
     */
    public static boolean isGoogleFitMultiRowEnabled() {
        return Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.GoogleFitMultiRow);
    }

    /**
     * Whether the organization offers patient-entered flowsheets, which Google Fit syncs into.
     */
    public static boolean isPatientEnteredFlowsheetsEnabled() {
        return Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.PatientEnteredFlowsheets);
    }

    /**
     * Stores an access token with the time it expires, in the "token&&&expiryMillis" form that
     * ReadingsFetchTask reads back.
     * @param userId The linked id the token belongs to.
     * @param accessToken The access token.
     * @param expiresIn The lifetime of the token in seconds.
     */
    public static void saveToken(Context context, String userId, String accessToken, long expiresIn) {
        // A token with no text or a lifetime of zero or less is not stored, so any value saved
        // earlier stays.
        if (StringUtils.isNullOrEmpty(accessToken) || expiresIn <= 0) {
            return;
        }
        AppPreferences.initialize(context);
        // expiresIn is in seconds. For example, a 3600-second token saved at time T (millis) is
        // stored as "token&&&" followed by T + 3600000.
        long expiry = Calendar.getInstance().getTimeInMillis() + expiresIn * 1000L;
        DeviceManager.setAccessTokenExpiry(userId, accessToken + "&&&" + expiry);
    }

    //endregion

    //region Tokens

    /**
     * Exchanges a server auth code for a refresh token and an access token off the main thread.
     */
    public static void loadTokenInfoAsync(final String clientId, final String clientSecret, final String authCode, final TokenCallback callback) {
        // doInBackground runs off the main thread and onPostExecute runs on it, so the callback is
        // always called on the main thread.
        new AsyncTask<Void, Void, TokenInfo>() {
            @Override
            protected TokenInfo doInBackground(Void... voids) {
                return GoogleFitHttpHelper.exchangeAuthCode(clientId, clientSecret, authCode);
            }

            @Override
            protected void onPostExecute(TokenInfo tokenInfo) {
                // Failures come back as empty tokens.
                if (tokenInfo == null || StringUtils.isNullOrEmpty(tokenInfo.getRefreshToken())
                        || StringUtils.isNullOrEmpty(tokenInfo.getAccessToken())) {
                    // The exchange counts as failed unless both a refresh token and an access
                    // token came back.
                    callback.onFailure();
                } else {
                    callback.onSuccess(tokenInfo);
                }
            }
        }.execute();
    }

    //endregion

    //region Account link

    /**
     * Loads the patient's Google Fit settings for the given linked id.
     */
    public static void loadExternalAccountInfo(String linkedId, final AccountInfoCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                // An empty body or one that does not parse is reported as onError(null), so
                // callers must accept a null ServiceResult.
                GoogleFitInfo info = StringUtils.isNullOrEmpty(xml) ? null
                        : XmlUtils.parseObject(xml, "GetExternalAccountInfoResponse", GoogleFitInfo.class);
                if (info == null) {
                    callback.onError(null);
                } else {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                callback.onError(result);
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);

        String request;
        try {
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2014_Service);
            writer.startUtf8Document();
            writer.startElement("GetExternalAccountInfoRequest");
            // A null linked id is sent as an empty element.
            writer.writeElement("ExternalLinkID", linkedId == null ? "" : linkedId);
            writer.writeElement("ExternalSource", Integer.toString(ExternalSourceType.GOOGLE_FIT.getValue()));
            writer.endElement("GetExternalAccountInfoRequest");
            writer.endDocument();
            request = writer.toString();
        } catch (IOException e) {
            // If the request cannot be built, the error goes to the callback and nothing is
            // posted.
            callback.onError(new ServiceResult(e));
            return;
        }
        serviceTask.post("ExternalAccounts/GetExternalAccountInfo", request);
    }

    /**
     * Links this device to the patient's account as a Google Fit source.
     * The callback receives the new linked id.
     */
    public static void linkExternalAccount(final LinkCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                // A response with no ExternalLinkID counts as an error, not a link with an empty
                // id.
                String linkedId = StringUtils.isNullOrEmpty(xml) ? "" : XmlUtils.getElementText(xml, "ExternalLinkID");
                if (StringUtils.isNullOrEmpty(linkedId)) {
                    callback.onError(null);
                } else {
                    callback.onSuccess(linkedId);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                callback.onError(result);
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);

        String request;
        try {
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2014_Service);
            writer.startUtf8Document();
            writer.startElement("LinkExternalAccountRequest");
            writer.writeElement("DeviceID", DeviceManager.getOrCreateDeviceId());
            writer.writeElement("DeviceName", DeviceManager.getDeviceName());
            writer.writeElement("ExternalSource", Integer.toString(ExternalSourceType.GOOGLE_FIT.getValue()));
            writer.writeElement("DevicePlatform", DEVICE_PLATFORM);
            writer.endElement("LinkExternalAccountRequest");
            writer.endDocument();
            request = writer.toString();
        } catch (IOException e) {
            callback.onError(new ServiceResult(e));
            return;
        }
        serviceTask.post("ExternalAccounts/LinkExternalAccount", request);
    }

    /**
     * Removes the link of a device from the patient's account.
     * @param deviceId The device to unlink.
     * @param callback Receives the device id on success; may be null when the caller does not wait
     *                 for the result.
     */
    public static void unlinkExternalAccount(final String deviceId, final LinkCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                // With no callback the request is still sent, but its result is dropped.
                if (callback == null) {
                    return;
                }
                // Status is compared case-insensitively, and only SUCCESS counts. Any other value,
                // including an empty body, becomes onError(null).
                String status = StringUtils.isNullOrEmpty(xml) ? "" : TextHelper.toUpperCase(XmlUtils.getElementText(xml, "Status"));
                if ("SUCCESS".equals(status)) {
                    callback.onSuccess(deviceId);
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                if (callback != null) {
                    callback.onError(result);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);

        String request;
        try {
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2014_Service);
            writer.startUtf8Document();
            writer.startElement("UnlinkExternalAccountRequest");
            writer.writeElement("DeviceID", deviceId);
            writer.writeElement("ExternalSource", Integer.toString(ExternalSourceType.GOOGLE_FIT.getValue()));
            writer.endElement("UnlinkExternalAccountRequest");
            writer.endDocument();
            request = writer.toString();
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(new ServiceResult(e));
            }
            return;
        }
        serviceTask.post("ExternalAccounts/UnlinkExternalAccount", request);
    }

    //endregion

    //region Sync

    /**
     * Sends synced readings to the server. With multi-row enabled all readings go in one request;
     * otherwise one request is sent per data type, in turn, and the first failure ends the sync.
     *
     * @param serverUrl The web service URL of the organization, saved with the sync job.
     * @param deviceId This device's id.
     * @param linkedId The linked id of this device.
     * @param multiRow Whether one request may hold readings of several data types.
     * @param decimals The number of decimals of each data type's row.
     * @param readings The readings to send.
     * @param wifiOnly Whether the sync runs on Wi-Fi only.
     * @param enabledRows The names of the enabled rows.
     * @param manualSync Whether the patient started the sync.
     * @param callback Receives the result.
     */
    public static void syncReadings(String serverUrl, String deviceId, String linkedId, boolean multiRow,
            Map<Integer, Integer> decimals, List<FlowsheetReading> readings, boolean wifiOnly, String enabledRows,
            boolean manualSync, SyncCallback callback) {
        // A null map is replaced with an empty one, so requests never see null decimals.
        Map<Integer, Integer> decimalsByType = decimals == null ? new LinkedHashMap<Integer, Integer>() : decimals;
        List<AddReadingsRequest> requests = new ArrayList<>();
        if (multiRow) {
            requests.add(new AddReadingsRequest(deviceId, linkedId, readings, decimalsByType, wifiOnly, enabledRows, manualSync));
        } else {
            // LinkedHashMap keeps data types in the order they first appear. For example, readings
            // of types 3, 5, 3 give two requests: type 3 with two readings, then type 5.
            Map<Integer, List<FlowsheetReading>> readingsByType = new LinkedHashMap<>();
            for (FlowsheetReading reading : readings) {
                List<FlowsheetReading> typeReadings = readingsByType.get(reading.getDataType());
                if (typeReadings == null) {
                    typeReadings = new ArrayList<>();
                    readingsByType.put(reading.getDataType(), typeReadings);
                }
                typeReadings.add(reading);
            }
            for (Map.Entry<Integer, List<FlowsheetReading>> entry : readingsByType.entrySet()) {
                requests.add(new AddReadingsRequest(deviceId, linkedId, HealthDataType.toDataType(entry.getKey()),
                        entry.getValue(), decimalsByType, wifiOnly, enabledRows, manualSync));
            }
        }
        // If there are no readings in single-row mode, the list is empty and the callback gets
        // SUCCESS at once without contacting the server.
        sendNext(serverUrl, deviceId, requests, 0, callback);
    }

    private static void sendNext(final String serverUrl, final String deviceId, final List<AddReadingsRequest> requests,
            final int index, final SyncCallback callback) {
        // Reached only after every request has succeeded or been skipped.
        if (index >= requests.size()) {
            callback.onResult(SyncResult.SUCCESS);
            return;
        }

        String body;
        try {
            // If a request cannot be built, the sync ends with SERVER_ERROR and the later requests
            // are not sent.
            body = requests.get(index).buildRequestXml();
        } catch (IOException e) {
            callback.onResult(SyncResult.SERVER_ERROR);
            return;
        }
        // A request with nothing to send is skipped.
        if (StringUtils.isNullOrEmpty(body)) {
            sendNext(serverUrl, deviceId, requests, index + 1, callback);
            return;
        }

        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xml) {
                SyncResult result = toSyncResult(xml);
                if (result == SyncResult.SUCCESS) {
                    // The next request starts only after the server confirms this one, so requests
                    // never overlap and the first failure stops the rest.
                    sendNext(serverUrl, deviceId, requests, index + 1, callback);
                } else {
                    callback.onResult(result);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                // Only a socket timeout maps to TIMEOUT. Every other failure, including a null
                // result, is SERVER_ERROR.
                boolean timedOut = serviceResult != null && serviceResult.getError() instanceof SocketTimeoutException;
                callback.onResult(timedOut ? SyncResult.TIMEOUT : SyncResult.SERVER_ERROR);
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2014_Service);
        // Sent with the saved server URL and the device id header, so it works without a session.
        serviceTask.postBackground(serverUrl, deviceId, "Flowsheets/AddExternalReadings", body);
    }

    /**
     * Status is compared case-insensitively. PARTIAL-SUCCESS counts as success, so the sync goes
     * on. DISCONNECTED and NOTLINKED both mean the link is gone. Anything else, including an empty
     * body, is a server error.
     */
    private static SyncResult toSyncResult(String xml) {
        if (StringUtils.isNullOrEmpty(xml)) {
            return SyncResult.SERVER_ERROR;
        }
        String status = TextHelper.toUpperCase(XmlUtils.getElementText(xml, "Status"));
        if ("SUCCESS".equals(status) || "PARTIAL-SUCCESS".equals(status)) {
            return SyncResult.SUCCESS;
        }
        if ("DISCONNECTED".equals(status) || "NOTLINKED".equals(status)) {
            return SyncResult.DISCONNECTED;
        }
        return SyncResult.SERVER_ERROR;
    }

    //endregion
}
