package epic.mychart.android.library.accountsettings;

import android.content.Context;

import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * Helper class for PasswordReset to deal with configuring and setting up the manage accounts.
 */
public class PasswordResetHelper {
    public interface SetPasswordCallback {
        void onSetPasswordResponse(PasswordResetResponse response);
        void onSetPasswordFailed(ServiceResult result);
    }

    public interface ResetPasswordCallback {
        void onResetPasswordResponse(PasswordResetResponse response);
        void onResetPasswordFailed(ServiceResult result);
    }

    /**
     * Sets the MyChart password
     * @param newPassword The new password to set
     * @param callback Callback interface.
     */
    static void setNewPassword(String newPassword, final SetPasswordCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    // The response root must be SetPasswordResponse; a response that cannot be
                    // parsed goes to the callback as whatever parseObject returns.
                    PasswordResetResponse response = XmlUtils.parseObject(result, "SetPasswordResponse", PasswordResetResponse.class);
                    callback.onSetPasswordResponse(response);
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onSetPasswordFailed(error);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        try {
            // Unlike the device requests, no -1 argument is passed, so this post uses the overload
            // without it.
            serviceTask.post("auth/SetNewPassword", buildSetNewPasswordRequest(newPassword));
        } catch (IOException e) {
            if (callback != null) {
                callback.onSetPasswordFailed(new ServiceResult(e));
            }
        }
    }

    /**
     * Resets the password by first checking the old password then setting the new password
     * @param oldPassword The old password to check
     * @param newPassword The new password to set
     * @param callback Callback interface.
     */
    static void resetPassword(String oldPassword, String newPassword, final ResetPasswordCallback callback) {
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    // Reset parses the same SetPasswordResponse root as setNewPassword and maps it
                    // to the same response type.
                    PasswordResetResponse response = XmlUtils.parseObject(result, "SetPasswordResponse", PasswordResetResponse.class);
                    callback.onResetPasswordResponse(response);
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onResetPasswordFailed(error);
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        try {
            serviceTask.post("auth/ResetPassword",
                    buildResetPasswordRequest(oldPassword, newPassword));
        } catch (IOException e) {
            if (callback != null) {
                callback.onResetPasswordFailed(new ServiceResult(e));
            }
        }
    }

    /**
     * Formats a Set New Password Service Request.
     * @param newPassword The new password to set
     * @return The XML XmlString for the request
     */
    private static String buildSetNewPasswordRequest(String newPassword)
            throws IOException {
        XmlWriter xmlRequest = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        xmlRequest.startUtf8Document();
        xmlRequest.startElement("SetNewPasswordRequest");

        xmlRequest.writeElement("NewPassword", newPassword);
        xmlRequest.endElement("SetNewPasswordRequest");
        xmlRequest.endDocument();

        return xmlRequest.toString();
    }

    /**
     * Formats a Reset Password Service Request.
     * @param oldPassword The old password to check
     * @param newPassword The new password to set
     * @return The XML XmlString for the request
     */
    private static String buildResetPasswordRequest(String oldPassword, String newPassword)
            throws IOException {
        XmlWriter xmlRequest = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        xmlRequest.startUtf8Document();
        xmlRequest.startElement("ResetPasswordRequest");

        // The old password comes first so the server can check it before the new one is applied.
        xmlRequest.writeElement("OldPassword", oldPassword);
        xmlRequest.writeElement("NewPassword", newPassword);

        xmlRequest.endElement("ResetPasswordRequest");
        xmlRequest.endDocument();

        return xmlRequest.toString();
    }

    /**
     * Registers the current device for passwordless two-factor authentication with the newly entered credentials only
     * if the passcode/fingerprint token and device information were already set in a prior session
     * @param context An active Android context
     * @param newUsername The new username to register
     * @param newPassword The new password to register
     */
    static void registerDeviceAfterLogin(final Context context, String newUsername, String newPassword)
    {
        // Re-registers only when both credentials are present and the username matches the stored
        // one, ignoring case; otherwise nothing happens.
        if (newUsername == null || newPassword == null || !newUsername.equalsIgnoreCase(DeviceManager.getUsername())) return;
        // Skipped unless passcode or fingerprint login was already set up on this device.
        if (!DeviceManager.hasPasscodeForCurrent() && !DeviceManager.isFingerprintEnabled()) return;

        AccountSettingsHelper.addDevice(newUsername, newPassword, DeviceManager.getDevice(), new AccountSettingsHelper.DeviceAddCallback() {
            @Override
            public void onDeviceAddResponse(String xmlResponse) {
                // An empty response leaves credentials and the stored token as they are; it
                // neither stores a token nor clears anything.
                if (!TextHelper.isNullOrEmpty(xmlResponse)) {
                    AddDeviceResponse addDeviceResponse = XmlUtils.parseObject(xmlResponse, "AddDeviceResponse", AddDeviceResponse.class);
                    // Only ADD_DEVICE_SUCCEEDED stores the new token; any other status clears
                    // stored credentials and session, so passwordless login is turned off.
                    if (addDeviceResponse.getStatus() == AddDeviceResponse.AuthStatus.ADD_DEVICE_SUCCEEDED) {
                        DeviceManager.setToken(addDeviceResponse.getAuthToken());
                    } else {
                        DeviceManager.clearUserCredentials(context);
                        DeviceManager.clearUserSession(context);
                    }
                }
            }

            @Override
            public void onDeviceAddFailed(ServiceResult result) {
                // A transport or build failure clears credentials just as a rejected add does, so
                // old credentials are never kept after a password change.
                DeviceManager.clearUserCredentials(context);
                DeviceManager.clearUserSession(context);
            }
        });
    }
}
