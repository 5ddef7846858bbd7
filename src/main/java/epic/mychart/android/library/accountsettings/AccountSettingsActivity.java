/*
 * Hosts the account settings screen: a headless loading fragment fetches this device, the list of
 * signed-in devices, patient preferences and two-factor information, and each of its loaded
 * callbacks calls displayData, which rebuilds the display fragment once everything is in. The
 * display fragment reports user actions back through the host interface, and this activity turns
 * them into AccountSettingsHelper server calls, confirmation dialogs, or sub-screens started for a
 * result. Password, passcode and fingerprint flows chain through onActivityResult by request code:
 * password verification returns 3, 4 or 5, and passcode setup returns 1 or 2. Device server calls
 * share one busy flag, and push registration reports back through a local broadcast.
 */
package epic.mychart.android.library.accountsettings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.geofence.AppointmentGeofence;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.OrganizationIdHistory;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.KeystoreCrypto;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity that contains the account settings fragment.
 */
public class AccountSettingsActivity extends TitledMyChartActivity implements AccountSettingsFragment.AccountSettingsHost,
                                                                              AccountSettingsLoadingFragment.Listener
{
    /**
     * Shared busy flag for every device-level server call here (remove one, remove all, save
     * settings, push toggle). Each entry point claims it with getAndSet(true),
     * and a second tap while it is set shows a toast instead of starting another call. Every
     * finishing path has to set it back to false, or the screen stays blocked.
     */
    private final AtomicBoolean deviceRequestInProgress = new AtomicBoolean();
    /**
     * Set while a push registration started by togglePushNotifications is outstanding. The result
     * broadcast and the missing-Play-Services callback both clear it.
     */
    private final AtomicBoolean registrationInProgress = new AtomicBoolean();
    /**
     * Read from the launch intent only on a fresh start; displayData consumes it once and clears
     * it so later rebuilds do not reopen the passcode flow.
     */
    private boolean passcodeImmediately;
    /**
     * Replaced by a new instance on every displayData call, so it can be null before the first
     * full display and must not be cached elsewhere.
     */
    private AccountSettingsFragment displayFragment;
    private AccountSettingsLoadingFragment loadingFragment;
    /**
     * Only created when push notifications are enabled; onResume and onPause check the same
     * setting before registering or unregistering it.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * The loading container and the devices frame are shown one at a time, swapped only by
     * showLoadingContainer and showDevicesFrame.
     */
    private View loadingContainer;
    private View devicesFrame;
    /**
     * Captured once at setup from the session; the passcode and fingerprint handlers compare it
     * with the username stored for secondary login, and addDevice stores it as that username.
     */
    private String currentUsername;
    /**
     * Receives the answer to the fine location request made when geofencing is switched on.
     */
    private final PermissionHelper.PermissionCallback locationPermissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onAllowed()
        {
            // Permission granted: geofencing is opted in, enabled, shown on the display and
            // arrival monitoring started.
            onGeofenceEnabled();
        }

        @Override
        public void onShowError()
        {
            // Without the permission geofencing stays off; the display is rebuilt from the saved
            // setting, so the switch shows it as off again.
            displayData();
        }

        @Override
        public void onDismissed()
        {
            // Dismissing or cancelling the permission request also rebuilds the display from the
            // saved setting, so the switch falls back to off.
            displayData();
        }

        @Override
        public void onCanceled()
        {
            displayData();
        }
    };

    private void onSetup(Bundle savedInstanceState)
    {
        if (AccountSettingsHelper.isPushNotificationsEnabled()) {
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent != null) {
                        if (!intent.getBooleanExtra("WPRegistrationCompleteResult",
                                                    false)) {
                            // A failure result counts only if a registration started by
                            // togglePushNotifications is still outstanding; compareAndSet both
                            // checks and clears that mark, so a stray or repeated broadcast does
                            // nothing.
                            if (registrationInProgress.compareAndSet(true, false)) {
                                ViewUtil.showServerErrorToast(AccountSettingsActivity.this);
                                // The push status was flipped before registering, so it is flipped
                                // back and the display rebuilt before the busy flag is released.
                                togglePushStatus();
                                displayData();
                                deviceRequestInProgress.set(false);
                            }
                        }
                        else if (registrationInProgress.compareAndSet(true, false)) {
                            // On success the already flipped push status stays as is, and only the
                            // two flags are released.
                            deviceRequestInProgress.set(false);
                        }
                    }
                }
            };
        }
        // Reuses a loading fragment that survived recreation under the same tag, so data it
        // already loaded is kept. A new one is only created when none exists; loadData adds it
        // later.
        FragmentManager fragmentManager = getSupportFragmentManager();
        loadingFragment = (AccountSettingsLoadingFragment) fragmentManager
                .findFragmentByTag(".device.AccountSettingsActivity#_loadingFragment");
        if (loadingFragment == null) {
            loadingFragment = AccountSettingsLoadingFragment.newInstance();
        }
        // A display fragment restored from saved state is dealt with here. displayData builds a
        // fresh one once the data is ready.
        displayFragment = (AccountSettingsFragment) fragmentManager
                .findFragmentByTag(".device.AccountSettingsActivity#_displayFragment");
        if (displayFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(displayFragment);
            // commitNow removes the restored fragment synchronously, so it is gone before
            // displayData adds a new one under the same tag.
            fragmentTransaction.commitNow();
        }
        // Read after the fragments are set up; the three secondary-login handlers and addDevice
        // all rely on this value.
        currentUsername = Session.getPatientUsername();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        onSetup(savedInstanceState);
        // On recreation the launch intent is not read again, so passcodeImmediately stays false
        // and the passcode flow is not reopened after a rotation.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        passcodeImmediately = intent.getBooleanExtra(".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is tested before the RESULT_OK check because it is itself a non-OK code; after the
        // logout starts, the following check returns since 10001 is not RESULT_OK.
        if (resultCode == 10001) {
            onTwoFactorLogoutRequired();
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // 100 is notification preferences and 101 is two-factor, matching the codes passed to
        // startActivityForResult below. Resetting the loading fragment reloads everything, and
        // displayData runs again through the listener callbacks.
        if ((requestCode == 100) ||
                (requestCode == 101)) {
            // If the notification preferences or two-factor settings were changed, reload the data
            if (loadingFragment != null) {
                // The loading container covers the old display while the loading fragment fetches
                // again.
                showLoadingContainer();
                loadingFragment.reset();
            }
        }

        // Request code 1 comes back from PasscodeSettingActivity started in NEW mode; the current
        // device is reloaded and the display updated in place. Code 2, the update flow, falls
        // through without a refresh.
        if (requestCode == 1) {
            if (loadingFragment != null) {
                loadingFragment.initCurrentDevice();
            }
            if (displayFragment != null) {
                displayFragment.updateDeviceState();
            }
        }

        // The remaining codes need the returned intent; verifyPassword's skip path passes an empty
        // Intent, so it gets this far with no password extra.
        if (data == null) {
            return;
        }

        String password = data.getStringExtra(".device.AccountSettingsActivity#PASSWORD");
        if (TextHelper.isNullOrEmpty(password)) {
            // A missing or empty password becomes an empty string, so the next steps never receive
            // null.
            password = "";
        }
        // Each verification code leads to the next step: 3 adds this device for fingerprint login,
        // 4 starts passcode setup as request 1 (new), and 5 as request 2 (update). For example,
        // turning a passcode on with secondary login off runs verifyPassword(4), returns here as
        // 4, starts PasscodeSettingActivity with code 1, and that result refreshes the device
        // above.
        switch (requestCode) {
            case 3:
                addDevice(password);
                break;
            case 4:
                startPasscodeSetting(password, 1);
                break;
            case 5:
                startPasscodeSetting(password, 2);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered only between onResume and onPause, so registration broadcasts sent while the
        // screen is paused are not delivered to this receiver.
        if (AccountSettingsHelper.isPushNotificationsEnabled()) {
            // Register the receiver to receive registration complete messages.
            LocalBroadcastManager.getInstance(this)
                                 .registerReceiver(registrationReceiver,
                                                   new IntentFilter("WPRegistrationComplete"));
        }
    }

    @Override
    protected void onPause()
    {
        if (AccountSettingsHelper.isPushNotificationsEnabled()) {
            // Mirrors the registration in onResume under the same condition, so the receiver is
            // unregistered exactly when it was registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        }
        super.onPause();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_act_devices;
    }

    @Override
    protected void setupViews()
    {
        setTitle(SpringboardFeature.ACCOUNT_SETTINGS.getName(this));

        View rootView = findViewById(R.id.wp_devices_root);
        if (rootView != null) {
            // Set background color to level 6 color
            rootView.setBackgroundColor(Session.getServerSenaryColor());
        }
        // Both views are looked up here because showDevicesFrame and showLoadingContainer use them
        // without null checks.
        devicesFrame = findViewById(R.id.wp_devices_frame);

        loadingContainer = findViewById(R.id.Loading_Container);

        // The loading container stays up until displayData or an add-device response switches to
        // the devices frame.
        showLoadingContainer();
    }

    // Commits the loading fragment if it hasn't been added yet.
    @Override
    protected void loadData()
    {
        // The isAdded check keeps a fragment reused from onSetup from being added twice.
        if ((loadingFragment != null) && (!loadingFragment.isAdded())) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added without a container, so it has no view, under the tag onSetup searches for; a
            // recreated activity therefore finds the same instance and its loaded data.
            transaction.add(loadingFragment, ".device.AccountSettingsActivity#_loadingFragment");
            transaction.commit();
        }
    }

    // Refreshes the display when data is loaded.
    @Override
    public void onDevicesLoaded(Device thisDevice, List<Device> devices)
    {
        displayData();
    }

    @Override
    public void onPreferencesLoaded(GetPatientPreferencesResponse preferences)
    {
        displayData();
    }

    @Override
    public void onTwoFactorInformationLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation)
    {
        displayData();
    }

    @Override
    public void onDeviceNotLoaded(ServiceResult serviceResult, boolean errorOccurred)
    {
        // A load failure goes to handleResult with the service result and the error flag instead
        // of showing any display.
        handleResult(serviceResult, errorOccurred);
    }

    @Override
    protected void displayData()
    {
        // Every loaded callback calls this, but nothing happens until the loading fragment reports
        // its data loaded; each later call rebuilds the display from scratch.
        if (!isDataLoaded()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransactionRef = fragmentManager.beginTransaction();
        // The old display fragment is removed in the same transaction that adds its replacement,
        // so only one fragment sits under the display tag.
        if (isDisplayAdded()) {
            fragmentTransactionRef.remove(displayFragment);
        }

        // The devices frame is made visible before the new fragment is committed into it.
        showDevicesFrame();

        displayFragment = AccountSettingsFragment.newInstance();
        fragmentTransactionRef.add(R.id.wp_devices_frame,
                                 displayFragment,
                                 ".device.AccountSettingsActivity#_displayFragment");
        // commitAllowingStateLoss lets this run from asynchronous load callbacks even after state
        // has been saved; a display lost that way is rebuilt on the next call, and onSetup
        // discards restored ones anyway.
        fragmentTransactionRef.commitAllowingStateLoss();
        // The launch request for the passcode flow is honoured once, on the first full display,
        // and then cleared before calling onPasscodeToggled.
        if (passcodeImmediately) {
            passcodeImmediately = false;
            onPasscodeToggled();
        }
    }

    @Override
    protected boolean isDataLoaded()
    {
        // Data counts as loaded only through the loading fragment; without one the display is
        // never built.
        return loadingFragment != null && loadingFragment.isDataLoaded();
    }

    @Override
    protected boolean isLoadingData()
    {
        // Loading runs in the loading fragment from the moment it is added until its data is in.
        return loadingFragment != null && loadingFragment.isAdded() && !loadingFragment.isDataLoaded();
    }

    protected boolean isHomeButtonEnabled()
    {
        return false;
    }

    protected boolean isDisplayAdded()
    {
        // True only when a display fragment exists and is attached; displayData uses it to decide
        // whether to remove the old one.
        return displayFragment != null && displayFragment.isAdded();
    }

    @Override
    public void onRemoveAllLogins()
    {
        DialogHelper.showYesNoDialogFromResIds(this, R.string.wp_device_removealltitle, R.string.wp_device_removeallbody, R.string.wp_device_removeallyes, R.string.wp_generic_goback, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which)
            {
                // getAndSet claims the busy flag and returns its old value, so only a tap made
                // while idle starts the removal; otherwise a toast is shown.
                if (!deviceRequestInProgress.getAndSet(true)) {
                    removeAllDevices();
                }
                else {
                    ViewUtil.showTalkToServerToast(AccountSettingsActivity.this);
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                //Do nothing
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which)
            {
                //Do nothing
            }
        });
    }

    private void removeAllDevices()
    {
        AccountSettingsHelper.removeAllDevices(new AccountSettingsHelper.DeviceRemoveCallback() {
            @Override
            public void onRemoveSucceeded()
            {
                // Removing every login also signs out this device, so the stored push status is
                // set to OFF and the loading fragment drops this device before the display
                // refreshes all sections.
                Device.savePnStatus(Device.PnStatus.OFF);
                loadingFragment.unregisterDevice();
                displayFragment.refreshAll();
                deviceRequestInProgress.set(false);
            }

            @Override
            public void onRemoveRejected()
            {
                // A rejection leaves the lists unchanged, shows a message and releases the busy
                // flag.
                showMessage(getString(R.string.wp_device_allloginsfailedremoving));
                deviceRequestInProgress.set(false);
            }

            @Override
            public void onServerError(ServiceResult serviceResult)
            {
                // Server errors go to handleResult with the error flag set.
                handleResult(serviceResult, true);
            }
        });
    }

    /**
     * Prompts displays a dialog to confirm the removal of the selected device.
     *
     * @param device
     *         The device you are removing
     */
    @Override
    public void onDeviceRemoveClicked(final Device device)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The removal message is formatted with the device name so the user sees which login is
        // being removed.
        builder.setTitle(R.string.wp_device_removetitle)
               .setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()))
                .setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Same busy-flag claim as remove-all; a second confirmation while a call
                        // runs only shows a toast.
                        if (!deviceRequestInProgress.getAndSet(true)) {
                            removeDevice(device);
                        }
                        else {
                            ViewUtil.showTalkToServerToast(AccountSettingsActivity.this);
                        }
                    }
                }).setNegativeButton(R.string.wp_generic_no, null);

        builder.create().show();
    }

    /**
     * Signs the user out of the selected device.
     *
     * @param device
     *         the device for which we're removing the session
     */
    private void removeDevice(final Device device)
    {
        // Devices are identified to the server by both device id and app id.
        AccountSettingsHelper.removeDevice(device.getDeviceId(),
                                           device.getAppId(),
                                           new AccountSettingsHelper.DeviceRemoveCallback() {
            @Override
            public void onRemoveSucceeded()
            {
                // Both the loaded list and the display drop the device, so no reload is needed
                // after a successful removal.
                loadingFragment.removeDevice(device);
                displayFragment.removeDevice(device.getDeviceId());
                deviceRequestInProgress.set(false);
            }

            @Override
            public void onRemoveRejected()
            {
                showMessage(getString(R.string.wp_device_removedevicefailed));
                deviceRequestInProgress.set(false);
            }

            @Override
            public void onServerError(ServiceResult serviceResult)
            {
                handleResult(serviceResult, true);
            }
        });
    }

    /**
     * Saves the settings of the current device.
     */
    private void saveDeviceSettings()
    {
        // Sends the loading fragment's current device, whose push status togglePushNotifications
        // has just flipped; the second argument is passed as false.
        AccountSettingsHelper.saveDevice(loadingFragment.getDevice(),
                                         false,
                                         new AccountSettingsHelper.DeviceSaveCallback() {
                                             @Override
                                             public void onSave()
                                             {
                                                 // On success the device is marked saved and
                                                 // reloaded, and the display is updated in place
                                                 // rather than rebuilt.
                                                 Device.setDeviceSaved(true);
                                                 loadingFragment.initCurrentDevice();
                                                 displayFragment.updateDeviceState();
                                                 deviceRequestInProgress.set(false);
                                             }

                                             @Override
                                             public void onFailSave()
                                             {
                                                 ViewUtil.showServerErrorToast(AccountSettingsActivity.this);
                                                 //toggle the push status back and remove flag
                                                 togglePushStatus();
                                                 deviceRequestInProgress.set(false);
                                             }

                                             @Override
                                             public void OnServerError(ServiceResult serverError)
                                             {
                                                 // The server-error path handles the failure the same
                                                 // way as a rejected save: toast, undo the flip,
                                                 // release the flag.
                                                 ViewUtil.showServerErrorToast(AccountSettingsActivity.this);
                                                 //toggle the push status back and remove flag
                                                 togglePushStatus();
                                                 deviceRequestInProgress.set(false);
                                             }
                                         });
    }

    private void togglePushStatus()
    {
        // Flips the push status held by the loading fragment. It is called once to make a change
        // and once more to undo it when saving or registering fails, so those calls must stay
        // paired.
        loadingFragment.togglePushStatus();
    }

    @Override
    public void onPasscodeChangeClicked()
    {
        if (!DeviceManager.hasPasscodeForCurrent()) {
            // If the user doesnt have the passcode enable, then dont present dialog
            return;
        }
        // Secondary login is tied to one username. If it is set for someone else, for example
        // stored "ABC" while "xyz" is signed in, the in-use dialog appears instead; "ABC" against
        // "abc" matches because the comparison ignores case, and an empty stored username lets the
        // flow continue.
        if (!TextHelper.isNullOrEmpty(DeviceManager.getUsername()) &&
                !TextHelper.equalsIgnoreCaseNullSafe(currentUsername, DeviceManager.getUsername())) {
            showSecondaryLoginInUseDialog(true);
            return;
        }
        // Code 5 returns through onActivityResult, which starts passcode setup in update mode.
        verifyPassword(5, getString(R.string.wp_passcode_update_title));
    }

    @Override
    public void onPasscodeToggled()
    {
        // Same username check as onPasscodeChangeClicked, made before deciding between removing
        // and adding a passcode.
        if (!TextHelper.isNullOrEmpty(DeviceManager.getUsername()) &&
                !TextHelper.equalsIgnoreCaseNullSafe(currentUsername, DeviceManager.getUsername())) {
            showSecondaryLoginInUseDialog(true);
            return;
        }
        if (DeviceManager.hasPasscodeForCurrent()) {
            //Show confirmation to remove passcode
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wp_passcode_remove_title)
                   .setMessage(R.string.wp_passcode_remove_message)
                   .setPositiveButton(R.string.wp_passcode_remove_messageposbutton,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int i)
                                 {
                                     // Clearing the credentials removes the passcode; the current
                                     // device is then reloaded and the display updated in place.
                                     DeviceManager.clearUserCredentials(AccountSettingsActivity.this);
                                     loadingFragment.initCurrentDevice();
                                     displayFragment.updateDeviceState();
                                 }
                             })
                   .setNegativeButton(R.string.wp_passcode_remove_messagenegbutton, null);
            builder.create().show();
        } else {
            // No passcode yet: code 4 leads to passcode setup in NEW mode once the password is
            // verified or verification is skipped.
            verifyPassword(4, getString(R.string.wp_passcode_new_title));
        }
    }

    public void startPasscodeSetting(String password,
                                     int requestCode)
    {
        // Only code 2 selects UPDATE; any other code, 1 from the add path, selects NEW. The same
        // code is used for the result, so onActivityResult sees 1 or 2.
        startActivityForResult(PasscodeSettingActivity
                                       .newIntent(this,
                                                  (requestCode == 2) ? PasscodeSettingActivity.SettingType.UPDATE : PasscodeSettingActivity.SettingType.NEW,
                                                  password),
                               requestCode);
    }

    @Override
    public void onFingerprintToggled()
    {
        // Same username check, but the in-use dialog then offers fingerprint setup instead of a
        // passcode.
        if (!TextHelper.isNullOrEmpty(DeviceManager.getUsername()) &&
                !TextHelper.equalsIgnoreCaseNullSafe(currentUsername, DeviceManager.getUsername())) {
            showSecondaryLoginInUseDialog(false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (DeviceManager.isFingerprintEnabled()) {
            // Show confirmation dialog
            builder.setTitle(R.string.wp_fingerprint_remove_title)
                   .setMessage(R.string.wp_fingerprint_remove_message)
                   .setPositiveButton(R.string.wp_fingerprint_remove_messageposbutton,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int i)
                                 {
                                     // Fingerprint removal clears the user session, while passcode
                                     // removal clears the user credentials; the device is reloaded
                                     // either way.
                                     DeviceManager.clearUserSession(AccountSettingsActivity.this);
                                     loadingFragment.initCurrentDevice();
                                     displayFragment.updateDeviceState();
                                 }
                             })
                   .setNegativeButton(R.string.wp_fingerprint_remove_messagenegbutton, null);
        }
        else {
            builder.setTitle(R.string.wp_fingerprint_add_title)
                   .setMessage(R.string.wp_fingerprint_add_message)
                   .setPositiveButton(R.string.wp_fingerprint_new_title,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int i)
                                 {
                                     // Code 3 returns through onActivityResult, which calls
                                     // addDevice with the verified password.
                                     verifyPassword(3,
                                                    getString(R.string.wp_fingerprint_new_title));
                                 }
                             })
                   .setNegativeButton(R.string.wp_fingerprint_add_messagenegbutton, null);
        }
        builder.create().show();
    }

    /**
     * Displays a dialog telling the user that secondary login is already in use, with the option to clear it and
     * set it up again.
     *
     * @param includePasscode
     *         true to offer setting a new passcode, false to offer setting up fingerprint login
     */
    private void showSecondaryLoginInUseDialog(boolean includePasscode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_secondarylogin_inuse_title)
               .setMessage(getString(R.string.wp_secondarylogin_inuse_message,
                                Session.getBrandName()))
               .setNegativeButton(R.string.wp_secondarylogin_inuse_cancel, null);
        // Only the positive button differs; the title, message and cancel button are the same for
        // both kinds of secondary login.
        if (includePasscode) {
            builder.setPositiveButton(R.string.wp_secondarylogin_inuse_setnew_passcode,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i)
                          {
                              // Clears both what passcode removal and fingerprint removal clear,
                              // refreshes the device, then restarts passcode setup through code 4.
                              DeviceManager.clearUserCredentials(AccountSettingsActivity.this);
                              DeviceManager.clearUserSession(AccountSettingsActivity.this);
                              loadingFragment.initCurrentDevice();
                              displayFragment.updateDeviceState();
                              verifyPassword(4,
                                             getString(R.string.wp_passcode_new_title));
                          }
                      });

        }
        else {
            builder.setPositiveButton(R.string.wp_secondarylogin_inuse_setnew_fingerprint,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int i)
                          {
                              // Same clearing and refresh as the passcode branch, then fingerprint
                              // setup through code 3.
                              DeviceManager.clearUserCredentials(AccountSettingsActivity.this);
                              DeviceManager.clearUserSession(AccountSettingsActivity.this);
                              loadingFragment.initCurrentDevice();
                              displayFragment.updateDeviceState();
                              verifyPassword(3,
                                             getString(R.string.wp_fingerprint_new_title));
                          }
                      });
        }
        builder.create().show();
    }

    /**
     * Verifies the user's password before continuing with the given request. The verification is skipped when
     * secondary login is enabled.
     *
     * @param requestCode
     *         the request code the result is delivered with
     * @param reason
     *         used as the title description for VerifyPasswordActivity
     */
    private void verifyPassword(int requestCode, String reason)
    {
        // With secondary login on, onActivityResult is called directly with RESULT_OK and an empty
        // Intent, so the next step runs at once with an empty password.
        if (AccountSettingsHelper.isSecondaryLoginEnabled()) {
            // Continue without asking for the password
            onActivityResult(requestCode, RESULT_OK, new Intent());
        }
        else {
            // The request code passed in comes back with the result and picks the next step in
            // onActivityResult.
            startActivityForResult(VerifyPasswordActivity.createIntent(this, reason), requestCode);
        }
    }

    /**
     * Adds the current device.
     *
     * @param password A string containing the verified password, or an empty string.
     */
    private void addDevice(final String password)
    {
        // The loading container covers the screen until the response arrives; both callbacks
        // switch back to the devices frame.
        showLoadingContainer();
        AccountSettingsHelper.addDevice(currentUsername,
                                        password,
                                        DeviceManager.getDevice(),
                                        new AccountSettingsHelper.DeviceAddCallback() {
            @Override
            public void onDeviceAddResponse(String response)
            {
                // An empty response skips parsing and only restores the devices frame, with no
                // message.
                if (!TextHelper.isNullOrEmpty(response)) {
                    AddDeviceResponse result = XmlUtils.parseObject(response,
                                                                    "AddDeviceResponse",
                                                                    AddDeviceResponse.class);
                    // Only ADD_DEVICE_SUCCEEDED sets up fingerprint login: keys are created first,
                    // then the username and token are stored, fingerprint is enabled and the
                    // device reloaded. Any other status shows the failure message.
                    if (result.getStatus() == AddDeviceResponse.AuthStatus.ADD_DEVICE_SUCCEEDED) {
                        KeystoreCrypto.createAsymmetricKey("MyChart_TokenKey", false, AccountSettingsActivity.this);
                        // The symmetric key alias is derived from the current server's
                        // organization id.
                        KeystoreCrypto.createSymmetricKey(KeystoreCrypto.getNewKeyAlias(Session.getServer().getOrgId()), true);
                        DeviceManager.setUsername(currentUsername);
                        DeviceManager.setToken(result.getAuthToken());
                        DeviceManager.enableFingerprint(AccountSettingsActivity.this);
                        loadingFragment.initCurrentDevice();
                        displayFragment.updateDeviceState();
                    }
                    else {
                        showMessage(getString(R.string.wp_addfingerprint_failed));
                    }
                }
                showDevicesFrame();
            }

            @Override
            public void onDeviceAddFailed(ServiceResult serviceResult)
            {
                // The devices frame is restored before handleResult so the screen does not stay on
                // the loading view.
                showDevicesFrame();
                handleResult(serviceResult, true);
            }
        });
    }

    /**
     * Called when the two-factor flow ends with result code 10001: the account was disabled or the
     * user has to log out, so the session is ended.
     */
    private void onTwoFactorLogoutRequired()
    {
        startActivity(LogoutActivity.createIntent(this, false, false));
        finish();
    }

    private void showDevicesFrame()
    {
        // These two methods are the only places the two views change visibility.
        loadingContainer.setVisibility(View.GONE);
        devicesFrame.setVisibility(View.VISIBLE);
    }

    private void showLoadingContainer()
    {
        devicesFrame.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Creates an intent for launching an account settings activity.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, AccountSettingsActivity.class);
    }

    /**
     * Creates an intent containing a password.
     */
    public static Intent createPasswordIntent(String password)
    {
        Intent result = new Intent();
        // The key matches the one onActivityResult reads, so an intent built here and returned as
        // a result hands its password to the next step.
        result.putExtra(".device.AccountSettingsActivity#PASSWORD", password);
        return result;
    }

    public static Intent createPasscodeImmediateIntent(Context context)
    {
        Intent result = new Intent(context, AccountSettingsActivity.class);
        // onCreate reads this extra on a fresh start, and displayData then runs onPasscodeToggled
        // once data has loaded.
        result.putExtra(".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY", true);
        return result;
    }

    /**
     * No instance state is saved; after recreation the loading fragment found by tag supplies the
     * data, and passcodeImmediately is not restored.
     */
    @Override
    protected void saveState(Bundle outState)
    {}

    @Override
    protected void restoreState(Bundle savedState)
    {}

    @Override
    protected Object getRetainedData()
    {
        // No retained object is handed over; the reused loading fragment carries the loaded data
        // instead.
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return true;
    }

    protected boolean isHomeEnabled()
    {
        return false;
    }

    @Override
    public Device getThisDevice()
    {
        // These getters forward to the loading fragment and fall back to null, or an empty list
        // for devices, when it is missing.
        return loadingFragment != null ? loadingFragment.getDevice() : null;
    }

    @Override
    public List<Device> getDevices()
    {
        return loadingFragment != null ? loadingFragment.getDevices() : new ArrayList<Device>();
    }

    @Override
    public GetPatientPreferencesResponse getPreferences()
    {
        return loadingFragment != null ? loadingFragment.getPreferences() : null;
    }

    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation()
    {
        return loadingFragment != null ? loadingFragment.getTwoFactorInformation() : null;
    }

    @Override
    public void onPushToggled()
    {
        // The busy flag is claimed before checking whether the system allows notifications, and
        // released at once when it does not, since no server call is made then.
        if (!deviceRequestInProgress.getAndSet(true)) {
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                togglePushNotifications();
            }
            else {
                deviceRequestInProgress.set(false);
                showPushNotificationDialog(this);
            }
        }
        else {
            ViewUtil.showTalkToServerToast(this);
        }
    }

    private void togglePushNotifications()
    {
        // The push status is flipped before any server work; each failure path in this method and
        // its callbacks flips it back through togglePushStatus.
        togglePushStatus();
        String senderId = DeviceManager.getDevice().getSenderId();
        String pushNotificationToken = DeviceManager.getDevice().getPnToken();

        // A sender id and a push token mean the device already has a registration, so only the
        // setting is saved; otherwise registration is requested first.
        if (!TextHelper.isNullOrEmpty(senderId) && !TextHelper.isNullOrEmpty(pushNotificationToken)) {
            saveDeviceSettings();
            // Read from DeviceManager's device after the flip; ON records the current organization
            // id.
            final Device.PnStatus pushStatus = DeviceManager.getDevice().getPnStatus();
            if (pushStatus == Device.PnStatus.ON) {
                OrganizationIdHistory.saveCurrentOrganizationId();
            }
        }
        else if (!registrationInProgress.getAndSet(true)) {
            // Try to register
            AccountSettingsHelper.registerForPush(this, true, new AccountSettingsHelper.PlayServicesCallback() {
                @Override
                public void onPlayServicesNotFound()
                {
                    //toggle the push status back and remove flag
                    togglePushStatus();
                    // Without Play Services no registration broadcast will come, so this callback
                    // undoes the flip and releases both flags itself.
                    registrationInProgress.set(false);
                    deviceRequestInProgress.set(false);
                }
            });
            // registerForPush returns before registration completes; the outcome arrives through
            // registrationReceiver, which clears registrationInProgress and the busy flag. The
            // organization id is recorded here just as on the save path.
            final Device.PnStatus pushStatus = DeviceManager.getDevice().getPnStatus();
            if (pushStatus == Device.PnStatus.ON) {
                OrganizationIdHistory.saveCurrentOrganizationId();
            }
        }
        else {
            //toggle the push status back and remove flag
            togglePushStatus();
            // Reached when registrationInProgress was already set: the flip is undone and both
            // flags are cleared.
            registrationInProgress.set(false);
            deviceRequestInProgress.set(false);
        }
    }

    public void showPushNotificationDialog(Context context)
    {
        DialogHelper.showYesNoDialog(context,
                "",
                getString(R.string.wp_pn_not_allowed_message, getString(R.string.app_name)),
                getString(R.string.wp_pn_go_to_settings_button),
                getString(R.string.wp_pn_nevermind_button),
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which)
                    {
                        // Opens the system details page for this app, named by the package URI,
                        // where notifications can be allowed; the dialog itself changes nothing.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which)
                    {
                    }
                });
    }


    @Override
    public void onNotificationsClicked()
    {
        GetPatientPreferencesResponse prefs = getPreferences();
        // Nothing opens until preferences have loaded; the email and phone from them are passed to
        // the screen, and request 100 reloads data on RESULT_OK.
        if (prefs != null) {
            Intent intent = NotificationPreferencesActivity.createIntent(this, prefs.getEmail(), prefs.getPhone());
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onPasswordChangeClicked()
    {
        Intent intent = PasswordChangeActivity.createIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        startActivity(intent);
    }

    @Override
    public void onPersonalizeClicked()
    {
        // The deep link is built from the epichttp scheme and the personalize mode and handed to
        // DeepLinkManager.
        final String url = "epichttp://" + DeepLinkManager.DeepLinkMode.MOBILE_PERSONALIZE.getMode();
        DeepLinkManager.launchUrl(this, url, null);
    }

    @Override
    public void onGeofenceToggled(boolean enabled)
    {
        if (enabled) {
            // we need to check for fine location permission, which is needed for geofencing
            PermissionHelper.requestPermissions(this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PermissionHelper.ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN,
                                                R.string.wp_geofence_permission_error_title,
                                                R.string.wp_geofence_permission_error_message,
                                                locationPermissionCallback);
            // RESULT_OK is set as soon as the request is made, before the permission answer; the
            // callback then either enables geofencing or redisplays the saved setting.
            setResult(RESULT_OK);
        }
        else {
            // Disabling needs no permission: the setting is saved, the display switch flipped and
            // the change broadcast at once, with RESULT_CANCELED as the screen's result.
            GeofenceManager.setGeofenceEnabled(false, this);
            displayFragment.toggleGeofence();
            // Turning off geofence, broadcast right away
            broadcastGeofenceUpdate(false);
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onTwoFactorClicked()
    {
        IAuthenticationComponentAPI authAPI =
                ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // If the authentication component is not available the tap does nothing. Request 101
        // reloads data on RESULT_OK, and result 10001 logs out.
        if (authAPI != null) {
            startActivityForResult(ComponentActivity.makeIntent(this,
                                                                  authAPI.getTwoFactorFragment(
                                                                          ContextProvider.getInstance()
                                                                                  .getUserContext(Session.getServer(),
                                                                                                  Session.getUser()),
                                                                          getTwoFactorInformation()),
                                                                  false,
                                                                  false),
                                   101);
        }
    }

    @Override
    public void onTwoFactorDescriptionClicked()
    {
        IAuthenticationComponentAPI authAPI =
                ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authAPI != null) {
            startActivity(ComponentActivity.makeIntent(this,
                                                         authAPI.getSetupFragment(
                                                                 ContextProvider.getInstance()
                                                                         .getUserContext(Session.getServer(),
                                                                                         Session.getUser())),
                                                         false,
                                                         false));
        }
    }

    public void onGeofenceEnabled()
    {
        // The opt-in is written only when not already set; enabling runs on every call.
        if (!GeofenceManager.isGeofenceOptedIn()) {
            GeofenceManager.setGeofenceOptedIn(true);
        }
        GeofenceManager.setGeofenceEnabled(true, AccountSettingsActivity.this);
        // displayFragment can be null here if no display has been built yet, so the switch update
        // is skipped.
        if (displayFragment != null) {
            displayFragment.toggleGeofence();
        }

        // start arrival monitoring after geofence is enabled
        GeofenceManager.startArrivalMonitoring(AccountSettingsActivity.this, new GeofenceManager.FenceUpdateCallback() {
            // The enabled broadcast is sent from the monitoring callback after the fence update
            // finishes, unlike the disabled broadcast, which is sent at once.
            @Override
            public void didFinishUpdate(AppointmentGeofence geofence)
            {
                // Broadcast that geofence is now enabled
                broadcastGeofenceUpdate(true);
            }
        });
    }

    /**
     * Sends a broadcast to indicate that the geolocation permissions were updated.
     *
     * @param enabled
     *         whether geofenceEnabled or not
     */
    private void broadcastGeofenceUpdate(boolean enabled)
    {
        // The enabled parameter is not put in the intent; receivers get only the action.
        Intent intent = new Intent("GEOLOCATION_PERMISSIONS_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCommunityClicked()
    {
        Intent intent = WebCommunityManageMyAccountsActivity.createIntent(this);
        startActivity(intent);
    }

    @Override
    public void onFamilyAccessClicked()
    {
        Intent intent = null;
        // The intent stays null, and nothing starts, when family access is turned off.
        if (SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled()) {
            intent = WebFamilyAccessActivity.newIntent(this);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void setDefaultPersonId(String personId)
    {
        IMyChartRefComponentAPI componentAPI =
                ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // A missing component, user context or user makes this a silent no-op; otherwise the
        // default is stored under the signed-in user's own person id.
        if (componentAPI == null) {
            return;
        }
        UserContext context = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (context == null) {
            return;
        }

        if (context.getUser() != null) {
            componentAPI.storeValue(context.getUser().getPersonId(), personId);
        }
    }

    @Override
    public IPEPerson getDefaultPerson()
    {
        IMyChartRefComponentAPI componentAPI =
                ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (componentAPI == null) {
            return null;
        }
        UserContext context = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (context == null) {
            return null;
        }

        if (context.getUser() != null) {
            // The stored id is matched against the selectable persons with equals; a missing id, a
            // missing list or no match returns null.
            String defaultPersonId = componentAPI.getDefaultPersonId(context.getUser().getPersonId());
            // Iterate until we find a match.
            if (context.getSelectablePersons() != null) {
                for (IPEPerson p : context.getSelectablePersons()) {
                    if (p.getPersonId().equals(defaultPersonId)) {
                        return p;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Determines if the current device, as found in a list of devices, is enabled for push notifications.
     *
     * @param devices
     *            A list of devices to check the PN status of
     * @return true if this device is currently enabled for push notifications.
     */
    public static boolean isCurrentDeviceEnabled(List<Device> devices)
    {
        boolean isEnabled = false;
        Device thisDevice = DeviceManager.getDevice();
        // Uses the first entry equal to DeviceManager's device; an empty list or no match gives
        // false.
        for (Device d : devices) {
            if (d.equals(thisDevice)) {
                isEnabled = d.getPnStatus() == Device.PnStatus.ON;
                break;
            }
        }
        return isEnabled;
    }
}
