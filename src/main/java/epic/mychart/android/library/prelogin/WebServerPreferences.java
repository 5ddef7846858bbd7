package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.TermsState;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.List;
import java.util.Locale;

public final class WebServerPreferences {

    private static final String sPrefKeyWebServers = "Preference_Webservers";
    private static final String sSecondaryLoginPreference = "secondaryLoginMethod";

    ///
    /// Web server URL
    ///

    /**
     * Saves the Web Server ID for the given web server.
     * <p>
     * May update the Web Preferences here.
     */
    static void saveWebServer(WebServer webServer) {
        if (webServer != null) {
            saveWebServerOrgId(webServer.getOrgId());
        }
    }

    /**
     * Saves the raw orgId String.
     */
    static void saveWebServerOrgId(String orgId) {
        // Appends each ID with a trailing "^" only when it is not already stored, so repeated
        // saves do not duplicate.
        if (!TextHelper.isNullOrEmpty(orgId)) {
            String currentWebServers = AppPreferences.getStringOrDefault(sPrefKeyWebServers, "");
            if (!TextHelper.containsItem(currentWebServers, "^", orgId, true)) {
                currentWebServers = currentWebServers + orgId + "^";
            }
            AppPreferences.setString(sPrefKeyWebServers, currentWebServers);
        }
    }

    ///
    /// Secondary Login Method
    ///

    /**
     * Saves the value of secondary login method
     */
    static void saveSecondaryLoginMethod(LoginActivity.SecondaryLoginMethod secondaryLoginMethod) {
        // Stored as an int; getSecondaryLoginMethod defaults to 0 when nothing is saved.
        AppPreferences.setInt(sSecondaryLoginPreference, secondaryLoginMethod.getIntValue());
    }

    /**
     * @return The value for the secondary login method
     */
    static LoginActivity.SecondaryLoginMethod getSecondaryLoginMethod() {
        return LoginActivity.SecondaryLoginMethod.toSecondaryLoginMethod(AppPreferences.getIntOrDefault(sSecondaryLoginPreference, 0));
    }

    /**
     * Deletes the value of the last selected secondary login method
     */
    static void clearSecondaryLoginMethod() {
        AppPreferences.removeSysPreference(sSecondaryLoginPreference);
    }

    ///
    /// Custom Server
    ///

    /**
     * Get's the value for whether the custom server url is an xml url
     *
     * @return true if the custom server url ends with ".xml", false otherwise.
     */
    public static boolean isCustomServerXml() {
        String customServerUrl = AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer);
        if (!StringUtils.isNullOrEmpty(customServerUrl)) {
            Uri customServerUri = Uri.parse(customServerUrl);
            String lastPathSegment = customServerUri.getLastPathSegment();
            // Matches the last path segment case-insensitively; query strings are not part of it,
            // so "list.XML?x=1" counts.
            if (!StringUtils.isNullOrEmpty(lastPathSegment) &&
                    lastPathSegment.toLowerCase(Locale.US).endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a string of organizationIDs delimited by "^". These organization ids are of webservers previously used.
     *
     * @see WebServer#getOrgId()
     */
    static String getSavedWebServers(Context context) {
        // Branded apps always get their own organization ID added before reading, so the list is
        // never missing it.
        if (MyChartManager.isBrandedApp()) {
            saveWebServerOrgId(context.getString(R.string.Branding_OrganizationID));
        }
        return AppPreferences.getStringOrDefault(sPrefKeyWebServers, "");
    }

    /**
     * Same as {@link #getSavedWebServers(Context)}, but parses the values into a list of Strings.
     */
    static List<String> getWebServerList(Context context) {
        // Same "^" delimiter that saveWebServerOrgId writes.
        return CurrencyFormatter.splitToList(getSavedWebServers(context), "^".charAt(0));
    }

    /**
     * Saves the supplied list of WebServers -- in the order given -- by the organization IDs of the passed-in web servers.
     */
    static void saveWebServers(List<WebServer> webServers) {
        // Overwrites the whole stored list, which removes any server not passed in.
        StringBuilder webServerBuilder = new StringBuilder();
        for (WebServer server : webServers) {
            webServerBuilder.append(server.getOrgId());
            webServerBuilder.append('^');
        }
        AppPreferences.setString(sPrefKeyWebServers, webServerBuilder.toString());
    }

    ///
    /// Terms&Conditions
    ///

    /**
     * Checks to see if the terms and conditions have been updated.
     *
     * @return <b>true</b> if the terms and conditions have been updated, <b> false</b> if otherwise
     */
    public static boolean isTermsUpdateRequired() {
        // Only these three states require the user to accept terms again.
        TermsState termsState = Session.getTermsAndConditions();
        switch (termsState) {
            case PROXYDISCLAIMERONLY:
            case NEWTERMS:
            case UPDATEDTERMS:
                return true;
            default:
                return false;
        }
    }

}
