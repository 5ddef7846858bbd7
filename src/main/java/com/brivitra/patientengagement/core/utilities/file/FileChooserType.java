package com.brivitra.patientengagement.core.utilities.file;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of file chooser options to display to the user.
 * Values should have consecutive integer values starting with 10 here.
 */
public enum FileChooserType {
    /**
     * Values must stay unique, and fromValue must list each one. The dialog sorts on these values
     * to order its options.
     */
    ImageTaker(10, R.string.wp_core_filechooser_takenewphoto, R.string.wp_core_permissions_photo_take_error_message),
    ImageChooser(11, R.string.wp_core_filechooser_choosephoto, R.string.wp_core_permissions_photo_select_error_message),
    VideoTaker(12, R.string.wp_core_filechooser_takenewvideo, R.string.wp_core_permissions_video_take_error_message),
    VideoChooser(13, R.string.wp_core_filechooser_choosevideo, R.string.wp_core_permissions_video_select_error_message),
    FileChooser(14, R.string.wp_core_filechooser_choosefile, R.string.wp_core_permissions_file_select_error_message);

    private int _value;
    private int _buttonText;
    private int _permissionErrorMessage;

    FileChooserType(int value, int buttonText, int permissionErrorMessage) {
        this._value = value;
        this._buttonText = buttonText;
        this._permissionErrorMessage = permissionErrorMessage;
    }

    /**
     * Get the file chooser type from the provided integer value.
     * @param value A file chooser type value
     * @return The associated file chooser type.
     */
    public static FileChooserType fromValue(int value) {
        // Any value outside 10..14 returns null. Callers must skip it, as the dialog's
        // getAllowedTypes does.
        switch (value) {
            case 10:
                return ImageTaker;

            case 11:
                return ImageChooser;

            case 12:
                return VideoTaker;

            case 13:
                return VideoChooser;

            case 14:
                return FileChooser;
        }
        return null;
    }

    /**
     * Get the value associated with this file chooser type
     * @return The integer value of this type.
     */
    public int getValue() {
        return this._value;
    }

    /**
     * Get the text for this button in the UI
     * @return An integer string resource ID
     */
    @StringRes
    int getButtonText() {
        return this._buttonText;
    }

    /**
     * Get the title for the dialog displayed when this option is denied due to a lack of permissions.
     * @return An integer string resource ID
     */
    @StringRes
    int getPermissionErrorTitle() {
        return R.string.wp_core_permissions_error_title;
    }

    /**
     * Get the message for the dialog displayed when this option is denied due to a lack of permissions.
     * @return An integer string resource ID
     */
    @StringRes
    int getPermissionErrorMessage() {
        return this._permissionErrorMessage;
    }

    /**
     * Get a list of missing permissions.
     * @param context The context
     * @return Array containing a list of permissions that are missing
     */
    String[] getMissingPermissions(@Nullable Context context) {
        String[] permissions = getRequiredPermissions();
        List<String> missingPermissions = new ArrayList<>();

        // A null context yields an empty array, which reads as no missing permissions.
        if (context == null || permissions == null) {
            return missingPermissions.toArray(new String[0]);
        }

        for (String permission : permissions) {
            // A permission counts as missing for any result other than PERMISSION_GRANTED.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions.toArray(new String[0]);
    }

    /**
     * Tells whether or not the necessary hardware is avaiable on this device for this type.
     * Requires external storage in all cases.
     * @param context The context
     * @return True if necessary hardware is available
     */
    boolean hasNecessaryHardware(Context context) {
        boolean hasHardware = true;
        // There is deliberately no break: the camera cases fall through so that they also require
        // mounted external storage. Adding a break would skip the storage check for them.
        switch (this) {
            case ImageTaker:
            case VideoTaker:
                hasHardware = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            case ImageChooser:
            case VideoChooser:
            case FileChooser:
                hasHardware = hasHardware && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        return hasHardware;
    }

    @Nullable
    private String[] getRequiredPermissions() {
        // Every constant is covered, so null is returned only if a new constant is added without a
        // case here. getMissingPermissions then reports nothing missing.
        switch (this) {
            case ImageTaker:
            case VideoTaker:
                return new String[] {
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            case ImageChooser:
            case VideoChooser:
            case FileChooser:
                return new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
        }
        return null;
    }
}
