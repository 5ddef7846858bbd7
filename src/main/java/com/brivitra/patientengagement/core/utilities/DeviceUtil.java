package com.brivitra.patientengagement.core.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Helpers that describe the device and save files to its Downloads folder.
 */
public class DeviceUtil {

    private static final int BUFFER_SIZE = 8192;

    private DeviceUtil() {
    }

    //region device

    /**
     * @return The ID of the device the user signed in on, or null when there is no user.
     */
    public static String getDeviceId(UserContext userContext) {
        IPEUser user = userContext == null ? null : userContext.getUser();
        return user == null ? null : user.getDeviceId();
    }

    /**
     * @return The maker and model of the device, for example "Google Pixel 7".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = getDeviceModel();
        // The check ignores case, so manufacturer "samsung" and model "Samsung Galaxy" give
        // "Samsung Galaxy", not "Samsung Samsung Galaxy". Manufacturer "Google" and model "Pixel
        // 7" give "Google Pixel 7".
        if (manufacturer.isEmpty() || model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * @return The model of the device.
     */
    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL.trim();
    }

    /**
     * @return The description of the device that two-factor requests send, as JSON.
     */
    public static String getDeviceData(UserContext userContext) {
        return GsonUtil.getGson().toJson(new DeviceInfo(userContext));
    }

    private static String capitalize(String text) {
        if (StringUtils.isNullOrEmpty(text)) {
            return "";
        }
        // Only the first character changes, so "google" becomes "Google" and the rest of the text
        // keeps its case.
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }
    //endregion

    //region downloads

    /**
     * Copies the file to the device's Downloads folder under its own name.
     * @return true if the file was saved.
     */
    public static boolean saveFileToDownloads(Context context, File file) {
        // A missing file gives false rather than an exception, the same as a failed copy.
        if (context == null || file == null || !file.exists()) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            return writeToDownloads(context, file.getName(), input);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the content the URI points to into the device's Downloads folder, under the last segment of
     * the URI.
     * @return true if the content was saved.
     */
    public static boolean downloadFile(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        // The last segment comes back decoded, so an encoded "%2F" can turn into "/". Only the
        // text after the last slash is kept, so the name can never point into a subfolder of
        // Downloads.
        String name = uri.getLastPathSegment();
        if (StringUtils.isNullOrWhiteSpace(name)) {
            name = "download";
        }
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        InputStream input = null;
        try {
            // A file URI is read straight from its path. Every other scheme goes through the
            // content resolver.
            if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
                input = new FileInputStream(new File(uri.getPath()));
            } else {
                input = context.getContentResolver().openInputStream(uri);
            }
            // openInputStream can return null. That counts as a failed save, not an error.
            return input != null && writeToDownloads(context, name, input);
        } catch (IOException | SecurityException e) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // The copy has ended either way.
                }
            }
        }
    }

    private static boolean writeToDownloads(Context context, String fileName, InputStream input) throws IOException {
        // From Android Q on, Downloads is written through MediaStore. Older versions write into
        // the public folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            String mimeType = getMimeType(fileName);
            if (mimeType != null) {
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            }
            // While IS_PENDING is 1, other apps don't see the entry. It is cleared only after the
            // copy has finished.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                return false;
            }
            try (OutputStream output = resolver.openOutputStream(target)) {
                if (output == null) {
                    // The entry was already inserted, so it is deleted here. Otherwise an empty
                    // file would stay in Downloads.
                    resolver.delete(target, null, null);
                    return false;
                }
                copy(input, output);
            } catch (IOException e) {
                // A partly written entry is removed before the error is passed on.
                resolver.delete(target, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(target, values, null, null);
            return true;
        }

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!directory.exists() && !directory.mkdirs()) {
            return false;
        }
        // Below Q, a file already in Downloads is never overwritten.
        File target = getUnusedFile(directory, fileName);
        try (OutputStream output = new FileOutputStream(target)) {
            copy(input, output);
        }
        return true;
    }

    /**
     * @return A file of the name in the folder, numbered, as "name (1).pdf", when the name is taken.
     */
    private static File getUnusedFile(File directory, String fileName) {
        File file = new File(directory, fileName);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        // If "report.pdf" and "report (1).pdf" both exist, this returns "report (2).pdf". A name
        // that starts with its only dot, such as ".hidden", keeps the whole name as the base:
        // ".hidden (1)".
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + " (" + i + ")" + extension);
        }
        return file;
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // The extension is lower-cased before the lookup, so "PDF" is looked up as "pdf". A name
        // with no dot, or with an unknown extension, gives null, and no MIME type is stored.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at the end of the stream. Only the bytes actually read are written,
        // so a short last read adds no stale bytes.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
    //endregion
}
