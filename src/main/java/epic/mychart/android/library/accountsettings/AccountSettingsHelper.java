package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.FirebaseHelper;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * Helper class for AccountSettings to deal with configuring and setting up the manage accounts.
 */
public final class AccountSettingsHelper {

    ///////////////////////////////////////////////////////////////////////////
    // Callback Interfaces
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Callback interface for working with device lists.
     */
    public interface DeviceListCallback {
        /**
         * Method to call when devices are loaded from the server.
         * @param deviceContainer A container of devices.
         */
        void onDeviceLoaded(DataContainer<Device> deviceContainer);

        /**
         * Method to call if devices can't be retrieved.
         * @param serviceResult An object with error information.
         */
        void onDeviceNotLoaded(ServiceResult serviceResult);
    }

    /**
     * Callback interface for adding a new device.
     */
    public interface DeviceAddCallback {
        /**
         * Method to call when the server returns the Add Device response, even if the request was rejected.
         * @param xml The XML response.
         */
        void onDeviceAddResponse(String xml);

        /**
         * Method to call if the server returns an error.
         * @param result Information about the error.
         */
        void onDeviceAddFailed(ServiceResult result);
    }

    /**
     * Callback interface used for storing information about a device.
     */
    public interface DeviceSaveCallback {
        /**
         * Method to call when the server successfully returns the Save Device response with no errors.
         */
        void onSave();

        /**
         * Method to call when the server returns the Save Device Response with errors.
         */
        void onFailSave();

        /**
         * Method to call if the server returns an error.
         * @param result Information about the error.
         */
        void OnServerError(ServiceResult result);
    }

    /**
     * Callback interface used for removing a device.
     */
    interface DeviceRemoveCallback {
        /**
         * Method to call when the device is successfully removed.
         */
        void onRemoveSucceeded();

        /**
         * Method to call if the server denies the removal and returns false in the XML.
         */
        void onRemoveRejected();

        /**
         * Method to call if the server returns an error.
         * @param result Information about the error.
         */
        void onServerError(ServiceResult result);
    }

    /**
     * Callback interface for working with PlayServices.
     */
    public interface PlayServicesCallback {
        /**
         * Method to call if the values to configure PlayServices can't be found.
         */
        void onPlayServicesNotFound();
    }

    /**
     * Callback interface for fetching patient preferences.
     */
    public interface PreferencesCallback {
        /**
         * Method to call when the server returns the preferences.
         * @param response Nullable, contains the user's preferences
         */
        void onPreferencesLoaded(GetPatientPreferencesResponse response);

        /**
         *  Method to call if the server returns an error.
         * @param result Information about the error.
         */
        void onPreferencesNotLoaded(ServiceResult result);
    }

    /**
     * Callback interface for saving patient preferences.
     */
    public interface NotificationPreferencesCallback {
        /**
         * Method to call when the patient preferences are successfully set.
         */
        void onSaveSucceeded();

        /**
         * Method to call if the server returns an error.
         * @param result Information about the error.
         */
        void onServerError(ServiceResult result);

        /**
         * Method to call when the patient preferences are rejected by the server.
         */
        void onSaveFailed(boolean validPhoneNumber);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Check if the given WebServer is able to register a new Device.
     */
    public static boolean canRegisterDevice(WebServer webServer) {
        // Needs an unrestricted server, a passcode saved for that server id and a server token
        // that is not empty; network access is not checked.
        return !webServer.isSecondaryLoginDisabled() && DeviceManager.hasPasscode(webServer.getOrgId()) && !TextHelper.isNullOrEmpty(DeviceManager.getToken(webServer.getOrgId()));
    }

    /**
     * Check if the given WebServer is able to connect to MyChart to register a new Device
     * Note, that unlike canRegisterDevice, this method does check for network connectivity.
     */
    public static boolean canRegisterDeviceWithNetwork(Context context, WebServer webServer) {
        // Unlike canRegisterDevice, this checks that fingerprint login is enabled for the server
        // rather than a saved passcode, and also requires network access.
        return !webServer.isSecondaryLoginDisabled() && ActivityUtil.isNetworkAvailable(context) && DeviceManager.isFingerprintEnabled(webServer.getOrgId()) &&
                !TextHelper.isNullOrEmpty(DeviceManager.getToken(webServer.getOrgId()));
    }

