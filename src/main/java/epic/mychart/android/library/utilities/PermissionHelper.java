package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for handling a user's permissions.
 */
@SuppressWarnings("unused")
public final class PermissionHelper 
{
    /**
     * Requests the given permissions to be granted by the user, without rationale text.
     * Depending on the display mode, an error dialog may be shown when the permission is denied;
     * otherwise the callback's onShowError callback will be fired.
     *
     * @param activity The activity used during the permission request.
     * @param permissions The permissions that will be requested.
     * @param callback The PermissionCallback that will be fired on success or error.
     */
    public static void requestPermissions(
            final MyChartActivity activity,
            final String[] permissions,
            final ErrorDisplayMode displayMode,
            @StringRes final int errorTitle,
            @StringRes final int errorMessage,
            final PermissionCallback callback)
    {
        // Passing 0 for both rationale ids turns off the rationale dialog.
        requestPermissionsWithError(activity, permissions, 0, 0, displayMode, errorTitle, errorMessage,
                callback);
    }

    /**
     * Requests the given permissions to be granted by the user. If rationale text is specified, an alert
     * will be displayed before the permission request to explain why the permission is being requested.
     * If the permission is denied, an error dialog is shown depending on the display mode; otherwise
     * the callback's onShowError callback will be fired.
     *
     * @param activity The activity used during the permission request.
     * @param permissions The permissions that will be requested.
     * @param callback The PermissionCallback that will be fired on success or error.
     */
    public static void requestPermissionsWithError(
            final MyChartActivity activity,
            final String[] permissions,
            @StringRes final int rationaleTitle,
            @StringRes final int rationaleMessage,
            final ErrorDisplayMode displayMode,
            @StringRes final int errorTitle,
            @StringRes final int errorMessage,
            final PermissionCallback callback)
    {
        requestPermissionsInternal(
                activity,
                permissions,
                rationaleTitle,
                rationaleMessage,
                displayMode,
                errorTitle,
                errorMessage,
                R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind,
                callback);
    }

    public static void requestPermissionsInternal(
            final MyChartActivity activity,
            final String[] permissions,
            @StringRes final int rationaleTitle,
            @StringRes final int rationaleMessage,
            final ErrorDisplayMode displayMode,
            @StringRes final int errorTitle,
            @StringRes final int errorMessage,
            @StringRes final int errorYesButtonText,
            @StringRes final int errorNoButtonText,
            final PermissionCallback callback)
    {
        // Filter the permissions to only be the ones not granted yet.
        List<String> filteredPermissions = new ArrayList<>();
        // Only permissions that are still missing get requested. If permissions is null, this
        // throws.
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                filteredPermissions.add(permission);
            }
        }

        // If all permissions are granted, then return success.
        if (filteredPermissions.size() == 0) {
            callback.onAllowed();
            return;
        }

        // Turn the filtered permissions back into an array.
        final String[] finalPermissions = filteredPermissions.toArray(new String[filteredPermissions.size()]);
        final PermissionRationaleCallback rationaleCallback = new PermissionRationaleCallback()
        {
            @Override
            public void onAllowed() {
                callback.onAllowed();
            }

            @Override
            public void onShowError() {
                // An error dialog is only shown if at least one error string is set and the mode
                // is ALWAYS_SHOW_ERROR. In every other case the caller's onShowError runs.
                if ((errorTitle != 0 || errorMessage != 0) && displayMode == ErrorDisplayMode.ALWAYS_SHOW_ERROR) {
                    // Here openSettings is false, so the positive button calls onCanceled instead
                    // of opening settings.
                    showSettingsDialog(activity, errorTitle, errorMessage, errorYesButtonText, errorNoButtonText, false,
                            callback);
                }
                else {
                    callback.onShowError();
                }
            }

            @Override
            public void onDismissed() {
                callback.onDismissed();
            }

            // Cancellation from the request itself is not passed on to the caller.
            @Override
            public void onCanceled() { }

            @Override
            public void onNeverAskAgain() {
                // Denial with "never ask again" also shows the dialog under
                // SHOW_IF_NEVER_ASK_AGAIN, and its positive button opens the app settings page.
                if ((errorTitle != 0 || errorMessage != 0) && 
                        (displayMode == ErrorDisplayMode.ALWAYS_SHOW_ERROR ||
                                displayMode == ErrorDisplayMode.SHOW_IF_NEVER_ASK_AGAIN)) {
                    showSettingsDialog(activity, errorTitle, errorMessage, errorYesButtonText, errorNoButtonText, true,
                            callback);
                }
                else {
                    callback.onShowError();
                }
            }
        };
        
        // If rationale text was specified and should be shown, then show the rationale text.
        if ((rationaleTitle != 0 || rationaleMessage != 0) && shouldShowRationale(activity, permissions)) {
            DialogHelper.showYesNoDialogFromResIds(
                    activity,
                    rationaleTitle,
                    rationaleMessage,
                    errorYesButtonText,
                    errorNoButtonText,
                    new DialogHelper.YesNoListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            activity.requestPermissions(finalPermissions, rationaleCallback);
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            callback.onShowError();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            callback.onDismissed();
                        }
                    });
        }
        // Otherwise, request permissions immediately.
        else {
            activity.requestPermissions(finalPermissions, rationaleCallback);
        }
    }

    /**
     * Determines whether a rationale should be shown for any of the given permissions.
     *
     * @param activity The activity used for the permission check.
     * @param permissions The permissions to check if they should be rationalized.
     * @return True if the permissions are rationale-able.
     */
    private static boolean shouldShowRationale(MyChartActivity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the current user has the given permission.
     *
     * @param context The Context to check for the permission.
     * @param permission The permission to check against.
     * @return True if the permission is granted.
     */
    public static boolean isPermissionGranted(Context context, String permission)
    {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    private static void showSettingsDialog(
            final Context context,
            @StringRes final int title,
            @StringRes final int message,
            @StringRes final int yesButtonText,
            @StringRes final int noButtonText,
            final boolean openSettings,
            final PermissionCallback callback)
    {
        DialogHelper.YesNoListener listener = new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // onDismissed fires before settings opens, so the caller learns of the dismissal
                // before leaving the app.
                if (openSettings) {
                    callback.onDismissed();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
                else {
                    callback.onCanceled();
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                callback.onShowError();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismissed();
            }
        };
        DialogHelper.showYesNoDialogFromResIds(context, title, message, yesButtonText, noButtonText, listener);
    }

    // region Inner Classes
    public interface PermissionRationaleCallback extends PermissionCallback {
        /**
         * Called when the user denies the permission and also selects "never ask again".
         */
        void onNeverAskAgain();
    }

    public enum ErrorDisplayMode
    {
        NEVER_SHOW_ERROR,
        SHOW_IF_NEVER_ASK_AGAIN,
        ALWAYS_SHOW_ERROR
    }

    public interface PermissionCallback {
        /**
         * Called when the user has granted one or more of the permissions.
         */
        void onAllowed();

        /**
         * Called when an error occurs. This can be used to show an error to the user.
         */
        void onShowError();

        /**
         * Called when a dialog is dismissed or the user is sent to the settings screen.
         */
        void onDismissed();

        /**
         * Called when the user confirms an error dialog that does not open the settings screen.
         */
        void onCanceled();
    }
    // endregion
}
