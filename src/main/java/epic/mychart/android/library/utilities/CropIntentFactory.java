package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Map;

import epic.mychart.android.library.customobjects.ExternalAttachment;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;

/**
 * Builds the intents that hand work to other apps (cropping a photo, writing an email, calling)
 * or that notifications open.
 */
public final class CropIntentFactory
{
    /**
     * The action is not one of Intent's documented constants, so whether any app handles it
     * depends on the device; the resolveActivity check below covers that.
     */
    private static final String CROP_ACTION = "com.android.camera.action.CROP";
    /**
     * These strings are the keys the values travel under in the notification intent; whatever
     * reads them has to use the same strings.
     */
    private static final String EXTRA_FROM = "epic.mychart.android.library.device.notificationactivity#from";
    private static final String EXTRA_NOTIFICATION_ID = "epic.mychart.android.library.utilities.NotificationUtil#pnidserver";
    private static final String EXTRA_ORG_ID = "epic.mychart.android.library.utilities.NotificationUtil#orgid";

    private CropIntentFactory()
    {
    }

    /**
     * Creates an intent that asks a photo editor to crop the image to the given size.
     *
     * @param context         The context to start from.
     * @param source          The image to crop.
     * @param width           The width of the cropped image, in pixels.
     * @param height          The height of the cropped image, in pixels.
     * @param pendingFiles    Where the new file that receives the cropped image is recorded, under
     *                        its content URI; null when the crop replaces the source.
     * @param overwriteSource Whether the cropped image replaces the source file instead of going
     *                        to a new file.
     * @return The intent, whose {@link MediaStore#EXTRA_OUTPUT} holds the URI that receives the
     * cropped image, or null when no app on the device can crop.
     */
    public static Intent createCropIntent(Context context, ExternalAttachment source, int width, int height,
                                          Map<String, ExternalFile> pendingFiles, boolean overwriteSource)
    {
        Uri sourceUri = source.getContentUri(context);
        Uri outputUri;
        // With no map to record a new file in, the cropped image also goes back to the source URI.
        if (overwriteSource || pendingFiles == null)
        {
            outputUri = sourceUri;
        }
        else
        {
            // A temporary file that could not be created gives null before anything is put in
            // pendingFiles.
            ExternalFile output = new ExternalFile(context, ExternalFile.StorageType.TEMPORARY, source.getExtension());
            if (!output.exists())
            {
                return null;
            }
            outputUri = output.getContentUri(context);
            // Keyed by the URI's string form, the same URI the intent carries in EXTRA_OUTPUT.
            pendingFiles.put(outputUri.toString(), output);
        }

        Intent intent = new Intent(CROP_ACTION);
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect and output share width and height, so the crop frame has the output's shape: 300
        // by 200 gives a 3:2 frame and a 300 by 200 image.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        // The image comes back through the output URI, not as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The cropping app needs to read the source and write the output, both content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When null is returned here, the new file stays recorded in pendingFiles.
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            return null;
        }
        return intent;
    }

    /**
     * Creates an intent for a mailto:, tel: or sms: link.
     *
     * @param uri     The link.
     * @param subject The subject of an email, or null for the link's own.
     * @return The intent that writes the email or message, or dials the number.
     */
    public static Intent createIntentForUri(Uri uri, String subject)
    {
        String scheme = uri.getScheme();
        Intent intent;
        // Dialing needs no call permission; every other scheme, sms and mailto alike, goes through
        // SENDTO.
        if ("tel".equalsIgnoreCase(scheme))
        {
            intent = new Intent(Intent.ACTION_DIAL, uri);
        }
        else
        {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
            // Only an email takes a subject; null or empty leaves the link's own.
            if ("mailto".equalsIgnoreCase(scheme) && !TextHelper.isNullOrEmpty(subject))
            {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }
        return intent;
    }

    /**
     * Creates the intent that a push notification opens; the notification screen fetches the
     * notification's details by its id from its organization.
     *
     * @param wprID       The organization that sent the notification.
     * @param deeplinkURL The notification's id, or empty.
     */
    public static Intent getNotificationIntent(Context context, String wprID, String deeplinkURL)
    {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(EXTRA_FROM, "PushNotifications");
        // deeplinkURL goes under the notification id key, and wprID under the organization key.
        intent.putExtra(EXTRA_NOTIFICATION_ID, deeplinkURL);
        intent.putExtra(EXTRA_ORG_ID, wprID);
        return intent;
    }

    /**
     * Creates the intent that the ongoing video visit notification opens: it brings the running
     * visit back to the front.
     */
    public static Intent getVideoVisitIntent(Context context)
    {
        Intent intent = new Intent(context, VidyoVisitActivity.class);
        // REORDER_TO_FRONT reuses a running visit activity instead of starting a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
