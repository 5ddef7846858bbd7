package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.Map;

/**
 * API of the application's deep link handling, which opens the screen that a deep link names.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    /**
     * Handles an "epichttp" deep link URL.
     * @param context The context
     * @param person The person the link is opened for (Optional - may pass null)
     * @param url The deep link URL
     * @param orgId The ID of the organization the link comes from (Optional - may pass null)
     */
    void handleDeepLink(final Context context, final IPEPerson person, final String url, final String orgId);

    /**
     * Launches the activity of a named deep link.
     * @param context The context
     * @param person The person the link is opened for
     * @param deepLinkName The name of the deep link
     * @param deepLinkParameters The parameters of the deep link (Optional - may pass null)
     */
    void launchDeepLink(final Context context, final IPEPerson person, final String deepLinkName, final String deepLinkParameters);

    /**
     * Opens a deep link.
     * @param context The context
     * @param person The person the link is opened for
     * @param deepLink The deep link
     * @param navTitle The title of the screen opened (Optional - may pass null)
     */
    void openDeepLink(final Context context, final IPEPerson person, final String deepLink, final String navTitle);

    /**
     * Builds the URL of a deep link.
     * @param action The action the deep link opens
     * @param parameters The parameters of the deep link
     * @return The deep link URL, or null when no URL can be built
     */
    String buildDeepLinkUrl(final String action, final Map<String, String> parameters);

    /**
     * Gets the Intent that opens a deep link URL.
     * @param url The deep link URL
     * @param person The person the link is opened for
     * @param context The context
     * @return The Intent that opens the deep link, or null when it cannot be opened
     */
    Intent getDeepLinkIntent(final String url, final IPEPerson person, final Context context);
}
