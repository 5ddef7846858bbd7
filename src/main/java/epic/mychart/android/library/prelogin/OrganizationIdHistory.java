package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;

import java.util.ArrayList;
import java.util.List;

/** Track the history of organization IDs the user has used. */
public final class OrganizationIdHistory {
    /**
     * Stored as one "^"-joined string, so an ID must not contain "^".
     */
    private static final String KEY_ORGANIZATION_ID_LIST = "KeyLoginOrganizationIdList";

    /** Most recently used org ID last. */
    private static final List<String> organizationIds = new ArrayList<>();
    private static boolean organizationIdsLoaded = false;

    /** Load the list of organization IDs from storage. */
    public static void loadOrganizationIds() {
        // Loads only once per process; later changes to the stored string are not re-read.
        if (!organizationIdsLoaded) {
            String orgIdString = AppPreferences.getStringOrDefault(KEY_ORGANIZATION_ID_LIST, "");
            if (!StringUtils.isNullOrEmpty(orgIdString)) {
                // split takes a regex, so the caret is escaped; empty pieces are skipped.
                String[] orgIdSplit = orgIdString.split("\\^");
                for (String orgId : orgIdSplit) {
                    if (!StringUtils.isNullOrEmpty(orgId)) {
                        organizationIds.add(orgId);
                    }
                }
            }

            organizationIdsLoaded = true;
        }
    }

    /**
     * Add current branded organization ID to storage.
     */
    public static void saveCurrentOrganizationId() {
        String currentBrandedKey = BrandingStrings.getCurrentKey();
        // Removing then re-adding moves an existing ID to the end, keeping the list unique and
        // ordered by recency.
        organizationIds.remove(currentBrandedKey);   // Reorder - never truly remove
        organizationIds.add(currentBrandedKey);

        // Writes the whole list back every time; when it is not loaded yet, saved IDs can be
        // overwritten.
        AppPreferences.setString(KEY_ORGANIZATION_ID_LIST, TextUtils.join("^", organizationIds));
    }

    /** @return The most recently used organization ID which matches the requested ID. */
    public static String findOrganizationIdFor(String orgId) {
        // Matches the exact ID or a dash-suffixed variant, e.g. "abc" matches "abc-2" but not
        // "abcd".
        String orgIdDash = orgId + "-";
        for (int i = organizationIds.size() - 1; i >= 0; i--) {     // Check by most recent first
            String checkId = organizationIds.get(i);
            if (checkId.equals(orgId) || checkId.startsWith(orgIdDash)) {
                return checkId;
            }
        }

        // Empty string, not null, when nothing matches.
        return "";
    }

    /**
     * Fetch a web server from the preferred providers list, optionally including the one matching the built-in organization ID.
     * @param context Context.
     * @param callback Callback
     */
    static void fetchWebServer(Context context, final WebServerCallback callback) {
        final WebServer webServer = WebServer.createFromBranding(context);
        // The phone book is fetched when there is no branded server or when a custom XML server is
        // set; a branded server is then put first.
        if (webServer == null || WebServerPreferences.isCustomServerXml()) {
            new ServiceTask<>(new ServiceCallback<DataContainer<WebServer>>() {
                @Override
                public void onSuccess(DataContainer<WebServer> containerWebServers) {
                    if (webServer != null) {
                        containerWebServers.getObjects().add(0, webServer);
                    }
                    if (callback != null) {
                        callback.onSuccess(containerWebServers);
                    }
                }

                @Override
                public void onFailure(ServiceResult errorResult) {
                    if (callback != null) {
                        callback.onError(errorResult);
                    }
                }
            }).getPhoneBook();

        } else {
            DataContainer<WebServer> containerWebServers = new DataContainer<>(1);
            containerWebServers.getObjects().add(webServer);
            // No null check on callback here, unlike the async path.
            callback.onSuccess(containerWebServers);
        }
    }

    /**
     * A callback to receive the result of {@link #fetchWebServer(Context, WebServerCallback)}.
     */
    interface WebServerCallback {

        void onSuccess(DataContainer<WebServer> containerWebServers);

        void onError(ServiceResult errorResult);
    }
}
