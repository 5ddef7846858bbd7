/*
 * Loads three sets of account data when the fragment is created: the account's device list, the
 * patient preferences when they are enabled, and two-factor information when the authentication
 * component requires it. Each result is kept in a field next to a loaded flag, and
 * setRetainInstance keeps both across activity recreation. Every async callback stores its result,
 * sets its flag and, if an activity is attached, reports the outcome through Listener.
 * isDataLoaded combines the three flags. The later methods edit the cached device state after the
 * user toggles push or removes devices.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for managing general account settings.
 */
public class AccountSettingsLoadingFragment extends MyChartFragment {

    public static AccountSettingsLoadingFragment newInstance() {
        return new AccountSettingsLoadingFragment();
    }

    /**
     * Interface that activities must implement to receive notifications regarding changes in fragment state.
     */
    public interface Listener {
        /**
         * Receives null when the two-factor request fails.
         */
        void onTwoFactorInformationLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation);
        /**
         * currentDevice is null when no server device matched this phone; devices holds every
         * other device on the account.
         */
        void onDevicesLoaded(Device currentDevice, List<Device> devices);
        /**
         * Receives null both for a failed request and for a missing response.
         */
        void onPreferencesLoaded(GetPatientPreferencesResponse preferences);
        /**
         * This fragment's own load always passes true for errorOccurred.
         */
        void onDeviceNotLoaded(ServiceResult serviceResult, boolean errorOccurred);
    }

    /**
     * Null between onDetach and the next onAttach; every callback checks it, so results that
     * arrive while detached are only stored in the fields below.
     */
    private Listener listener;
    private boolean devicesLoaded;
    private Device device;
    /**
     * Holds every account device except the one equal to DeviceManager's device, which goes to the
     * device field instead.
     */
    private List<Device> devices = new ArrayList<>();
    private boolean twoFactorLoaded;
    private IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation;
    private boolean preferencesLoaded;
    private GetPatientPreferencesResponse preferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement Listener fails at once, not later when a
        // callback fires.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else { //make sure the attaching context implements listener
            throw new ClassCastException(context.toString() + " must implement " + Listener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and loadData run once for this fragment, not on
        // each rotation, and callbacks still in flight write into this same object.
        setRetainInstance(true);
        loadData();
    }

    private void loadData() {
        loadDevices();
        // isPreferencesLoaded applies the same check, so a disabled preferences load is never
        // waited for.
        if (AccountSettingsHelper.isPreferencesEnabled()) {
            loadPreferences();
        }

        //Load Two Factor Information
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        // The two-factor load is skipped when no user context exists or two-factor is not
        // required.
        if (userContext != null && authenticationComponentAPI.isTwoFactorRequired(userContext)) {
            loadTwoFactorInformation(authenticationComponentAPI, userContext);
        }
    }

    /**
     * Helper method to setup the device callback to fetch the devices associated with the account
     */
    private void loadDevices() {
        AccountSettingsHelper.fetchDeviceList(new AccountSettingsHelper.DeviceListCallback() {
            @Override
            public void onDeviceNotLoaded(ServiceResult serviceResult) {
                // A failed device load still counts as loaded, so isDataLoaded can become true and
                // reset can run again.
                devicesLoaded = true;
                if (listener != null) {
                    listener.onDeviceNotLoaded(serviceResult, true);
                }
            }

            @Override
            public void onDeviceLoaded(DataContainer<Device> deviceContainer) {
                for (Device accountDevice : deviceContainer.getObjects()) {
                    // The server copy of this phone is copied into DeviceManager's shared device,
                    // and its push status is saved. Example: the server returns three devices and
                    // one equals this phone, so device is set and devices gains two entries.
                    if (accountDevice.equals(DeviceManager.getDevice())) {
                        DeviceManager.getDevice().copyFrom(accountDevice);
                        device = DeviceManager.getDevice();
                        Device.savePnStatus(device.getPnStatus());
                    } else {
                        devices.add(accountDevice);
                    }
                }
                devicesLoaded = true;
                if (listener != null) {
                    listener.onDevicesLoaded(device, devices);
                }
            }
        });
    }

    /**
     * Helper method to setup the preferences callback to fetch the preferences for the account
     */
    private void loadPreferences() {
        AccountSettingsHelper.fetchPreferences(new AccountSettingsHelper.PreferencesCallback() {
            @Override
            public void onPreferencesLoaded(GetPatientPreferencesResponse preferences) {
                // May be null, as the PreferencesCallback contract allows.
                AccountSettingsLoadingFragment.this.preferences = preferences;
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesLoaded(preferences);
                }
            }

            @Override
            public void onPreferencesNotLoaded(ServiceResult serviceResult) {
                // The stored preferences stay null, and the listener sees the same null it would
                // get for an empty response.
                preferencesLoaded = true;
                if (listener != null) {
                    listener.onPreferencesLoaded(null);
                }
            }
        });
    }

    private void loadTwoFactorInformation(IAuthenticationComponentAPI authenticationComponentAPI, UserContext userContext) {
        authenticationComponentAPI.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
            @Override
            public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
                handleTwoFactorInformation(twoFactorInformation);
            }

            // Stores the information before notifying, so getTwoFactorInformation is already
            // current inside the listener call.
            public void handleTwoFactorInformation(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
                AccountSettingsLoadingFragment.this.twoFactorInformation = twoFactorInformation;
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorInformationLoaded(AccountSettingsLoadingFragment.this.twoFactorInformation);
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                // Failure still marks two-factor as loaded and reports null to the listener.
                twoFactorLoaded = true;
                if (listener != null) {
                    listener.onTwoFactorInformationLoaded(null);
                }
            }
        });
    }

    public void reset() {
        // Does nothing while any load is pending, so a reload never overlaps an unfinished one
        // whose device callback would also append to devices.
        if (!isDataLoaded()) {
            return;
        }
        device = null;
        // A new list instead of clear(): a list obtained earlier from getDevices keeps its old
        // contents.
        devices = new ArrayList<>();
        devicesLoaded = false;
        preferences = null;
        preferencesLoaded = false;
        twoFactorInformation = null;
        twoFactorLoaded = false;
        loadData();

    }

    /**
     * Gets the current {@code device} in use
     *
     * @return The {@code device} in use
     */
    public Device getDevice() {
        return device;
    }


    /**
     * Returns the live list, not a copy; removeDevice and unregisterDevice change it in place.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public GetPatientPreferencesResponse getPreferences() {
        return preferences;
    }


    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation() {
        return twoFactorInformation;
    }

    /**
     * Indicates whether all setup data has been loaded
     *
     * @return {@code true} if all setup tasks are complete. {@code false} otherwise.
     */
    public boolean isDataLoaded() {
        return (isDevicesLoaded() && isPreferencesLoaded() && isTwoFactorLoaded());
    }

    /**
     * Indicates whether device is loaded.
     *
     * @return True if devices are loaded.  False otherwise.
     */
    public boolean isDevicesLoaded() {
        return devicesLoaded;
    }

    public boolean isPreferencesLoaded() {
        // Preferences count as loaded whenever the feature is off, because loadData never requests
        // them in that case.
        if (!AccountSettingsHelper.isPreferencesEnabled()) {
            return true;
        }
        return preferencesLoaded;
    }

    public boolean isTwoFactorLoaded() {
        // Looks up the component and user context on every call, so the answer follows the current
        // session.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (!authenticationComponentAPI.isTwoFactorRequired(userContext)) {
            return true;
        }
        return twoFactorLoaded;
    }

    /**
     * Toggles the push notification status of the current {@code device} and saves it.
     */
    public void togglePushStatus() {
        // A null device means the server list held no match for this phone; toggling then adopts
        // DeviceManager's device and turns push on. Any other device switches between ON and OFF.
        if (device == null) {
            device = DeviceManager.getDevice();
            device.setPnStatus(Device.PnStatus.ON);
        } else if (device.getPnStatus() == Device.PnStatus.ON) {
            device.setPnStatus(Device.PnStatus.OFF);
        } else {
            device.setPnStatus(Device.PnStatus.ON);
        }
        // The new status is saved in every branch, so it is kept alongside the in-memory device.
        Device.savePnStatus(device.getPnStatus());
    }

    /**
     * Remove the specified device from the {@link ArrayList} of devices this class maintains.
     *
     * @param deviceToRemove The {@link Device} to remove.
     */
    public void removeDevice(Device deviceToRemove) {
        // Removing this phone's own entry also turns push off and clears DeviceManager's stored
        // credentials and session; the devices list is left alone in that branch.
        if (deviceToRemove.equals(DeviceManager.getDevice())) {
            device = null;
            deviceToRemove.setPnStatus(Device.PnStatus.OFF);
            Device.savePnStatus(Device.PnStatus.OFF);
            DeviceManager.clearUserCredentials(getContext());
            DeviceManager.clearUserSession(getContext());
        } else {
            // Walks backwards so a removal does not shift the next unchecked element; every equal
            // entry is removed, including duplicates.
            for (int i = devices.size() - 1; i >= 0; --i) {
                if (deviceToRemove.equals(devices.get(i))) {
                    devices.remove(i);
                }
            }
        }
    }

    /**
     * Handles what to do when the current device is unregistered. Clears the stored user credentials,
     * the {@code devices} list and the current {@code device}, and turns push notifications off.
     */
    public void unregisterDevice() {
        // Unlike removeDevice, this drops all other devices as well as the current one.
        devices.clear();
        device = null;
        Device.savePnStatus(Device.PnStatus.OFF);
        DeviceManager.clearUserCredentials(getContext());
        DeviceManager.clearUserSession(getContext());
    }

    /**
     * Sets the current {@code device}.
     */
    public void initCurrentDevice() {
        // Only fills an empty field, so a device already matched from the server list is kept.
        if (device == null) {
            device = DeviceManager.getDevice();
        }
    }
}
