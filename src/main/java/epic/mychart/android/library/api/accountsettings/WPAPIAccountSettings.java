package epic.mychart.android.library.api.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DeviceManager;

/**
 * The API surface for the Account Settings feature
 */
@SuppressWarnings("unused")
public final class WPAPIAccountSettings {
    private WPAPIAccountSettings() {
        // Prevent instantiation - this class has static members only
    }

    /**
     * Action string for a broadcast about community connection changes; nothing in this class
     * sends or receives it, so its value is the only contract with other code.
     */
    public static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";

    /**
     * Returns whether displaying Account Settings is currently supported and whether access is allowed; if it is not allowed,
     * specifies the reason that access is not allowed
     */
    public static WPAccessResult accessResultForAccountSettings() {
        // Checks run in a fixed order, so the first failing check decides the reason returned:
        // authentication, then server support, then security.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.ACCOUNT_SETTINGS.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.ACCOUNT_SETTINGS.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an Intent for opening the Account Settings activity
     */
    public static Intent makeAccountSettingsIntent(Context context) {
        // Returns null instead of an Intent whenever access is not allowed, so callers must check
        // for null before starting an activity.
        if (accessResultForAccountSettings() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return AccountSettingsActivity.createIntent(context);
    }

    /**
     * The enum for the current status of Push Notifications
     */
    public enum WPPushNotificationsStatus {
        ON,
        OFF,
        NOT_SUPPORTED
    }

    /**
     * The enum for representing the result of the attempt to set the status of Push Notifications
     */
    @SuppressWarnings("WeakerAccess")
    public enum WPSetPushNotificationsStatusResult {
        TURNED_ON,
        FAILED_TO_TURN_ON,
        TURNED_OFF,
        FAILED_TO_TURN_OFF,
        NOT_SUPPORTED
    }

    /**
     * An interface for returning the results of Push Notifications API calls
     */
    @SuppressWarnings("WeakerAccess")
    public interface WPAPIPushNotificationsListener {
        /**
         * Lets the caller know the status for the attempt to set Push Notifications
         */
        void onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult result);

        /**
         * Lets the caller know the status of Push Notifications
         */
        void onPushNotificationsStatusReturned(WPPushNotificationsStatus status);
    }

    /**
     * Use this to set the status of Push Notifications for the current device.
     * @param context The Context that is calling this
     * @param listener A listener for returning the result of setting the status of Push Notifications
     * @param isOn true if Push Notifications should be turned on; false if they should be turned off
     */
    public static void setPushNotificationsStatus(Context context, WPAPIPushNotificationsListener listener, boolean isOn) {

        // Reports NOT_SUPPORTED and returns before the device is read or any state changes.
        if (!AccountSettingsHelper.isPushNotificationsEnabled()) {
            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.NOT_SUPPORTED);
            return;
        }

        final Device device = DeviceManager.getDevice();
        // The earlier status is kept so every failure path can roll the device back to it.
        final Device.PnStatus previousStatus = device.getPnStatus();

        if (isOn) {
            // The ON status is set and saved before registration starts, so it stays in place
            // until a failure callback restores the earlier status.
            device.setPnStatus(Device.PnStatus.ON);
            Device.savePnStatus(device.getPnStatus());
            // Marks the device as not yet saved while push registration is still pending.
            Device.setDeviceSaved(false);
            AccountSettingsHelper.registerForPush(context, false, new AccountSettingsHelper.PlayServicesCallback() {
                @Override
                public void onPlayServicesNotFound() {
                    // Only the in-memory status is rolled back here; the value saved just above is
                    // not reverted.
                    device.setPnStatus(previousStatus);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                }
            });

            // Register our broadcast listener for WPRegistrationComplete
            IntentFilter intentFilter = new IntentFilter();
            // This action name and the "WPRegistrationCompleteResult" extra must match what the
            // registration code broadcasts, or the listener never gets a result.
            intentFilter.addAction("WPRegistrationComplete");

            // The receiver is registered after registerForPush is called, so a completion
            // broadcast delivered before this line would be missed.
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent is ignored and the receiver stays registered until a non-null
                    // completion arrives.
                    if (intent != null) {
                        // Return the result from the WPRegistrationComplete broadcast
                        if (intent.getBooleanExtra("WPRegistrationCompleteResult", false)) {
                            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.TURNED_ON);
                        } else {
                            device.setPnStatus(previousStatus);
                            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                        }

                        // Unregister after completion
                        broadcastManager.unregisterReceiver(this);
                    }
                }
            }, intentFilter);

        } else {

            // Turn off
            device.setPnStatus(Device.PnStatus.OFF);
            // Turning off goes through a server save; the listener is told the result only from
            // these callbacks.
            AccountSettingsHelper.saveDevice(device, false, new AccountSettingsHelper.DeviceSaveCallback() {
                @Override
                public void onSave() {
                    // The device counts as saved only after the server save succeeds.
                    Device.setDeviceSaved(true);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.TURNED_OFF);
                }

                @Override
                public void onFailSave() {
                    // Local save failure and server error both roll back to the earlier status and
                    // report the same FAILED_TO_TURN_OFF.
                    device.setPnStatus(previousStatus);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                }

                @Override
                public void OnServerError(ServiceResult result) {
                    device.setPnStatus(previousStatus);
                    listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                }

            });
        }
    }

    /**
     * Lets you get the status of Push Notifications for the current device
     * @param listener A listener for returning the status of Push Notifications
     */
    public static void getPushNotificationsStatus(final WPAPIPushNotificationsListener listener) {

        // Reports NOT_SUPPORTED right away without a server request.
        if (!AccountSettingsHelper.isPushNotificationsEnabled()) {
            listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.NOT_SUPPORTED);
            return;
        }

        AccountSettingsHelper.fetchDeviceList(new AccountSettingsHelper.DeviceListCallback() {
            @Override
            public void onDeviceNotLoaded(ServiceResult result) {
                // A failed device-list load is reported as OFF, not as an error, so callers cannot
                // tell failure from a real OFF status.
                listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
            }

            @Override
            public void onDeviceLoaded(DataContainer<Device> results) {
                // The status comes from the device list fetched from the server, not from the
                // locally stored status.
                if (AccountSettingsActivity.isCurrentDeviceEnabled(results.getObjects())) {
                    listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.ON);
                } else {
                    listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
                }
            }

        });
    }
}
