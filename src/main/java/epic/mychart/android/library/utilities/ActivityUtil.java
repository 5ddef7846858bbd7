package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.custominterfaces.ResultCallback;
import epic.mychart.android.library.customobjects.ExternalAttachment;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Questions about the device and its settings, and file work done for a screen.
 */
public final class ActivityUtil
{
    /**
     * The number of bytes copied per read, 8 KiB.
     */
    private static final int COPY_BUFFER_SIZE = 8192;

    /**
     * Only static methods; there are no instances.
     */
    private ActivityUtil()
    {
    }

    /**
     * Which of the hardware a video visit needs the device has.
     */
    public enum AlertKey
    {
        ALL_HARDWARE_PRESENT,
        NO_CAMERA,
        NO_MICROPHONE,
        NO_CAMERA_OR_MICROPHONE
    }

    /**
     * Told how saving a file for the user went.
     */
    public interface DownloadCallback
    {
        void onSuccess();

        void onFailure();
    }

    //region Device

    /**
     * @return Which of the camera and microphone that a video visit needs the device has.
     */
    public static AlertKey getVideoHardwareStatus(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean hasMicrophone = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        if (hasCamera && hasMicrophone)
        {
            return AlertKey.ALL_HARDWARE_PRESENT;
        }
        else if (hasMicrophone)
        {
            return AlertKey.NO_CAMERA;
        }
        else if (hasCamera)
        {
            return AlertKey.NO_MICROPHONE;
        }
        return AlertKey.NO_CAMERA_OR_MICROPHONE;
    }

    public static boolean hasCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * @return Whether no device policy has turned the camera off.
     */
    public static boolean isCameraAllowed()
    {
        Context context = MyChartManager.applicationContext;
        // Before the library has an application context, the camera is reported as allowed.
        if (context == null)
        {
            return true;
        }
        DevicePolicyManager policyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Passing null asks whether any device admin has disabled the camera. A missing policy
        // service is read as the camera being allowed.
        return policyManager == null || !policyManager.getCameraDisabled(null);
    }

    /**
     * @return Whether the photos the app takes or picks can be stored, which needs the external
     * storage.
     */
    public static boolean canAccessPhotos()
    {
        return isExternalStorageAvailable();
    }