    /**
     * Check if the account settings screen has any setting to offer.
     * @return <tt>true</tt> if notification settings, password change or preferences are available
     */
    public static boolean isAccountSettingsEnabled() {
        return isNotificationSettingsAvailable() || isPasswordChangeEnabled() || isPreferencesEnabled();
    }

    /**
     * Check if MyChart supports Push Notifications
     * @return <tt>true</tt> if MyChart supports
     */
    public static boolean isPushNotificationsEnabled() {
        return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PUSH_NOTIFICATIONS);
    }

    /**
     * Checks whether push notification settings or notification settings should be enabled
     * @return <tt>true</tt> if push notification settings or notification settings should be enabled
     */
    public static boolean isNotificationSettingsAvailable() {
        //Always show the settings for trusted mode or if the org has push notifications enabled.
        boolean isTrusted = Session.isTrusted();
        boolean isPNEnabled = isPushNotificationsEnabled();
        // Shown when the session is trusted, push notifications are on, or isSecondaryLoginAvailable
        // reports true.
        return isTrusted || isPNEnabled || isSecondaryLoginAvailable();
    }

    /**
     * Check if MyChart allows for changing the password
     * @return <tt>true</tt> if MyChart supports
     */
    public static boolean isPasswordChangeEnabled() {
        // Needs both the server feature flag and the patient's PASSWORDCHANGE flag.
        return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES) &&
                Session.hasPatientFlag("PASSWORDCHANGE", Session.getPatient());
    }

    /**
     * Check if Secondary logins with no password is enabled
     * @return <tt>true</tt> if MyChart supports
     */
    public static boolean isSecondaryLoginEnabled() {
        return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD);
    }

    public static boolean isPreferencesEnabled() {
        // Both the server feature and the patient's PATIENTPREFERENCES flag are required; either
        // missing disables preferences everywhere, loading included.
        boolean hasFeature = Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.GET_PREFERENCES);
        boolean hasFlag = Session.hasPatientFlag("PATIENTPREFERENCES", Session.getPatient());
        return hasFeature && hasFlag;
    }

    /**
     * Returns whether secondary login (passcode or fingerprint) is available.
     * @return <tt>true</tt> if secondary login is not disabled
     */
    public static boolean isSecondaryLoginAvailable() {
        return !Session.isSecondaryLoginDisabled();
    }

    /**
     * Returns whether the user needs to register the user's device account for passwordless 2FA
     * @return <tt>true</tt> if neither a passcode nor fingerprint login is set up for this device
     */
    public static boolean isDeviceRegistrationNeeded() {
        // Registration is needed only when that check is true, the account has not opted out of
        // the alert, and neither passcode nor fingerprint is set up.
        if (!isSecondaryLoginAvailable()) return false;
        if (DeviceManager.isNoAlert(Session.getUserAccountId())) return false; //No alert enabled
        return !DeviceManager.hasPasscodeForCurrent() && !DeviceManager.isFingerprintEnabled();
    }

    /**
     * Register for Push Notifications from Google
     * @param context Context used to fetch any needed GCM variables
     * @param showDialog Should we show a PlayServices error dialog
     * @param callback Handler to execute when PlayServices can't be found
     */
    public static void registerForPush(Context context, boolean showDialog, PlayServicesCallback callback) {
        // There is no point in registering for push notifications if MyChart doesn't use them.
        if (!isPushNotificationsEnabled()) {
            // No sender id is set and no registration is enqueued when the server does not support
            // push.
            return;
        }

        // Make sure we've got a Sender ID to use
        String senderId;
        if (FirebaseHelper.isFirebaseConfigured(context)) {
            senderId = context.getString(R.string.Branding_FCM_Project_ID);
        } else {
            // Without Firebase configuration this fixed value is used, so the empty check below
            // passes and registration still goes ahead.
            senderId = "YOUR_FCM_SENDER_ID"; //Default sender ID
        }

        // If we don't have a sender ID, don't do anything
        if (TextHelper.isNullOrEmpty(senderId)) {
            return;
        }

        // The sender id is set on the shared device before registration, so the registration
        // service and later saves read this value.
        DeviceManager.getDevice().setSenderId(senderId);

        // Only register for push updates if the device supports it
        if (checkPlayServices(context, showDialog)) {
            RegistrationIntentService.enqueue(context, new Intent(context, RegistrationIntentService.class));
        } else if (callback != null) {
            // The callback is optional; with null, a missing Play Services gives no signal apart
            // from any dialog checkPlayServices showed.
            callback.onPlayServicesNotFound();
        }
    }

    /**
     * Checks if the Google Play Services APK is available on this device.
     * @param showDialog <tt>true</tt> if we should show a dialog to download Play Services.
     * @return <tt>true</tt> if Play Services are available.
     *
     *         If the error can be resolved by the user and showDialog is set, an error dialog is
     *         shown to guide the user through the download/update process.
     */
    public static boolean checkPlayServices(Context context, boolean showDialog) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A dialog needs an Activity, a problem the user can fix, and showDialog; otherwise
            // the method just returns false.
            if (apiAvailability.isUserResolvableError(resultCode) && context instanceof Activity && showDialog) {
                // 9000 is the request code passed to the error dialog for the result it returns.
                apiAvailability.getErrorDialog((Activity) context, resultCode, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Fetch the list of devices associated with this MyChart user.
     * @param callback Callback interface.
     */
    public static void fetchDeviceList(final DeviceListCallback callback) {
        ServiceTask<DataContainer<Device>> serviceTask = new ServiceTask<>(new ServiceCallback<DataContainer<Device>>() {
            @Override
            public void onSuccess(DataContainer<Device> result) {
                if (callback != null) {
                    callback.onDeviceLoaded(result);
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onDeviceNotLoaded(error);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2015_Service);
        // The device list is read from "Device" elements into Device objects.
        serviceTask.getList("auth/device/list", null, Device.class,
                "Device", -1);
    }

    /**
     * Add the device to MyChart.
     * @param username The username of the user logging in.
     * @param password The password entered by the user logging in.
     * @param device The Device to be added.
     * @param callback Callback interface.
     */
    public static void addDevice(String username, String password, final Device device,
                                 final DeviceAddCallback callback) {
        String ssoUsername = Session.getUser().getSsoUsernameForCache();
        // A missing SSO username is sent as an empty element rather than left out of the request.
        if(TextHelper.isNullOrEmpty(ssoUsername)) {
            ssoUsername = "";
        }
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xmlResponse) {
                if (callback != null) {
                    callback.onDeviceAddResponse(xmlResponse);
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onDeviceAddFailed(error);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2015_Service);
        try {
            serviceTask.post("auth/device/add",
                    buildAddDeviceRequest(username, password, device, ssoUsername), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onDeviceAddFailed(new ServiceResult(e));
            }
        }
    }

    /**
     * Remove the specified device.
     * @param deviceId The Id of the Device to be removed.
     * @param appId The app Id of the Device to be removed.
     * @param callback Callback interface.
     */
    static void removeDevice(String deviceId, String appId, final DeviceRemoveCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xmlResponse) {
                if (callback != null) {
                    // Success is decided by a case-insensitive text match on the response rather
                    // than by parsing XML; any response without ">true</success>" counts as
                    // rejected.
                    if (TextHelper.toLowerCase(xmlResponse).contains(">true</success>")) {
                        callback.onRemoveSucceeded();
                    } else {
                        callback.onRemoveRejected();
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onServerError(error);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2015_Service);
        try {
            serviceTask.post("auth/device/remove",
                    buildRemoveDeviceRequest(deviceId, appId), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onServerError(new ServiceResult(e));
            }
        }
    }

    /**
     * Remove all devices for this user.
     * @param callback Callback interface.
     */
    public static void removeAllDevices(final DeviceRemoveCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xmlResponse) {
                if (callback != null) {
                    if (TextHelper.toLowerCase(xmlResponse).contains(">true</success>")) {
                        callback.onRemoveSucceeded();
                    } else {
                        callback.onRemoveRejected();
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onServerError(error);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2015_Service);
        // Unlike removeDevice, this sends a GET with no request body.
        serviceTask.get("auth/device/removeall", -1);
    }

    /**
     * Add the given Device to MyChart.  Create a new device if necessary.
     * @param device The Device to save.
     * @param suppressDeviceCreation True to not create a new device on the backend.
     * @param callback Callback interface.
     */
    public static void saveDevice(Device device, boolean suppressDeviceCreation, final DeviceSaveCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String xmlResponse) {
                if (callback != null) {
                    // Same text match as removal: onSave only on ">true</success>", onFailSave for
                    // any other response.
                    if (TextHelper.toLowerCase(xmlResponse).contains(">true</success>")) {
                        callback.onSave();
                    } else {
                        callback.onFailSave();
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.OnServerError(error);
                }
            }
        });
        // Device save uses the 2016 service version, while add, remove and list use 2015.
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
        try {
            serviceTask.post("auth/device/save",
                    buildSaveDeviceRequest(device, suppressDeviceCreation), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.OnServerError(new ServiceResult(e));
            }
        }
    }

    /**
     * Fetches the patient's notification preferences
     * @param callback Callback interface.
     * @return This should be the ServiceTask to execute
     */
    public static AsyncTask fetchPreferences(final PreferencesCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) throws Throwable {
                if (callback != null) {
                    // The response is parsed only when a callback exists, so the XML is not read
                    // for a null callback.
                    GetPatientPreferencesResponse response = XmlUtils.parseObject(result, "GetPrefsResponse", GetPatientPreferencesResponse.class);
                    callback.onPreferencesLoaded(response);
                }
            }

            @Override
            public void onFailure(ServiceResult error) throws Throwable {
                // Unlike onSuccess, this has no null check, so a null callback throws here.
                callback.onPreferencesNotLoaded(error);
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
        serviceTask.get("preferences/getPatientPreferences", -1);
        return serviceTask;
    }

    /**
     * Saves the patient's notification preferences
     * @param email The patient's email address
     * @param phone The patient's phone number
     * @param callback Callback interface.
     * @return This should be the ServiceTask to execute
     */
    public static AsyncTask savePreferencesReview(String email, String phone, final NotificationPreferencesCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) throws Throwable {
                if (callback != null) {
                    SaveNotificationPreferencesResponse response = XmlUtils.parseObject(result, "PreferencesReviewAlertResponse", SaveNotificationPreferencesResponse.class);
                    // When the save is rejected, the phone validity flag is passed on so the
                    // caller can say whether the phone number was the problem.
                    if (response.getSuccess()) {
                        callback.onSaveSucceeded();
                    } else {
                        callback.onSaveFailed(response.getPhoneValid());
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) throws Throwable {
                callback.onServerError(error);
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
        try {
            serviceTask.post("preferences/savePreferencesReview",
                    buildPreferencesReviewRequest(email, phone), -1);
        } catch (IOException e) {
            // If there's an error, call the error callback.
            if (callback != null) {
                callback.onServerError(new ServiceResult(e));
            }
            // Returns null when the request could not be built, after the error callback has run,
            // so callers must check for null.
            return null;
        }
        return serviceTask;
    }

    /**
     * Formats an Add Device Service Request.
     * @param username The username of the user logging in.
     * @param password The password entered by the user logging in.
     * @param device The Device to be added.
     * @return The XML XmlString for the request
     */
    private static String buildAddDeviceRequest(String username, String password, Device device, String ssoUsername)
            throws IOException {
        XmlWriter xmlRequest = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2015_Service);
        // The element order below decides the request body; Username and Password come before the
        // Device block.
        xmlRequest.startUtf8Document();
        xmlRequest.startElement("AddDeviceRequest");
        xmlRequest.writeElement("Username", username);
        xmlRequest.writeElement("Password", password);

        xmlRequest.startElement("Device");
        xmlRequest.writeElement("Name", device.getName());
        xmlRequest.writeElement("ID", device.getDeviceId());
        xmlRequest.writeElement("Model", device.getDisplayName());
        xmlRequest.writeElement("AppID", device.getAppId());
        xmlRequest.endElement("Device");
        // SsoUsernameForCache is written after the Device element, outside it.
        xmlRequest.writeElement("SsoUsernameForCache", ssoUsername);
        xmlRequest.endElement("AddDeviceRequest");

        xmlRequest.endDocument();

        return xmlRequest.toString();
    }

    /**
     * Formats a Remove Device Service Request.
     * @param deviceId The Id of the Device to remove.
     * @param appId The app Id of the Device to remove.
     * @return The XML XmlString for the request
     */
    private static String buildRemoveDeviceRequest(String deviceId, String appId)
            throws IOException {
        XmlWriter xmlRequest = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2015_Service);
        xmlRequest.startUtf8Document();
        xmlRequest.startElement("RemoveDevicesRequest");

        xmlRequest.startElement("DeviceIDs");
        // The device id is sent twice: once as a namespaced array string in DeviceIDs and again
        // inside DeviceToDelete next to its AppID.
        xmlRequest.writeTextElementNs("string", deviceId, "http://schemas.microsoft.com/2003/10/Serialization/Arrays", false);
        xmlRequest.endElement("DeviceIDs");

        xmlRequest.startElement("Devices");
        xmlRequest.startElement("DeviceToDelete");
        xmlRequest.writeElement("ID", deviceId);
        xmlRequest.writeElement("AppID", appId);
        xmlRequest.endElement("DeviceToDelete");
        xmlRequest.endElement("Devices");

        xmlRequest.endElement("RemoveDevicesRequest");
        xmlRequest.endDocument();

        return xmlRequest.toString();
    }

    /**
     * Formats a Save Device Service Request.
     * @param device The Device to be saved.
     * @return The XML XmlString for the request
     */
    private static String buildSaveDeviceRequest(Device device, boolean suppressDeviceCreation)
            throws IOException {
        XmlWriter xmlRequest = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        xmlRequest.startUtf8Document();
        xmlRequest.startElement("SaveDeviceRequest");

        xmlRequest.writeElement("ID", device.getDeviceId());
        xmlRequest.writeElement("AppID", device.getAppId());
        xmlRequest.writeElement("PNToken", device.getPnToken());
        xmlRequest.writeElement("DeviceName", device.getName());
        // The status is sent as its numeric code from getPnStatus, not as the enum name.
        xmlRequest.writeElement("PNStatus", Integer.toString(device.getPnStatus().getPnStatus()));
        // Always sent as "false".
        xmlRequest.writeElement("IsDevBuild", "false");
        xmlRequest.writeElement("OSVersion", device.getOsVersion());
        xmlRequest.writeElement("SenderID", device.getSenderId());
        // Written as "true" or "false" from Boolean.toString.
        xmlRequest.writeElement("SuppressDeviceCreation", Boolean.toString(suppressDeviceCreation));

        xmlRequest.endElement("SaveDeviceRequest");
        xmlRequest.endDocument();

        return xmlRequest.toString();
    }

    /**
     * Formats a Save Preferences Service Request.
     * @param email The patient's email address
     * @param phone The patient's phone number
     * @return The XML XmlString for the request
     */
    private static String buildPreferencesReviewRequest(String email, String phone)
            throws IOException {
        XmlWriter xmlRequest = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        xmlRequest.startUtf8Document();
        xmlRequest.startElement("PreferencesReviewAlertRequest");

        xmlRequest.writeElement("Email", email);
        xmlRequest.writeElement("Phone", phone);
        // Both "all notifications" flags are always sent as false; only email and phone vary.
        xmlRequest.writeElement("AllSMTPNotifications", Boolean.toString(false));
        xmlRequest.writeElement("AllSMSNotifications", Boolean.toString(false));

        xmlRequest.endElement("PreferencesReviewAlertRequest");
        xmlRequest.endDocument();

        return xmlRequest.toString();
    }
}
