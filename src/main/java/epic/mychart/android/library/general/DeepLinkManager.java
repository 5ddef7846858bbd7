package epic.mychart.android.library.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.pushnotifications.PushNotificationData;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Opens the app's own links, such as epichttp://HealthSummary?wprid=123: the host names the
 * feature to open and the query holds its parameters. A link from a push notification waits as the
 * pending deep link until the app can open it.
 */
public final class DeepLinkManager
{
    /**
     * The scheme of the app's own links.
     */
    public static final String SCHEME = "epichttp";

    /**
     * One handler for the whole process: setHandler replaces it and clearHandler removes it.
     */
    private static DeepLinkHandler sHandler;

    private DeepLinkManager()
    {
    }

    /**
     * The outcome of opening a link.
     */
    public enum LaunchResult
    {
        /** The feature was opened, or the host app handled the link. */
        LaunchSuccess,
        /** The text is not one of the app's links. */
        NotDeepLink,
        /** The link names no feature of the app. */
        FeatureNotSupported,
        /** The feature is off for this organization or the patient may not use it. */
        FeatureNotAvailable
    }

    /**
     * The link modes whose names differ from the feature they open.
     */
    public enum DeepLinkMode
    {
        /**
         * The host MobilePersonalize does not match PERSONALIZE by the underscore rule of
         * getFeatureForUrl, so it is mapped here.
         */
        MOBILE_PERSONALIZE("MobilePersonalize", SpringboardFeature.PERSONALIZE);

        private final String mode;
        private final SpringboardFeature feature;

        DeepLinkMode(String mode, SpringboardFeature feature)
        {
            this.mode = mode;
            this.feature = feature;
        }

        /**
         * @return The host of the links of this mode.
         */
        public String getMode()
        {
            return mode;
        }

        public SpringboardFeature getFeature()
        {
            return feature;
        }
    }

    /**
     * A host app that wants to handle the app's links itself.
     */
    public interface DeepLinkHandler
    {
        /**
         * @param parameters The link's feature, under "mode", and its query parameters.
         * @return Whether the host app handled the link; if not, the app opens the feature.
         */
        boolean onDeepLinkInvoked(Map<String, String> parameters);
    }

    public static void setHandler(DeepLinkHandler handler)
    {
        sHandler = handler;
    }

    public static void clearHandler()
    {
        sHandler = null;
    }

    //region Pending deep link

    /**
     * @return Whether a link from a push notification waits to be opened.
     */
    public static boolean isDeepLinkAvailable()
    {
        // The pending link is the URL kept in PushNotificationData; null or empty means there is
        // none.
        return !TextHelper.isNullOrEmpty(PushNotificationData.getInstance().getUrl());
    }

    /**
     * @return The feature and parameters of the pending link; empty when there is none.
     */
    public static Map<String, String> getPendingParameters()
    {
        return getParameters(PushNotificationData.getInstance().getUrl());
    }

    /**
     * Drops the pending link.
     */
    public static void reset()
    {
        PushNotificationData.getInstance().clearUrl();
    }

    /**
     * Opens the pending link.
     *
     * @param activity        The screen to open it from.
     * @param finishOnSuccess Whether that screen closes once the link is open.
     * @return How opening the link went.
     */
    public static LaunchResult launchPendingDeepLink(Activity activity, boolean finishOnSuccess)
    {
        String url = PushNotificationData.getInstance().getUrl();
        // Cleared before opening, so the link is opened at most once, even when opening fails.
        reset();
        LaunchResult result = launchUrl(activity, url, null);
        if (result == LaunchResult.LaunchSuccess && finishOnSuccess)
        {
            // Only a success closes the screen; on failure it stays to show
            // getLaunchFailureMessage.
            activity.finish();
        }
        return result;
    }

    //endregion

    //region Links

