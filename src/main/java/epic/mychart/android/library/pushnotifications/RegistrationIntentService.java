/*
 * Registers this device's Firebase push token with the server as queued background work.
 * onHandleWork needs a sender id and sets the push status to ON when it is still unknown. It then
 * uses a token passed in the intent, or asks Firebase for one. registerTokenWithServer saves the
 * device through AccountSettingsHelper. Each success or failure after the sender-id check ends in
 * onRegistrationComplete. That method updates the "WPSentTokenToServer" preference and the
 * registration alerts, then sends a local "WPRegistrationComplete" broadcast.
 */
package epic.mychart.android.library.pushnotifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertHelper;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.prelogin.OrganizationIdHistory;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.FirebaseHelper;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

public class RegistrationIntentService extends JobIntentService {
    /**
     * String.hashCode of a fixed literal yields the same id on every run, which JobIntentService
     * needs for work queued for this class.
     */
    public static final int JOB_ID = "TokenRegistrationJobScheduler".hashCode(); //Job id for the work queue.

    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        //Nothing to register without a sender id.
        if(TextHelper.isNullOrEmpty(DeviceManager.getDevice().getSenderId())) {
            // Returning here skips the completion broadcast entirely, so listeners get no result.
            return;
        }

        DeviceManager.getDevice().setPnStatus(Device.loadPnStatus());

        // On first run the status defaults to ON and is persisted, and the current organization id
        // is recorded alongside it.
        if (DeviceManager.getDevice().getPnStatus() == Device.PnStatus.UNKNOWN) {
            DeviceManager.getDevice().setPnStatus(Device.PnStatus.ON);
            Device.savePnStatus(Device.PnStatus.ON);
            OrganizationIdHistory.saveCurrentOrganizationId();
        }

        // The token is blanked before registering, so the device never keeps an old token once a
        // new registration begins.
        DeviceManager.getDevice().setPnToken("");
        // A non-empty token passed in by the listener service is registered directly; an absent or
        // empty token falls through to a fresh fetch from Firebase.
        if (
            intent.hasExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN)) {
            String receivedFirebaseToken = intent.getStringExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN);
            if (!TextHelper.isNullOrEmpty(receivedFirebaseToken)) {
                registerTokenWithServer(receivedFirebaseToken);
                return;
            }
        }

        fetchFirebaseToken();
    }

    private void broadcastRegistrationResult(boolean wasSuccessful) {
        //Send a NotificationRegistration event when the event handling is complete
        Intent registrationComplete = new Intent("WPRegistrationComplete");
        registrationComplete.putExtra("WPRegistrationCompleteResult", wasSuccessful);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void registerTokenWithServer(final String token) {
        DeviceManager.getDevice().setPnToken(token);
        // The flag is read before saving, so the callback only marks the device as saved on the
        // first successful save.
        final boolean deviceSaved = Device.isDeviceSaved();
        AccountSettingsHelper.saveDevice(DeviceManager.getDevice(), deviceSaved, new AccountSettingsHelper.DeviceSaveCallback() {
            @Override
            public void onSave() {
                if (!deviceSaved) {
                    Device.setDeviceSaved(true);
                }
                onRegistrationComplete(true);
            }

            @Override
            public void onFailSave() {
                onRegistrationComplete(false);
            }

            @Override
            public void OnServerError(ServiceResult serviceResult) {
                onRegistrationComplete(false);
            }
        });
    }

    /**
     * The alert swap runs only when the stored preference is false. The preference is then
     * overwritten with this result, so a failure after a success resets it, and the next success
     * swaps the alerts again.
     */
    private void onRegistrationComplete(boolean wasSuccessful) {

        // If the token has been sent to the server successfully for the first time,
        // update the PUSH_NOTIFICATION_REGISTRATION alerts and add a placeholder alert.
        if (wasSuccessful && !AppPreferences.getBooleanPref("WPSentTokenToServer")) {
            AlertCache.getInstance().clearAlertsOfType(this.getApplicationContext(), Session.getPatientAccess(0), AlertType.PUSH_NOTIFICATION_REGISTRATION);
            AlertCache.getInstance().addAlert(this.getApplicationContext(), AlertHelper.createPlaceholderAlert());
        }

        // Save whether or not the token has been sent to the server.
        AppPreferences.setBoolean("WPSentTokenToServer", wasSuccessful);

        broadcastRegistrationResult(wasSuccessful);
    }

    private void fetchFirebaseToken() {
        FirebaseApp app = FirebaseHelper.getFirebaseApp(this);
        // Without a Firebase app no token can be requested, so registration is reported as failed.
        if (app == null) {
            onRegistrationComplete(false);
            return;
        }

        // Get new Instance ID token
        FirebaseInstanceId.getInstance(app).getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // The Instance ID token here.
                        String token = instanceIdResult.getToken();

                        // An empty token counts as a failure, the same as a failed Firebase
                        // request.
                        if (!TextHelper.isNullOrEmpty(token)) {
                            registerTokenWithServer(token);
                        } else {
                            onRegistrationComplete(false);
                        }
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onRegistrationComplete(false);
                    }
                });
    }
}
