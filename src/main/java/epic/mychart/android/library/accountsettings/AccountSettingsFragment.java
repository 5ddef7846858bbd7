/*
 * Builds the account settings screen as a vertical list of optional rows, each shown or hidden by
 * feature checks, followed by a "This Device" section and the user's other devices. The hosting
 * activity must implement AccountSettingsHost: the fragment reads devices, preferences, two-factor
 * data and the default person from it, and passes every row click back to it. Row views are kept
 * in fields so the host can later call removeDevice, refreshAll, updateDeviceState or
 * toggleGeofence to change the list in place without rebuilding it. Device rows are tagged with
 * their device ID, so a removed device's row can be found and dropped.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.RetainedDialogFragment;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsFragment extends MyChartFragment implements View.OnClickListener
{
    /**
     * Set in onAttach and cleared in onDetach; methods that use it return early while it is null,
     * so clicks after detach do nothing.
     */
    private AccountSettingsHost host;

    /**
     * Rows for the host's other devices only, kept so clearDeviceRows can remove them; the current
     * device's row is held separately in thisDeviceView.
     */
    private final List<View> deviceRows = new ArrayList<>();
    /**
     * Row and header for the current device; both are null while no "This Device" section is
     * shown, and updateDeviceState uses that null check to decide whether to add or remove the
     * section.
     */
    private View thisDeviceView;
    private TextView thisDeviceLabel;
    /**
     * Header above the other-device rows; null when there are no other devices, and its text
     * switches between "my devices" and "my other devices" depending on whether the "This Device"
     * section exists.
     */
    private TextView myDevicesHeader;
    private CompoundButton passcodeToggle;
    private TextView passcodeChangeText;
    private CompoundButton fingerprintToggle;

    /**
     * Parent of all setting and device rows; it is looked up only when the full list is built, not
     * in the empty-text case.
     */
    private ViewGroup container;
    private ViewGroup rootLayout;
    private CompoundButton geofenceSwitch;
    private CompoundButton pushCheckbox;
    /**
     * These three row references serve as anchors: addThisDeviceRow inserts the "This Device"
     * section after whichever of them exists.
     */
    private View communityRow;
    private View familyAccessRow;
    private View pushRow;
    private View notificationsRow;
    private View defaultPersonRow;
    private View deleteButton;
    private CompoundButton twoFactorSwitch;

    public static AccountSettingsFragment newInstance()
    {
        return new AccountSettingsFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        //This will throw a ClassCastException if the passed in context doesn't implement it
        if (context instanceof AccountSettingsHost) {
            host = (AccountSettingsHost) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + AccountSettingsHost.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        // Before onAttach, or after onDetach, there is no host to read data from, so no view is
        // created.
        if (host == null) {
            return null;
        }

        rootLayout = (ViewGroup) inflater.inflate(R.layout.wp_act_device, group, false);

        // The total counts the current device plus the others; for example, a current device with
        // two others gives 3, and addSections then adds the remove-all button because the total is
        // more than 1.
        Device thisDevice = host.getThisDevice();
        List<Device> otherDevices = host.getDevices();
        int numDevices = otherDevices.size();
        if (thisDevice != null) {
            ++numDevices;
        }

        // A missing response is replaced by an empty one, so addNotificationRow can read the email
        // and phone without a null check and shows "---" for both.
        GetPatientPreferencesResponse preferences = host.getPreferences();
        if (preferences == null) {
            preferences = new GetPatientPreferencesResponse();
        }

        IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo = host.getTwoFactorInformation();

        // When there are no push notifications, no devices and no secondary login, only the
        // empty-devices text is shown and no setting rows are built.
        if (!AccountSettingsHelper.isPushNotificationsEnabled() && numDevices == 0 && Session.isSecondaryLoginDisabled()) {
            addEmptyDeviceText(inflater);
        }
        else {
            container = rootLayout.findViewById(R.id.wp_device_container);
            addSections(inflater, thisDevice, otherDevices, numDevices, preferences, twoFactorInfo);
        }
        return rootLayout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-reads push state on each resume, because isPushEnabled also depends on the system
        // notification setting, which can change while the screen is in the background.
        if (host != null && pushCheckbox != null) {
            boolean isPushEnabled = isPushEnabled(host.getThisDevice());
            pushCheckbox.setChecked(isPushEnabled);
        }
    }

    /**
     * The order of the calls here sets the order of the rows on screen. The push, community and
     * family access rows must be added before addThisDeviceRow, because it uses them to choose
     * where the "This Device" section goes.
     */
    private void addSections(LayoutInflater inflater, Device thisDevice, List<Device> otherDevices, int numDevices, GetPatientPreferencesResponse preferences, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo)
    {
        if (PersonalizeHelper.isPersonalizeAvailable()) {
            addPersonalizeRow(inflater);
        }
        if (AccountSettingsHelper.isPreferencesEnabled()) {
            addNotificationRow(inflater, preferences);
        }
        if (AccountSettingsHelper.isPasswordChangeEnabled()) {
            addPasswordChangeRow(inflater);
        }
        if (canChooseDefaultPerson()) {
            addDefaultPersonRow(inflater);
        }
        if (AccountSettingsHelper.isSecondaryLoginAvailable()) {
            addPasscodeRow(inflater, thisDevice);
        }
        if (AccountSettingsHelper.isSecondaryLoginAvailable() && ActivityUtil.supportsFingerprint(getActivity())) {
            addFingerprintRow(inflater, thisDevice);
        }
        // Two-factor is offered only when the authentication component says it is required for
        // this user; addTwoFactorRow then also needs the host's info to be enabled.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (authenticationComponentAPI.isTwoFactorRequired(userContext)) {
            addTwoFactorRow(inflater, twoFactorInfo);
        }
        if (GeofenceManager.isGeolocationAvailable()) {
            addGeofenceRow(inflater);
        }
        if (AccountSettingsHelper.isPushNotificationsEnabled()) {
            addPushRow(inflater, thisDevice);
        }
        // On organizations with the home page feature, the community and family access rows are
        // left out of this screen.
        boolean homePageEnabled = userContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);
        if (CommunityUtil.canManageExternalAccounts() && !homePageEnabled) {
            addCommunityRow(inflater);
        }
        if (SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled() && !homePageEnabled) {
            addFamilyAccessRow(inflater);
        }
        // "This Device" is placed before the other devices are listed, so on the first build
        // myDevicesHeader is still null and the header text is chosen from whether the
        // current-device row was added.
        boolean hasOtherDevices = addThisDeviceRow(inflater, thisDevice);
        addDeviceRows(inflater, otherDevices, hasOtherDevices);
        // The remove-all button appears only with two or more devices in total, counting the
        // current one.
        if (numDevices > 1) {
            addDeleteButton(inflater);
        }
    }

    /**
     * A single header is inflated just before the first device, so an empty or null list adds
     * neither a header nor any rows.
     */
    private void addDeviceRows(LayoutInflater inflater, List<Device> otherDevices, boolean hasOtherDevices)
    {
        if (otherDevices != null) {
            boolean showHeader = true;
            for (Device device : otherDevices) {
                if (showHeader) {
                    myDevicesHeader = ViewUtil.inflateListHeader(inflater, container,
                            hasOtherDevices ? R.string.wp_device_myotherdevices
                                            : R.string.wp_device_mydevices);
                    showHeader = false;
                }
                // Position -1 appends each row at the end of the container.
                deviceRows.add(createDeviceRow(inflater, container, device, -1));
            }
        }
    }

    /**
     * Inflates and adds "This Device" row to its parent ViewGroup
     * @param inflater LayoutInflater object
     * @param thisDevice Device object
     * @return true if the row is added
     */
    private boolean addThisDeviceRow(LayoutInflater inflater, Device thisDevice)
    {
        // Insert position priority: after the family access row, else after the community row,
        // else after the push row, else just before the other-devices header, else -1 to append.
        // When updateDeviceState re-adds this section later, the header branch keeps it above the
        // other devices.
        boolean isRowAdded = true;
        if (thisDevice != null) {
            int insertPosition;
            if (familyAccessRow != null) {
                insertPosition = container.indexOfChild(familyAccessRow) + 1;
            }
            else if (communityRow != null) {
                insertPosition = container.indexOfChild(communityRow) + 1;
            }
            else if (pushRow != null) {
                insertPosition = container.indexOfChild(pushRow) + 1;
            }
            else if (myDevicesHeader != null){
                insertPosition = container.indexOfChild(myDevicesHeader);
            }
            else {
                insertPosition = -1;
            }
            thisDeviceLabel = ViewUtil.inflateListHeaderAt(inflater, container, R.string.wp_device_thisdevice, insertPosition);
            if (insertPosition < 0) {
                thisDeviceView = createDeviceRow(inflater, container, thisDevice, -1);
            }
            else {
                // The device row goes one slot after insertPosition, which places it directly
                // below the "This Device" header inserted at that index.
                thisDeviceView = createDeviceRow(inflater, container, thisDevice, insertPosition + 1);
            }
        }
        else {
            isRowAdded = false;
        }
        return isRowAdded;
    }

    private void addPasswordChangeRow(LayoutInflater inflater)
    {
        // Only the inner row view gets the click listener; onClick matches it by the
        // wp_password_change_row ID.
        View passwordChangeContainer = inflater.inflate(R.layout.wp_act_password_change_row, container, false);
        passwordChangeContainer.findViewById(R.id.wp_password_change_row).setOnClickListener(this);

        TextView rowLabel = passwordChangeContainer.findViewById(R.id.wp_change_password_textview);
        // The label text comes from branding strings and uses the server's tint color, and the
        // icon is tinted black; the personalize and default person rows below follow the same
        // pattern.
        rowLabel.setText(BrandingStrings.getString(getContext(), BrandingStrings.BrandingStringType.PasswordResetTitle));
        rowLabel.setTextColor(Session.getServerColors().getTintColor());

        ImageView changePasswordIcon = passwordChangeContainer.findViewById(R.id.wp_change_password_icon);
        changePasswordIcon.setColorFilter(UiCompat.getColorFromContext(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);

        container.addView(passwordChangeContainer);
    }

    private void addPersonalizeRow(LayoutInflater inflater)
    {
        View personalizeRow = inflater.inflate(R.layout.wp_act_personalize_row, container, false);
        personalizeRow.findViewById(R.id.wp_personalize_row).setOnClickListener(this);

        TextView rowLabel = personalizeRow.findViewById(R.id.wp_personalize_textview);
        rowLabel.setText(getString(R.string.wp_account_settings_personalize_row));
        rowLabel.setTextColor(Session.getServerColors().getTintColor());

        ImageView personalizeIcon = personalizeRow.findViewById(R.id.wp_personalize_icon);
        personalizeIcon.setColorFilter(UiCompat.getColorFromContext(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);

        container.addView(personalizeRow);
    }

    private void addDefaultPersonRow(LayoutInflater inflater) {
        // Kept in a field because updateDefaultPersonRow rewrites its title and subtitle after the
        // user picks a person.
        defaultPersonRow = inflater.inflate(R.layout.wp_act_default_person_row, container, false);
        defaultPersonRow.findViewById(R.id.wp_default_person_setting_container).setOnClickListener(this);

        TextView rowTitle = defaultPersonRow.findViewById(R.id.wp_default_person_rowlabel);
        rowTitle.setTextColor(Session.getServerColors().getTintColor());

        ImageView changeDefaultPersonIcon = defaultPersonRow.findViewById(R.id.wp_default_person_icon);
        changeDefaultPersonIcon.setColorFilter(UiCompat.getColorFromContext(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);

        container.addView(defaultPersonRow);
        // Runs only after the row is in the container, because updateDefaultPersonRow does nothing
        // while defaultPersonRow is null.
        updateDefaultPersonRow();
    }

    private void addTwoFactorRow(LayoutInflater inflater, IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInfo)
    {
        // The row is skipped when the host has no two-factor info or the info is disabled, even if
        // addSections found two-factor required.
        if (twoFactorInfo == null || !twoFactorInfo.isEnabled()) {
            return;
        }
        View twoFactorRow = inflater.inflate(R.layout.wp_act_two_factor_opt_in_row, container, false);
        twoFactorRow.findViewById(R.id.wp_two_factor_opt_in_setting_container).setOnClickListener(this);

        twoFactorSwitch = twoFactorRow.findViewById(R.id.wp_two_factor_opt_in_setting_switch);
        // The switch shows whether two-factor is currently required; tapping the row only notifies
        // the host and does not flip the switch here.
        twoFactorSwitch.setChecked(twoFactorInfo.isRequired());

        TextView rowSubtitle = twoFactorRow.findViewById(R.id.wp_two_factor_opt_in_setting_description);
        SpannableStringBuilder descriptionText = new SpannableStringBuilder();
        // The description is plain text followed by a space and then the link phrase, colored with
        // the server tint so it looks tappable; a tap on the description is sent to the host
        // separately from a tap on the row.
        descriptionText.append(getString(R.string.wp_two_factor_opt_in_setting_description));
        descriptionText.append(" ");
        SpannableString linkText = new SpannableString(getString(R.string.wp_two_factor_onboarding_button));
        linkText.setSpan(new ForegroundColorSpan(Session.getServerColors().getTintColor()), 0, linkText.length(), 0);
        descriptionText.append(linkText);
        rowSubtitle.setText(descriptionText);
        rowSubtitle.setOnClickListener(this);

        container.addView(twoFactorRow);
    }

    private void addGeofenceRow(LayoutInflater inflater)
    {
        View geofence =  inflater.inflate(R.layout.wp_geo_preferences, container, false);
        View geofenceContainer = geofence.findViewById(R.id.wp_geofence_setting_container);

        // The switch and icon start from GeofenceManager's stored state, not from the host.
        boolean isGeofenceEnabled = GeofenceManager.isGeofenceEnabled();
        geofenceSwitch = geofenceContainer.findViewById(R.id.wp_geofence_setting_switch);
        geofenceSwitch.setChecked(isGeofenceEnabled);

        updateGeofenceIcon(geofence, isGeofenceEnabled);

        geofenceContainer.setOnClickListener(this);
        container.addView(geofence);
    }

    /**
     * The active drawable is animated and is started as soon as it is set; the inactive one is a
     * static image.
     */
    private void updateGeofenceIcon(View geofence, boolean isGeofenceEnabled)
    {
        ImageView geofenceIconView = geofence.findViewById(R.id.wp_geofence_setting_switch_icon);
        if (isGeofenceEnabled) {
            geofenceIconView.setImageResource(R.drawable.wp_icon_geo_monitored_active_animated);
            ((Animatable) geofenceIconView.getDrawable()).start();
        } else {
            geofenceIconView.setImageResource(R.drawable.wp_icon_geo_monitored_inactive);
        }
    }

    private void addNotificationRow(LayoutInflater inflater, GetPatientPreferencesResponse preferences)
    {
        notificationsRow = inflater.inflate(R.layout.wp_act_notification_preferences, container, false);
        notificationsRow.findViewById(R.id.wp_update_container).setOnClickListener(this);

        TextView notificationPreview = notificationsRow.findViewById(R.id.wp_update_email_and_phone_preview);

        String email = preferences.getEmail();
        String phone = preferences.getPhone();
        if (TextHelper.isNullOrEmpty(email)) {
            // Missing email or phone is shown as "---" in the formatted preview rather than left
            // blank.
            email = "---";
        }
        if (TextHelper.isNullOrEmpty(phone)) {
            phone = "---";
        }

        TextView rowTitle = notificationsRow.findViewById(R.id.wp_update_textview);
        rowTitle.setTextColor(Session.getServerColors().getTintColor());

        notificationPreview.setText(getString(R.string.wp_notification_contact_display, email, phone));
        // The bottom separator is shown only when no password change row will follow; addSections
        // adds that row right after this one.
        if (!AccountSettingsHelper.isPasswordChangeEnabled()) {
            View separator = notificationsRow.findViewById(R.id.wp_margin_bottom);
            separator.setVisibility(View.VISIBLE);
            separator.setBackgroundColor(Session.getServerSenaryColor());
        }

        container.addView(notificationsRow);
    }

    private void addPushRow(LayoutInflater inflater, Device thisDevice)
    {
        View push =  inflater.inflate(R.layout.wp_act_push_notifications, container, false);
        View pushContainer = push.findViewById(R.id.wp_push_checkcontainer);

        // Checked only when both the system allows notifications and the current device reports
        // push ON; a null device gives unchecked.
        pushCheckbox = push.findViewById(R.id.wp_push_check);
        boolean isPushEnabled = isPushEnabled(thisDevice);
        pushCheckbox.setChecked(isPushEnabled);

        pushContainer.setOnClickListener(this);
        container.addView(push);
        // Stored after it is added so addThisDeviceRow can use it as an insert anchor.
        pushRow = push;
    }

    private void addPasscodeRow(LayoutInflater inflater, Device thisDevice)
    {
        View passcodeRow =  inflater.inflate(R.layout.wp_act_passcode_row, container, false);
        View passcodeChangeContainer = passcodeRow.findViewById(R.id.wp_passcode_change_group);

        passcodeChangeText = passcodeRow.findViewById(R.id.wp_passcode_change);
        passcodeToggle = passcodeRow.findViewById(R.id.wp_passcode_toggle);

        passcodeChangeText.setTextColor(Session.getServerColors().getTintColor());
        // The change passcode label is shown only while the toggle is checked; setPasscodeChecked
        // keeps the two in step.
        setPasscodeChecked(isPasscodeEnabled());
        // Both the toggle and its change group report clicks; onClick tells them apart by view ID.
        passcodeToggle.setOnClickListener(this);
        passcodeChangeContainer.setOnClickListener(this);

        container.addView(passcodeRow);
    }

    private void addFingerprintRow(LayoutInflater inflater, Device thisDevice)
    {
        View fingerprintRow =  inflater.inflate(R.layout.wp_act_fingerprint_row, container, false);
        View fingerprintContainer = fingerprintRow.findViewById(R.id.wp_fingerprint_row);

        fingerprintToggle = fingerprintRow.findViewById(R.id.wp_fingerprint_toggle);

        // Initial state comes from DeviceManager's stored credentials for the current user.
        setFingerprintChecked(isFingerprintEnabled());
        fingerprintContainer.setOnClickListener(this);

        container.addView(fingerprintRow);
    }

    /**
     * Creates a row for one device.
     * @param inflater The layout inflater used to create the row
     * @param parent The view group that the new row will be a child of
     * @param device The device to represent in the new row
     * @param insertPosition The position of the new row
     * @return The new row
     */
    private View createDeviceRow(LayoutInflater inflater, ViewGroup parent, Device device, int insertPosition)
    {
        View view = inflater.inflate(R.layout.wp_act_device_row, parent, false);

        TextView deviceName = view.findViewById(R.id.wp_MyDeviceRowTitle);
        ImageButton removeDeviceButton = view.findViewById(R.id.wp_RemoveDeviceButton);

        // Devices with no name are shown with a generic "unknown device" string.
        String deviceNameValue = device.getName();
        if (TextHelper.isNullOrEmpty(deviceNameValue)) {
            deviceNameValue = getString(R.string.wp_device_unknowndevice);
        }
        deviceName.setText(deviceNameValue);
        // Storing the device on the remove button lets onClick pass it to the host, and tagging
        // the row with its device ID lets removeDevice find the row again with findViewWithTag.
        removeDeviceButton.setTag(R.id.wp_key_tag_device, device);
        removeDeviceButton.setOnClickListener(this);
        view.setTag(device.getDeviceId());
        // An insertPosition of -1 makes addView append the row at the end.
        parent.addView(view, insertPosition);

        return view;
    }

    /**
     * Adds the button to remove all devices and login sessions.
     */
    private void addDeleteButton(LayoutInflater inflater)
    {
        // The row's own click listener is set here; onClick then handles it under the
        // wp_device_removealllogins ID.
        deleteButton = inflater.inflate(R.layout.wp_act_delete_button, container, false);
        deleteButton.setOnClickListener(this);
        container.addView(deleteButton);
    }

    private void addCommunityRow(LayoutInflater inflater)
    {
        View communityRow = inflater.inflate(R.layout.wp_act_community_manage_my_accounts, container, false);

        TextView communitySubtitle = communityRow.findViewById(R.id.wp_community_manage_my_accounts_row_subtitle);
        communitySubtitle.setText(R.string.wp_community_link_my_accounts_account_settings_row_subtitle);

        communityRow.findViewById(R.id.wp_community_manage_my_accounts_container).setOnClickListener(this);
        container.addView(communityRow);
        // Assigned to the field only after it is added, since addThisDeviceRow uses it as an
        // anchor.
        this.communityRow = communityRow;
    }

    private void addFamilyAccessRow(LayoutInflater inflater)
    {
        View familyAccessRow = inflater.inflate(R.layout.wp_act_family_access_row, container, false);

        TextView familyAccessSubtitle = familyAccessRow.findViewById(R.id.wp_family_access_subtitle_row);
        // Uses the session brand name in the subtitle, or the app name when the session has none.
        String brandName = !TextHelper.isNullOrEmpty(Session.getBrandName()) ? Session.getBrandName() : getString(R.string.app_name);
        familyAccessSubtitle.setText(getString(R.string.wp_family_access_row_subtitle, brandName));

        familyAccessRow.findViewById(R.id.wp_family_access_container).setOnClickListener(this);
        container.addView(familyAccessRow);
        this.familyAccessRow = familyAccessRow;
    }

    /**
     * Returns true if notifications are enabled for the app and push is on for the given device.
     * Returns false if the device is null.
     * @param device The current device being reported by the patient.
     * @return True if notifications are enabled and the device has push turned on.
     */
    private boolean isPushEnabled(Device device)
    {
        // System-level notification permission for the app, read through
        // NotificationManagerCompat, is required in addition to the device's own push status.
        boolean notificationsEnabled = androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        boolean devicePushEnabled = false;
        if (device != null) {
            devicePushEnabled = device.getPnStatus() == Device.PnStatus.ON;
        }

        return notificationsEnabled && devicePushEnabled;
    }

    /**
     * Returns true if the patient is currently using passcode authentication. False otherwise
     * @return True if passcode is enabled for this user
     */
    private boolean isPasscodeEnabled()
    {
        // All three values come from DeviceManager's stored secure login data and are compared
        // against the session's current patient.
        String previousUsername = DeviceManager.getUsername();
        String secureState = DeviceManager.getToken();
        String savedPasscode = DeviceManager.getPasscode();

        // If the stored user and the current user don't match
        // Or the secure state is not entered
        // Then this user is not logged in with a passcode, so return false.
        return TextHelper.equalsIgnoreCaseNullSafe(Session.getPatientUsername(), previousUsername)
                && !TextHelper.isNullOrEmpty(secureState)
                && !TextHelper.isNullOrEmpty(savedPasscode);
    }

    private boolean isFingerprintEnabled()
    {
        // Same checks as isPasscodeEnabled, with the stored fingerprint flag in place of a saved
        // passcode; the username match ignores case.
        String previousUsername = DeviceManager.getUsername();
        String secureState = DeviceManager.getToken();
        boolean isFingerprintEnabled = DeviceManager.isFingerprintEnabled();

        // If the stored user and the current user don't match
        // Or the secure state is not entered
        // Then this user is not logged in with fingerprint, so return false.
        return TextHelper.equalsIgnoreCaseNullSafe(Session.getPatientUsername(), previousUsername)
                && !TextHelper.isNullOrEmpty(secureState)
                && isFingerprintEnabled;

    }

    /**
     * @return Whether or not the current user should see the default person setting. True for accounts with multiple persons on the HomePage.
     */
    private boolean canChooseDefaultPerson() {
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());

        // The default person setting only appears when the user has HomePage
        if (!userContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)) {
            return false;
        }

        // With the home page feature, the row is shown only when the user has more than one
        // person.
        return userContext.hasMultiplePersons();
    }

    /**
     * Sets the toggle state for passcode and shows the change passcode label only when checked
     * @param isChecked boolean
     */
    private void setPasscodeChecked(boolean isChecked)
    {
        // Each view is null-checked separately, because the passcode row exists only when
        // secondary login is available, and this is also called from updateDeviceState.
        if (passcodeToggle != null) {
            passcodeToggle.setChecked(isChecked);
        }

        if (passcodeChangeText == null) {
            return;
        }
        // Hiding the label with GONE also removes its space from the layout, so the row shrinks
        // when passcode is off.
        if (isChecked) {
            passcodeChangeText.setVisibility(View.VISIBLE);
        } else {
            passcodeChangeText.setVisibility(View.GONE);
        }
    }

    /**
     * No-op when the fingerprint row was never added, such as on devices without fingerprint
     * support.
     */
    private void setFingerprintChecked(boolean isChecked)
    {
        if (fingerprintToggle != null) {
            fingerprintToggle.setChecked(isChecked);
        }
    }

    /**
     * Refreshes the row from the host's current default person; it returns early when the row or
     * the user context is missing.
     */
    private void updateDefaultPersonRow() {
        if (defaultPersonRow == null) {
            return;
        }

        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext == null || userContext.getUser() == null) {
            return;
        }

        IPEPerson defaultPerson = host.getDefaultPerson();

        TextView rowTitle = defaultPersonRow.findViewById(R.id.wp_default_person_rowlabel);
        TextView rowSubtitle = defaultPersonRow.findViewById(R.id.wp_default_person_subtitle);
        // With a default person set, the title uses "change" wording and the subtitle names that
        // person; without one, the title uses "choose" wording and the subtitle is cleared and
        // hidden. Either way, the title wording depends on whether the user has a patient record.
        if (defaultPerson != null) {
            if (userContext.getUser().getPatient() != null) {
                rowTitle.setText(R.string.wp_account_settings_change_default_person_setting_title_patient);
            } else {
                rowTitle.setText(R.string.wp_account_settings_change_default_person_setting_title_account);
            }

            String defaultPersonName = defaultPerson.getDisplayName(getContext(), true);
            rowSubtitle.setText(getString(R.string.wp_account_settings_current_default_person_setting_text, defaultPersonName));
            rowSubtitle.setVisibility(View.VISIBLE);
        } else {
            if (userContext.getUser().getPatient() != null) {
                rowTitle.setText(R.string.wp_account_settings_choose_default_person_setting_title_patient);
            } else {
                rowTitle.setText(R.string.wp_account_settings_choose_default_person_setting_title_account);
            }

            rowSubtitle.setText("");
            rowSubtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (host == null) {
            return;
        }

        // Click dispatch by view ID; each branch forwards to one host callback, except the default
        // person row, which opens a dialog here.
        if (view.getId() == R.id.wp_push_checkcontainer) {
            host.onPushToggled();
        } else if (view.getId() == R.id.wp_device_removealllogins) {
            host.onRemoveAllLogins();
        } else if (view.getId() == R.id.wp_RemoveDeviceButton) {
            host.onDeviceRemoveClicked((Device) view.getTag(R.id.wp_key_tag_device));
        } else if (view.getId() == R.id.wp_update_container) {
            host.onNotificationsClicked();
        } else if (view.getId() == R.id.wp_geofence_setting_container) {
            // The new state is the opposite of GeofenceManager's stored state; the icon is updated
            // at once, and the host is told the value to apply.
            boolean isEnabled = !GeofenceManager.isGeofenceEnabled();
            updateGeofenceIcon(view, isEnabled);
            host.onGeofenceToggled(isEnabled);
        } else if (view.getId() == R.id.wp_password_change_row) {
            host.onPasswordChangeClicked();
        } else if (view.getId() == R.id.wp_personalize_row) {
            host.onPersonalizeClicked();
        } else if (view.getId() == R.id.wp_passcode_change_group) {
            host.onPasscodeChangeClicked();
        } else if (view.getId() == R.id.wp_passcode_toggle) {
            ((CompoundButton) view).toggle();
            host.onPasscodeToggled();
        } else if (view.getId() == R.id.wp_fingerprint_row) {
            host.onFingerprintToggled();
        } else if (view.getId() == R.id.wp_community_manage_my_accounts_container) {
            host.onCommunityClicked();
        } else if (view.getId() == R.id.wp_family_access_container) {
            host.onFamilyAccessClicked();
        } else if (view.getId() == R.id.wp_two_factor_opt_in_setting_container) {
            host.onTwoFactorClicked();
        } else if (view.getId() == R.id.wp_two_factor_opt_in_setting_description) {
            host.onTwoFactorDescriptionClicked();
        } else if (view.getId() == R.id.wp_default_person_setting_container) {
            showDefaultPersonDialog();
        }
    }

    private void showDefaultPersonDialog() {
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());

        // The builder is handed to a RetainedDialogFragment so the dialog is shown through the
        // fragment manager rather than directly.
        RetainedDialogFragment retainedDialog = RetainedDialogFragment.newInstance();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        retainedDialog.setDialogBuilder(builder);
        builder.setTitle(R.string.wp_account_settings_default_person_alert_title);

        // Items are the selectable persons' display names in list order, followed by a final
        // "remove default" entry.
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < userContext.getSelectablePersons().size(); i++) {
            items.add(userContext.getSelectablePersons().get(i).getDisplayName(getContext(), true));
        }
        items.add(getString(R.string.wp_account_settings_default_person_remove_button));

        // The listener keeps this same user context, so item indexes match the list used to build
        // the dialog.
        DialogInterface.OnClickListener listener = (dialog, which) -> onDefaultPersonSelected(userContext, dialog, which);
        builder.setItems(items.toArray(new CharSequence[0]), listener);

        // A null listener means Cancel just dismisses the dialog without changing anything.
        builder.setNegativeButton(R.string.wp_generic_cancel, null);
        retainedDialog.show(getFragmentManager(), null);
    }

    private void onDefaultPersonSelected(UserContext userContext, DialogInterface dialog, int which) {
        // Any index past the persons is the trailing remove entry. For example, with three
        // persons, indexes 0 to 2 pick a person and index 3 clears the default.
        if (which < userContext.getSelectablePersons().size()) {
            setDefaultPerson(userContext.getSelectablePersons().get(which));
        } else {
            setDefaultPerson(null);
        }
    }

    private void setDefaultPerson(IPEPerson person) {
        if (host == null) {
            return;
        }

        if (person != null) {
            // The host stores only the person ID, or null to clear it; the row is then redrawn
            // from host.getDefaultPerson.
            host.setDefaultPersonId(person.getPersonId());
        } else {
            host.setDefaultPersonId(null);
        }
        updateDefaultPersonRow();
    }

    /**
     * Removes the device with the given device ID from the view.
     * If this device is no longer present, the "This Device" section is refreshed.
     * @param deviceId The ID for the device.
     */
    void removeDevice(String deviceId)
    {
        if (host == null) {
            return;
        }

        // Counts are taken from the host's lists at call time, so they decide which sections still
        // need to be cleaned up after this removal.
        Device thisDevice = host.getThisDevice();
        int numOtherDevices = host.getDevices().size();
        // When the current device is gone, updateDeviceState removes the "This Device" section and
        // turns off the push, passcode and fingerprint toggles.
        if (thisDevice == null) {
            resetDeviceSection();
        }
        View deviceRemoved = container.findViewWithTag(deviceId);
        if (deviceRemoved != null) {
            container.removeView(deviceRemoved);
        }
        // With no other devices left, their header and rows are removed along with the remove-all
        // button.
        if (numOtherDevices == 0) {
            clearDeviceRows();
        }
        // For example, a remaining current device with no others gives 1, so the remove-all button
        // is removed but the empty text is not added; with 0 devices left and secondary login
        // disabled, the empty text is added.
        int numDevicesLeft = numOtherDevices + (thisDevice != null ? 1 : 0);
        if (numDevicesLeft < 2) {
            removeDeleteButton();
            if (numDevicesLeft < 1 && Session.isSecondaryLoginDisabled()) {
                addEmptyDeviceText(LayoutInflater.from(getContext()));
            }
        }
    }

    private void addEmptyDeviceText(LayoutInflater inflater)
    {
        // The empty-devices message is added only when push notifications are disabled, and it
        // goes into the root layout, not the row container.
        if (!AccountSettingsHelper.isPushNotificationsEnabled()) {
            TextView emptyText = (TextView) inflater.inflate(R.layout.wp_empty_text_view, rootLayout, false);
            emptyText.setText(R.string.wp_device_empty);
            rootLayout.addView(emptyText);
        }
    }

    private void removeDeleteButton()
    {
        // Nulling the field lets updateDeviceState know it may add the button again.
        if (deleteButton != null) {
            container.removeView(deleteButton);
            deleteButton = null;
        }
    }

    /**
     * Removes only the other-device rows, their header and the remove-all button; the "This
     * Device" section is left to updateDeviceState.
     */
    private void clearDeviceRows()
    {
        removeDeleteButton();
        for (View row : deviceRows) {
            container.removeView(row);
        }
        deviceRows.clear();

        if (myDevicesHeader != null) {
            container.removeView(myDevicesHeader);
            myDevicesHeader = null;
        }
    }

    private void resetDeviceSection()
    {
        updateDeviceState();
    }

    /**
     * Removes all the devices and adds back the current device (if it exists).
     */
    void refreshAll()
    {
        // Clearing first means updateDeviceState sees no other-device header, and the empty text
        // is added only if push notifications are disabled.
        clearDeviceRows();
        updateDeviceState();
        addEmptyDeviceText(LayoutInflater.from(getContext()));
    }

    /**
     * Keeps the "This Device" section and the push, passcode and fingerprint toggles in step with
     * the host's current device; it adds or removes the section only when its presence has
     * changed.
     */
    void updateDeviceState()
    {
        if (host == null) {
            return;
        }

        Device thisDevice = host.getThisDevice();
        if (thisDevice != null) {
            if (thisDeviceView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                addThisDeviceRow(inflater, thisDevice);
                // The remove-all button is restored only when at least one other device exists,
                // which, together with the current device, makes the two-or-more total that
                // addSections requires.
                if (deleteButton == null) {
                    if (host.getDevices().size() > 0) {
                        addDeleteButton(inflater);
                    }
                }
                // whenever we add "This Device" it must mean it was hidden before
                if (myDevicesHeader != null) {
                    myDevicesHeader.setText(R.string.wp_device_myotherdevices);
                }
            }
            // Unlike isPushEnabled, this sets the checkbox from the device's push status alone,
            // without checking the system notification setting.
            if (Device.PnStatus.ON.equals(thisDevice.getPnStatus())) {
                if (pushCheckbox != null) {
                    pushCheckbox.setChecked(true);
                }
            }
            else {
                if (pushCheckbox != null) {
                    pushCheckbox.setChecked(false);
                }
            }
            setPasscodeChecked(isPasscodeEnabled());
            setFingerprintChecked(isFingerprintEnabled());
        }
        else {
            if (pushCheckbox != null) {
                pushCheckbox.setChecked(false);
            }
            // The device row and its header are removed together, and the other-devices header
            // changes back to "my devices".
            if (thisDeviceView != null) {
                container.removeView(thisDeviceView);
                container.removeView(thisDeviceLabel);
                thisDeviceView = null;
                thisDeviceLabel = null;

                if (myDevicesHeader != null) {
                    myDevicesHeader.setText(R.string.wp_device_mydevices);
                }
            }
            // With no current device, passcode and fingerprint are both shown as off.
            setPasscodeChecked(false);
            setFingerprintChecked(false);
        }
    }

    void toggleGeofence()
    {
        // Flips the switch's checked state only; the icon and the stored geofence state are not
        // changed here.
        geofenceSwitch.setChecked(!geofenceSwitch.isChecked());
    }

    /**
     * Must be implemented by the activity that hosts this fragment: the getters supply the data
     * used to build and refresh rows, and the on… methods receive the row clicks forwarded from
     * onClick.
     */
    public interface AccountSettingsHost
    {
        void onPushToggled();

        void onNotificationsClicked();

        void onPasswordChangeClicked();

        void onPasscodeChangeClicked();

        void onPersonalizeClicked();

        void onPasscodeToggled();

        void onTwoFactorClicked();

        void onFingerprintToggled();

        void onTwoFactorDescriptionClicked();

        Device getThisDevice();

        void onCommunityClicked();

        void onFamilyAccessClicked();

        IPEPerson getDefaultPerson();

        void onDeviceRemoveClicked(Device device);

        void onGeofenceToggled(boolean isChecked);

        /**
         * Takes null to clear the default person.
         */
        void setDefaultPersonId(String personId);

        void onRemoveAllLogins();

        List<Device> getDevices();

        GetPatientPreferencesResponse getPreferences();

        IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInformation();
    }
}