    /**
     * @return Whether the text is one of the app's links.
     */
    public static boolean isDeepLink(String url)
    {
        if (TextHelper.isNullOrEmpty(url))
        {
            return false;
        }
        // The scheme is compared ignoring case; text with no scheme gives null, which never
        // matches.
        return SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    /**
     * Opens the link, ignoring how it went.
     */
    public static void launchUrlSimple(Context context, String url)
    {
        launchUrl(context, url, null);
    }

    /**
     * Opens the link: the host app's handler gets it first, then the feature it names opens for
     * the person.
     *
     * @param person The person to open the feature for, or null for the current one.
     * @return How opening the link went.
     */
    public static LaunchResult launchUrl(Context context, String url, IWPPerson person)
    {
        if (!isDeepLink(url))
        {
            return LaunchResult.NotDeepLink;
        }
        // The handler sees every link of the scheme, even one that names no feature; returning
        // false lets the app open it.
        if (sHandler != null && sHandler.onDeepLinkInvoked(getParameters(url)))
        {
            return LaunchResult.LaunchSuccess;
        }
        SpringboardFeature feature = getFeatureForUrl(url);
        if (feature == null)
        {
            return LaunchResult.FeatureNotSupported;
        }
        Intent intent = launchUrlForPerson(context, feature, url, person);
        if (intent == null)
        {
            return LaunchResult.FeatureNotAvailable;
        }
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return LaunchResult.LaunchSuccess;
    }

    /**
     * Builds the intent that opens the feature of the link, with the link's parameters as extras.
     *
     * @param person The person to open the feature for, or null for the current one.
     * @return The intent, or null when the feature is off or the person may not use it.
     */
    public static Intent launchUrlForPerson(Context context, SpringboardFeature feature, String url, IWPPerson person)
    {
        // A null person means the current one; the feature must be enabled for that person.
        IWPPerson target = person != null ? person : Session.getCurrentPerson();
        if (feature == null || !feature.isFeatureEnabled(target))
        {
            return null;
        }
        Intent intent;
        if (feature.isComponentFeature())
        {
            // A component feature may give no intent; the caller then reports FeatureNotAvailable.
            intent = feature.getComponentIntent(context, Session.getPatientContext());
        }
        else
        {
            intent = new Intent(context, feature.getActivityClass());
        }
        if (intent != null)
        {
            // Every parameter becomes a string extra, including the host under "mode".
            for (Map.Entry<String, String> parameter : getParameters(url).entrySet())
            {
                intent.putExtra(parameter.getKey(), parameter.getValue());
            }
            // The screens, and To Do's modifyIntent, read the query as this list.
            ArrayList<Parameter> queryParameters = new ArrayList<>();
            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames())
            {
                queryParameters.add(new Parameter(name, uri.getQueryParameter(name)));
            }
            // The same query as a Parameter list under "queryparameters"; the host is not in it.
            intent.putParcelableArrayListExtra("queryparameters", queryParameters);
            // Called last, so the feature sees all the extras.
            feature.modifyIntent(intent);
        }
        return intent;
    }

    /**
     * @return The feature the link's host names, or null when it names none.
     */
    public static SpringboardFeature getFeatureForUrl(String url)
    {
        String mode = getMode(url);
        if (TextHelper.isNullOrEmpty(mode))
        {
            return null;
        }
        for (DeepLinkMode deepLinkMode : DeepLinkMode.values())
        {
            if (deepLinkMode.getMode().equalsIgnoreCase(mode))
            {
                return deepLinkMode.getFeature();
            }
        }
        // Other hosts are the feature's name without underscores: HealthSummary opens
        // HEALTH_SUMMARY.
        String key = mode.replace("_", "").toLowerCase(Locale.US);
        for (SpringboardFeature feature : SpringboardFeature.values())
        {
            if (feature.name().replace("_", "").toLowerCase(Locale.US).equals(key))
            {
                return feature;
            }
        }
        return null;
    }

    /**
     * Adds the parameters to the link's query.
     */
    public static String appendToAppUrl(String url, HashMap<String, String> params)
    {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet())
        {
            // Appended even when the key is already in the query, so a key may then appear twice.
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * @return The message telling the user why the link did not open, or null after a success.
     */
    public static String getLaunchFailureMessage(Context context, LaunchResult result)
    {
        if (result == LaunchResult.LaunchSuccess)
        {
            return null;
        }
        // Every failure, whatever its kind, gets the same message.
        return context.getString(R.string.wp_deeplink_notsupported);
    }

    private static String getMode(String url)
    {
        if (TextHelper.isNullOrEmpty(url))
        {
            return null;
        }
        return Uri.parse(url).getHost();
    }

    /**
     * @return The link's feature, under "mode", and its query parameters.
     */
    private static Map<String, String> getParameters(String url)
    {
        Map<String, String> parameters = new HashMap<>();
        if (TextHelper.isNullOrEmpty(url))
        {
            return parameters;
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null)
        {
            parameters.put("mode", uri.getHost());
        }
        // An opaque URI has no query names to read, so only its host is taken.
        if (uri.isHierarchical())
        {
            for (String name : uri.getQueryParameterNames())
            {
                // A name that repeats keeps only its first value.
                parameters.put(name, uri.getQueryParameter(name));
            }
        }
        return parameters;
    }

    //endregion
}