    public static boolean isExternalStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return Whether the screen is large or extra large in Android's size classes.
     */
    public static boolean isLargeScreen(Context context)
    {
        // screenLayout packs several fields, so the mask keeps only the size class. Size classes
        // are ordered small, normal, large, xlarge, so ">= LARGE" covers both large and extra
        // large, and an undefined size (0) counts as not large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return Whether the device is a tablet: its shorter side is at least 600 dp.
     */
    public static boolean isTablet(Context context)
    {
        // This uses the smallest width, not the size class, so a device can be a tablet here and
        // still not be large for isLargeScreen.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context)
    {
        return !isTablet(context);
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return Whether the user has turned off the screen's auto-rotation.
     */
    public static boolean isOrientationLocked(Context context)
    {
        // When the setting cannot be read, the default of 0 makes the orientation count as locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    }

    /**
     * @return Whether the device can read fingerprints and the user has enrolled one.
     */
    public static boolean supportsFingerprint(FragmentActivity activity)
    {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activity);
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * @return Whether the device can read fingerprints, whether or not one is enrolled.
     */
    public static boolean hasFingerprintHardware(Context context)
    {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    //endregion

    //region Content

    /**
     * Queries the content provider for the URI.
     *
     * @return A cursor on the URI's first row, or null when the URI has no rows or is not a
     * content URI. The caller closes it.
     */
    public static Cursor getCursor(Uri uri, Context context)
    {
        // Only content URIs are queried; file and other schemes give null.
        if (uri == null || !"content".equals(uri.getScheme()))
        {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null)
        {
            return null;
        }
        // An empty cursor is closed here, so a null result never leaves an open cursor behind.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Copies the attachment's content to a file of the app, in the background, so that it has a
     * file path.
     *
     * @param activity  The screen that waits for the copy.
     * @param source    The attachment whose content is copied.
     * @param permanent Whether the copy is kept, rather than stored with the temporary files.
     * @param callback  Told when the copy starts, and when it is done or failed, on the main thread.
     */
    public static void downloadAttachment(final FragmentActivity activity, final ExternalAttachment source, final boolean permanent, final ResultCallback callback)
    {
        // The background thread and the new attachment hold only the application context, not the
        // activity.
        final Context context = activity.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // This update runs on the caller's thread, before the copy starts.
        callback.onUpdate(source);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ExternalFile.StorageType storageType = permanent ? ExternalFile.StorageType.PERMANENT : ExternalFile.StorageType.TEMPORARY;
                final ExternalFile copy = ExternalFile.createFromUri(context, storageType, source.getContentUri(context));
                // Both outcomes are posted to the main thread. The copy is null or missing when
                // the content could not be read or written.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (copy == null || !copy.exists())
                        {
                            callback.onFailure(new IOException("The attachment could not be copied."));
                        }
                        else
                        {
                            ExternalAttachment attachment = new ExternalAttachment(context, copy);
                            // The copy keeps the source's attachment type, because a new
                            // attachment is built around the copied file.
                            attachment.setAttachmentType(source.getAttachmentType());
                            callback.onSuccess(attachment);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Saves the data as a file in the app's downloads folder, where the user can open it.
     *
     * @param activity The screen that saves the file.
     * @param name     The file name, without extension.
     * @param ext      The file extension.
     * @param data     The content of the file.
     * @param callback Told whether the file was saved.
     */
    public static void saveAttachment(Activity activity, String name, String ext, byte[] data, DownloadCallback callback)
    {
        OutputStream output = null;
        try
        {
            // An existing file with the same name is overwritten. A downloads folder that cannot
            // be made is reported as a failure.
            output = new FileOutputStream(createDownloadFile(activity, name, ext));
            output.write(data);
            output.flush();
            callback.onSuccess();
        }
        catch (IOException e)
        {
            callback.onFailure();
        }
        finally
        {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Copies the file into the app's downloads folder, where the user can open it.
     *
     * @param activity The screen that saves the file.
     * @param baseName The file name, without extension.
     * @param ext      The file extension.
     * @param path     The path of the file to copy.
     * @param callback Told whether the file was saved.
     */
    public static void downloadFile(Activity activity, String baseName, String ext, String path, DownloadCallback callback)
    {
        // A missing path fails before any file is created.
        if (TextHelper.isNullOrEmpty(path) || !new File(path).exists())
        {
            callback.onFailure();
            return;
        }
        InputStream input = null;
        OutputStream output = null;
        try
        {
            // The source is opened before the download file, so an unreadable source never creates
            // an empty file in the downloads folder.
            input = new FileInputStream(path);
            output = new FileOutputStream(createDownloadFile(activity, baseName, ext));
            copy(input, output);
            callback.onSuccess();
        }
        catch (IOException e)
        {
            callback.onFailure();
        }
        finally
        {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    private static File createDownloadFile(Context context, String name, String ext) throws IOException
    {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir gives null when shared storage is not available. The folder is
        // created on first use.
        if (directory == null || (!directory.exists() && !directory.mkdirs()))
        {
            throw new IOException("The downloads folder is not available.");
        }
        // For example, name "report" with ext "pdf" gives "report.pdf". A null or empty extension
        // gives just "report", with no trailing dot.
        String fileName = TextHelper.isNullOrEmpty(ext) ? name : name + "." + TextHelper.toLowerCase(ext);
        return new File(directory, fileName);
    }

    private static void copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int read;
        // read returns -1 only at the end of the stream. Only the bytes read are written, because
        // the last read may fill part of the buffer. For example, 20000 bytes are written as 8192,
        // 8192 and 3616.
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    /**
     * Copies the certificate bundle of a raw resource into a file of the app, for libraries that
     * read certificates from a file.
     *
     * @param rawResource The certificate bundle.
     * @param fileName    The name of the file in the app's files folder.
     * @param replace     Whether an existing file is written again, as after an app update.
     * @return The path of the file, or null when it could not be written.
     */
    public static String readCertificates(InputStream rawResource, String fileName, boolean replace, Activity activity)
    {
        File file = new File(activity.getFilesDir(), fileName);
        // An existing file is reused without reading the resource. The caller still owns
        // rawResource, which is never closed here.
        if (file.exists() && !replace)
        {
            return file.getAbsolutePath();
        }
        OutputStream output = null;
        try
        {
            output = new FileOutputStream(file);
            copy(rawResource, output);
            return file.getAbsolutePath();
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            IOUtils.closeQuietly(output);
        }
    }

    //endregion

    /**
     * The current patient's items have changed: the alerts, whose counts show as badges, are loaded
     * again.
     */
    public static void refreshBadges(Activity activity)
    {
        AlertCache.getInstance().refreshAccount(activity, Session.getCurrentPatientAccess());
    }
}
