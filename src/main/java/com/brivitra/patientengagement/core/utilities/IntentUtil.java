package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helpers for building intents and checking that an app can handle them.
 */
public class IntentUtil {

    private IntentUtil() {
    }

    /**
     * @return true if an app on the device can handle the intent.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // Finding a handler through either resolveActivity or the default-only query is enough to
        // count.
        return intent.resolveActivity(context.getPackageManager()) != null
                || !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * @return true if an app on the device can handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    /**
     * @return An intent that views the URL in the app that handles it, usually the browser. A URL
     * without a scheme is taken as an http URL.
     */
    public static Intent getBrowserIntent(String url) {
        String target = url == null ? "" : url.trim();
        if (!target.isEmpty() && Uri.parse(target).getScheme() == null) {
            target = "http://" + target;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(target));
    }

    /**
     * @return An intent that views the URL in the app that handles it.
     */
    public static Intent getUrlIntent(String url) {
        return getBrowserIntent(url);
    }

    /**
     * @return An intent that views the URL in the app that handles it, or null for an empty URL.
     */
    public static Intent createIntentForUrl(String url) {
        // Unlike getBrowserIntent, a null or blank URL gives no intent here.
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return null;
        }
        return getBrowserIntent(url);
    }
}
