/*
 * Works out which capture and picker choices a page's file-type list calls for, drops those the
 * device lacks hardware for, asks for missing runtime permissions and builds the Android intents
 * that open each chooser. Each permission-related flow has one overload for a Fragment and one for
 * a FragmentActivity, and the caller must also implement the nested listener. showChooser goes
 * straight to requestChooserPermissions when one type is left and shows a selection dialog when
 * several are. The chooser type's value is used as the permission request code, and
 * onRequestPermissionsResult maps it back with fromValue before calling onFileChooserTypeSelected
 * or onPermissionDenied.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A utility class for working with files. This particular class has a number of methods that are
 * useful for selecting files using built-in Android file choosers.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FileUtil {

    // Lower-case extensions that decide whether a requested type counts as image, video or
    // document. Inputs are lower-cased before lookup, so "JPG" matches too.
    private static Set<String> imageExtensions;
    private static Set<String> videoExtensions;
    private static Set<String> documentExtensions;

    static {
        imageExtensions = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff"));
        videoExtensions = new HashSet<String>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));
        documentExtensions = new HashSet<String>(Arrays.asList("doc", "docx", "pdf"));
    }

    // Fragment overload. It removes from the caller's own set every type the device lacks hardware
    // for, so the set is changed in place and must be mutable. With none left nothing happens and
    // no callback fires. With exactly one, the selection dialog is skipped. With several, a dialog
    // targeted at this fragment lets the user pick. It returns silently while the fragment has no
    // context or fragment manager.
    public static <T extends Fragment & FileChooserTypeSelectionListener> void showChooser(T futureListener, Set<FileChooserType> types) {
        Context futureContext = futureListener.getContext();
        if (futureContext == null) {
            return;
        }

        Iterator<FileChooserType> typesIterator = types.iterator();
        while (typesIterator.hasNext()) {
            FileChooserType fileChooserType = typesIterator.next();
            if (!fileChooserType.hasNecessaryHardware(futureContext)) {
                typesIterator.remove();
            }
        }

        if (types.size() < 1) {
            return;
        }

        if (types.size() == 1) {
            // Converting to an array is only a way to take the single element out of the set.
            FileChooserType[] typesArray = types.toArray(new FileChooserType[types.size()]);
            requestChooserPermissions(futureListener, typesArray[0]);
            return;
        }

        FragmentManager manager = futureListener.getFragmentManager();
        if (manager == null) {
            return;
        }

        DialogFragment dialogFragment = FileChooserTypeSelectionDialogFragment.newInstanceWithTarget(types, futureListener);
        dialogFragment.show(manager, null);
    }

    // Activity overload with the same filtering and branching as the fragment one. The dialog is
    // created without a target and shown through the support fragment manager.
    public static <T extends FragmentActivity & FileChooserTypeSelectionListener> void showChooser(T futureListener, Set<FileChooserType> types) {
        Iterator<FileChooserType> typesIterator = types.iterator();
        while (typesIterator.hasNext()) {
            FileChooserType fileChooserType = typesIterator.next();
            if (!fileChooserType.hasNecessaryHardware(futureListener)) {
                typesIterator.remove();
            }
        }

        if (types.size() < 1) {
            return;
        }

        if (types.size() == 1) {
            FileChooserType[] typesArray = types.toArray(new FileChooserType[types.size()]);
            requestChooserPermissions(futureListener, typesArray[0]);
            return;
        }

        FragmentManager manager = futureListener.getSupportFragmentManager();
        if (manager == null) {
            return;
        }

        DialogFragment dialogFragment = FileChooserTypeSelectionDialogFragment.newInstance(types);
        dialogFragment.show(manager, null);
    }

    /**
     * Based on an array<p>A common syntax for declaring link elements is this: <link rel="fileTypes" href="jpg,jpeg,mp4,pdf"></p>
     * Then call this method using an array of the href strings.
     * <p>The output will be a collection of the types of chooser that should be shown based on these</p>
     * @param linkedFileTypes A String[] with an Element for each "rel" that was "fileTypes". The contents of the Elements
     *                        should be MIME types or file extensions as comma-separated values
     * @return The set of types of file chooser that should be presented
     */
    public static Set<FileChooserType> getChooserTypes(String[] linkedFileTypes) {
        Set<FileChooserType> output = new HashSet<>();

        if (linkedFileTypes.length == 0) {
            return output;
        }

        // Takers and choosers are added in pairs. For example {"jpg,pdf"} yields ImageTaker,
        // ImageChooser and FileChooser, while {"gif"} matches no listed extension and yields an
        // empty set.
        String[] demandedMimeTypes = getImageMimeTypes(linkedFileTypes);
        if (demandedMimeTypes.length > 0) {
            output.add(FileChooserType.ImageTaker);
            output.add(FileChooserType.ImageChooser);
        }

        demandedMimeTypes = getVideoMimeTypes(linkedFileTypes);
        if (demandedMimeTypes.length > 0) {
            output.add(FileChooserType.VideoTaker);
            output.add(FileChooserType.VideoChooser);
        }

        if (hasDocumentType(linkedFileTypes)) {
            output.add(FileChooserType.FileChooser);
        }

        return output;
    }

    // Fragment overload. A request code that maps to no chooser type is ignored without any
    // callback. A denied permission whose rationale flag is false is treated as permanently
    // denied: a dialog pointing to app settings is added if the fragment is still attached, and
    // then onPermissionDenied fires. An empty result array, which Android delivers when the
    // request is interrupted, also counts as denied.
    public static <T extends Fragment & FileChooserTypeSelectionListener> void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, T futureListener, UserContext userContext) {
        FileChooserType fileChooserType = FileChooserType.fromValue(requestCode);
        if (fileChooserType == null) {
            return;
        }

        if (grantResults.length > 0) {
            boolean permissionsGranted = true;
            boolean permissionsPermanentlyDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    // Example: if the camera is denied but a rationale may still be shown, only
                    // onPermissionDenied fires. A single "never ask again" result anywhere in the
                    // array switches to the settings dialog.
                    if (!futureListener.shouldShowRequestPermissionRationale(permissions[i])) {
                        permissionsPermanentlyDenied = true;
                    }
                }
            }
            if (permissionsPermanentlyDenied) {
                Context futureContext = futureListener.getContext();
                FragmentManager manager = futureListener.getFragmentManager();
                if (futureContext != null && manager != null) {
                    DialogFragment dialogFragment = createPermissionDialog(futureContext, userContext, fileChooserType);
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(dialogFragment, null);
                    // commitAllowingStateLoss lets the dialog be added even after the host's state
                    // was saved, where commit would throw.
                    transaction.commitAllowingStateLoss();
                }
                futureListener.onPermissionDenied();
            } else if (permissionsGranted) {
                futureListener.onFileChooserTypeSelected(fileChooserType);
            } else {
                futureListener.onPermissionDenied();
            }
        } else {
            futureListener.onPermissionDenied();
        }
    }

    // Activity overload with the same decision rules, using ActivityCompat for the rationale check
    // and the support fragment manager for the settings dialog.
    public static <T extends FragmentActivity & FileChooserTypeSelectionListener> void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, T futureListener, UserContext userContext) {
        FileChooserType fileChooserType = FileChooserType.fromValue(requestCode);
        if (fileChooserType == null) {
            return;
        }

        if (grantResults.length > 0) {
            boolean permissionsGranted = true;
            boolean permissionsPermanentlyDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(futureListener, permissions[i])) {
                        permissionsPermanentlyDenied = true;
                    }
                }
            }
            if (permissionsPermanentlyDenied) {
                FragmentManager manager = futureListener.getSupportFragmentManager();

                DialogFragment dialogFragment = createPermissionDialog(futureListener, userContext, fileChooserType);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(dialogFragment, null);
                transaction.commitAllowingStateLoss();
                futureListener.onPermissionDenied();
            } else if (permissionsGranted) {
                futureListener.onFileChooserTypeSelected(fileChooserType);
            } else {
                futureListener.onPermissionDenied();
            }
        } else {
            futureListener.onPermissionDenied();
        }
    }

    // Creates an empty .jpg in a subfolder of the app-specific external files directory for a
    // camera app to write into. The name is the current time in milliseconds plus the random
    // suffix createTempFile adds. Returns null when the folder or the file cannot be created.
    public static Uri createImageUri(Context context) {
        String tempFileName = String.valueOf(System.currentTimeMillis());
        File cachePath = new File(context.getExternalFilesDir(null), "mycharttemp");
        if (!cachePath.exists() && !cachePath.mkdirs()) {
            return null;
        }

        File tempFile;
        try {
            tempFile = File.createTempFile(tempFileName, ".jpg", cachePath);
            tempFile.deleteOnExit();
        } catch (IOException e) {
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(tempFile);
        }

        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", tempFile);
    }

    // Returns null when no installed activity handles image capture, so callers must check for
    // null. The photo is written to imageUri instead of coming back as a thumbnail.
    public static Intent createImageCaptureIntent(Context context, Uri imageUri) {
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureImageIntent.resolveActivity(context.getPackageManager()) != null) {
            captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            return captureImageIntent;
        }
        return null;
    }

    public static Intent createImagePickerIntent(String[] linkedFileTypes) {
        String[] demandedMimeTypes = getImageMimeTypes(linkedFileTypes);
        if (linkedFileTypes.length > 0 && demandedMimeTypes.length == 0) {
            return null;
        }

        Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE);

        if (demandedMimeTypes.length > 0) {
            pickImageIntent.putExtra(Intent.EXTRA_MIME_TYPES, demandedMimeTypes);
        }

        pickImageIntent.setType("image/*");
        // Unlike the video and file pickers, this one also accepts content that is not stored on
        // the device.
        pickImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        pickImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return pickImageIntent;
    }

    public static Intent createVideoCaptureIntent() {
        Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality extra of 0 asks the camera app for low-quality, smaller video.
        captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        captureVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        captureVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return captureVideoIntent;
    }

    // Follows the same rules as createImagePickerIntent, but for video extensions, and it is
    // limited to local content.
    public static Intent createVideoPickerIntent(String[] linkedFileTypes) {
        String[] prescribedMimeTypes = getVideoMimeTypes(linkedFileTypes);
        if (linkedFileTypes.length > 0 && prescribedMimeTypes.length == 0) {
            return null;
        }

        Intent pickVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        pickVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);

        if (prescribedMimeTypes.length > 0) {
            pickVideoIntent.putExtra(Intent.EXTRA_MIME_TYPES, prescribedMimeTypes);
        }

        pickVideoIntent.setType("video/*");
        pickVideoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return pickVideoIntent;
    }

    // Accepts any MIME type. Document extensions only decide, in getChooserTypes, whether this
    // picker is offered; they do not filter it.
    public static Intent createFilePickerIntent() {
        Intent pickAnyFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickAnyFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        pickAnyFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickAnyFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickAnyFileIntent.setType("*/*");
        pickAnyFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return pickAnyFileIntent;
    }

    // If nothing is missing, the listener is told at once. Otherwise the type's value becomes the
    // request code, so onRequestPermissionsResult can recover the type later.
    static <T extends Fragment & FileChooserTypeSelectionListener> void requestChooserPermissions(T futureListener, FileChooserType fileChooserType) {
        String[] permissionsToRequest = fileChooserType.getMissingPermissions(futureListener.getContext());
        if (permissionsToRequest.length == 0) {
            futureListener.onFileChooserTypeSelected(fileChooserType);
        } else {
            futureListener.requestPermissions(permissionsToRequest, fileChooserType.getValue());
        }
    }

    // Activity counterpart. ActivityCompat sends the request, so the result arrives in the
    // activity's onRequestPermissionsResult.
    static <T extends FragmentActivity & FileChooserTypeSelectionListener> void requestChooserPermissions(T futureListener, FileChooserType fileChooserType) {
        String[] permissionsToRequest = fileChooserType.getMissingPermissions(futureListener);
        if (permissionsToRequest.length == 0) {
            futureListener.onFileChooserTypeSelected(fileChooserType);
        } else {
            ActivityCompat.requestPermissions(futureListener, permissionsToRequest, fileChooserType.getValue());
        }
    }

    // Turns comma-separated entries into image MIME types. Dots are stripped, so ".PNG" becomes
    // "PNG". A full MIME type known to MimeTypeMap is first turned into its extension. The
    // lower-cased extension is kept only if it is in imageExtensions, and it is then mapped back
    // to a MIME type. Example: {"image/jpeg,.PNG,pdf"} gives ["image/jpeg", "image/png"].
    // Duplicates are kept, so "jpg,jpeg" adds "image/jpeg" twice.
    private static String[] getImageMimeTypes(String[] linkedFileTypes) {
        List<String> output = new ArrayList<>();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        for (String linkedFileType : linkedFileTypes) {
            String[] types = linkedFileType.replaceAll("\\.", "").split(",");

            for (String type : types) {
                if (mimeTypeMap.hasMimeType(type)) {
                    // getExtensionFromMimeType may return null. The null then just fails the set
                    // lookup below.
                    type = mimeTypeMap.getExtensionFromMimeType(type);
                }

                if (type != null) {
                    type = type.toLowerCase().trim();
                }

                if (imageExtensions.contains(type)) {
                    String outputMimeType = mimeTypeMap.getMimeTypeFromExtension(type);
                    output.add(outputMimeType);
                }
            }
        }

        return output.toArray(new String[output.size()]);
    }

    // Same steps as getImageMimeTypes, filtered by videoExtensions. For example "video/mp4" gives
    // ["video/mp4"].
    private static String[] getVideoMimeTypes(String[] linkedFileTypes) {
        List<String> output = new ArrayList<>();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        for (String linkedFileType : linkedFileTypes) {
            String[] types = linkedFileType.replaceAll("\\.", "").split(",");

            for (String type : types) {
                if (mimeTypeMap.hasMimeType(type)) {
                    type = mimeTypeMap.getExtensionFromMimeType(type);
                }

                if (type != null) {
                    type = type.toLowerCase().trim();
                }

                if (videoExtensions.contains(type)) {
                    String outputMimeType = mimeTypeMap.getMimeTypeFromExtension(type);
                    output.add(outputMimeType);
                }
            }
        }

        return output.toArray(new String[output.size()]);
    }

    // Only bare extensions match here because MIME strings are not converted: "application/pdf"
    // does not count, while ".PDF" does.
    private static boolean hasDocumentType(String[] linkedFileTypes) {
        for (String linkedFileType : linkedFileTypes) {
            String[] types = linkedFileType.replaceAll("\\.", "").split(",");

            for (String type : types) {
                type = type.toLowerCase().trim();

                if (documentExtensions.contains(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Builds the prompt shown after a permanent denial. Its title and message come from the
    // chooser type's own resources, and the positive button opens this app's settings page, where
    // the permission can be turned on by hand.
    private static DialogFragment createPermissionDialog(final Context context, UserContext userContext, FileChooserType fileChooserType) {
        String title = context.getString(fileChooserType.getPermissionErrorTitle());
        String message = context.getString(fileChooserType.getPermissionErrorMessage());
        String actionName = context.getString(R.string.wp_core_permissions_set_permissions_button);
        String cancelName = context.getString(R.string.wp_core_permissions_nevermind_button);

        AlertUtil.AlertDialogFragment alert = AlertUtil.createAlert(userContext, title, message);

        alert.setPositiveButton(actionName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings(context);
            }
        });
        alert.setNegativeButton(cancelName, null);

        return alert;
    }

    // A "package:" URI with this app's package name makes the settings action open this app's
    // detail screen.
    private static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    // The fragment or activity passed to showChooser, onRequestPermissionsResult and
    // requestChooserPermissions must implement this, as the type bounds require.
    public interface FileChooserTypeSelectionListener {
        /**
         * Called once a chooser type has been selected and all permissions it needs are granted.
         */
        void onFileChooserTypeSelected(FileChooserType fileChooserType);

        /**
         * Called when a permission needed by the selected chooser type was not granted.
         */
        void onPermissionDenied();
    }
}
