package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.community.CommunityUpdateStatusResponse;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.community.WebCommunityUpdateMyAccountsActivity;
import epic.mychart.android.library.customobjects.CircularAvatarDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageIdentity;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CommunityUtil class to help with community related actions
 */

public final class CommunityUtil {

    /**
     * enum to associate each load org/linked org link result with a case number.
     */
    public enum CommunityUpdateResult {
        /**
         * The ints, not the ordinals, are what getEnum matches, so the gap before 1000 is fine;
         * each value must stay unique or getEnum returns the first match.
         */
        Blank(0),
        Success(1),
        SessionTokenRequested(2),
        SessionTokenObtained(3),
        SessionTokenFailed(4),
        TicketObtained(5),
        TicketFailed(6),
        DataRequestFailed(7),
        MissingDataDueToInactiveAccount(1000);

        private int _value;

        CommunityUpdateResult(int value) {
            _value = value;
        }

        /**
         * Retrieve the numeric value associated with an Enum instance
         * @return int associated with a CommunityUpdateResult instance
         */
        public int getValue() {
            return _value;
        }

        /**
         * Retrieve the CommunityUpdateResult Enum instance from the numeric value
         * @param value int representing an Enum instance
         * @return Enum who's numeric value matches the passed integer
         */
        public static CommunityUpdateResult getEnum(int value) {
            // Linear scan over all values. Any unmatched int, including negatives, falls back to
            // Blank, so callers never get null.
            for (CommunityUpdateResult r : CommunityUpdateResult.values()) {
                if (r._value == value) {
                    return r;
                }
            }
            return CommunityUpdateResult.Blank;
        }
    }

    /**
     * enum to associate each community status with a case number.
     */
    public enum CommunityStatus {
        NoStatus(0),
        CommunityInactive(1),
        Prompt(2),
        CommunityActive(3);

        private int _value;

        CommunityStatus(int value) {
            _value = value;
        }

        /**
         * Retrieve the CommunityStatus Enum instance from the numeric value
         *
         * @param value int representing an Enum instance
         * @return Enum who's numeric value matches the passed integer
         */
        public static CommunityStatus getEnum(int value) {
            // Unmatched ints fall back to NoStatus rather than null, so an unknown server status
            // reads as no status.
            for (CommunityStatus s : CommunityStatus.values()) {
                if (s.getValue() == value) {
                    return s;
                }
            }
            return CommunityStatus.NoStatus;
        }

        /**
         * Retrieve the numeric value associated with an Enum instance
         *
         * @return int associated with a CommunityStatus instance
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Call this method to broadcast an update for the UI to refresh.
     *
     * @param context               Context where the broadcaster is called. Usually activity.
     */
    public static void broadcastConnectionUpdate(Context context) {
        // LocalBroadcastManager delivers only to receivers registered in this process, and this
        // intent carries no extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE"));
    }

    /**
     * Call this method to broadcast updating status
     *
     * @param context       Context for broadcasting to work
     * @param response      CommunityUpdateStatusResponse the response object
     * @param isUpdating    boolean indicating the status of updating connections
     */
    public static void broadcastUpdating(Context context, CommunityUpdateStatusResponse response, boolean isUpdating) {
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        Bundle bundle = new Bundle();
        // The response extra is left out when null, so receivers must cope with the key being
        // absent. The status flag is always present.
        if (response != null) {
            bundle.putSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE", response);
        }
        bundle.putBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS", isUpdating);
        // Both values are nested in one Bundle under this key, so receivers must read this bundle
        // rather than the intent's top-level extras.
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Call this method to broadcast a community data refresh status change.
     *
     * @param context   Context where this broadcast is called.
     * @param status    CommunityDataRefreshStatus indicating the new status notify.
     */
    public static void broadcastRefreshBanner(Context context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus status) {
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
        // The status goes in as an extra under this key; receivers read it back from the same key.
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Determine whether we can manage user's external accounts. We require the server flag, the patient flag, and whether on a mobile optimized
     * environment to enable this functionality.
     *
     * @return boolean indicating whether we can manage external accounts
     */
    public static boolean canManageExternalAccounts() {
        // All three checks must pass. They short-circuit left to right, so the patient flag is not
        // looked up when the server feature is off.
        return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS) &&
                Session.hasPatientFlag("MANAGEEXTERNALACCOUNTS", Session.getPatient()) &&
                WebLoginHelper.isMobileOptimizedJumpEnabled(Session.isUserProxy());
    }

    /**
     * Will return an intent to launch the manage/update accounts screen or null, if the intent should not be launched.
     *
     * @param context       Context where this will be called
     * @param updateContext CommunityUpdateContext letting downstream endpoints know the origin of a call
     * @return Intent to launch the manage/update accounts screen. Will return null if we shouldn't launch.
     */
    public static Intent getManageAccountsIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        // Callers must handle a null intent, which is returned whenever the three checks above
        // fail.
        if (!canManageExternalAccounts()) {
            return null;
        }
        Intent intent;
        // The home feature flag picks which of the two account screens is launched; both receive
        // the same update context.
        if (Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.H2GPPR2D2)) {
            intent = WebCommunityUpdateMyAccountsActivity.createUpdateIntent(context, updateContext);
        } else {
            intent = WebCommunityManageMyAccountsActivity.createLinkOrgIntent(context, updateContext);
        }

        return intent;
    }

    /**
     * Activates community. It does:
     *      - set the communitystatus value of 3
     *      - refreshes the account
     *
     * @param context   Context used to refresh the account
     */
    public static void activateCommunity(Context context) {
        // The status is stored first, then only the first patient access (index 0) is refreshed.
        Session.setCommunityConsentStatus(CommunityUtil.CommunityStatus.CommunityActive);
        AlertCache.getInstance().refreshAccount(context, Session.getPatientAccess(0));
    }

    /**
     * Checks a URL to see if the result represents success or a failure.
     *
     * @param url   the url string to parse
     * @return boolean to indicate success or failure
     */
    public static boolean isSuccessfulUrl(String url) {
        // Examples: a path ending in "err.asp" gives false, and "inside.asp?mode=error,list" gives
        // false. "inside.asp?mode=list,error" gives true, as does a URL with no path at all.
        Uri uri = Uri.parse(url);
        String lastPathSegment = uri.getLastPathSegment();
        if (!TextHelper.isNullOrEmpty(lastPathSegment)
                && lastPathSegment.equalsIgnoreCase("err.asp")) {
            return false;
        } else if (!TextHelper.isNullOrEmpty(lastPathSegment)
                && lastPathSegment.equalsIgnoreCase("inside.asp")) {
            String mode = uri.getQueryParameter("mode");
            if (mode != null) {
                // Only the first comma-separated mode is checked, case-insensitively. A mode such
                // as "error" in any later position still counts as success.
                String[] modes = mode.split(",");
                if (modes.length > 0 && modes[0].equalsIgnoreCase("error")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the organization logo into an image view.
     * @param context Context used for loading the image
     * @param organization The organization object to load the logo of
     * @param imageView ImageView to place the image into
     */
    public static void loadOrganizationImage(final Context context, final OrganizationInfo organization, final ImageView imageView) {
        // The colour is resolved once, before the async load, so the callback does not touch
        // resources.
        final int placeholderColor = UiCompat.getColorFromContext(context, R.color.wp_portrait_default_background);
        ImageLoader.loadImage(context, organization, new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmapDrawable, ImageIdentity identity) {
                // The same colour is passed for both arguments of the circular drawable.
                CircularAvatarDrawable imageBackground = new CircularAvatarDrawable(context, placeholderColor, placeholderColor);
                imageBackground.setThumbnail(bitmapDrawable.getBitmap());
                imageView.setImageDrawable(imageBackground);
            }

            @Override
            public void onImageError(ImageIdentity identity) {
                // For a non-external organization the image view keeps whatever it showed before
                // the error.
                if (organization.isExternal()) {
                    imageView.setImageResource(R.drawable.wp_external_h2g_organization);
                }
            }
        });
    }

    /**
     * Example: correlator "c1" and orgId "o7" add wprid=c1 and orgid=o7 to the URL through
     * DeepLinkManager.
     */
    public static String buildCommunityUrl(String url, String correlator, String orgId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("wprid", correlator);
        params.put("orgid", orgId);
        return DeepLinkManager.appendToAppUrl(url, params);
    }

    public static String getUpdatingPrefsName() {
        // The file name includes the server id and the user account id, so each account on each
        // server gets its own preference file.
        return "epic.mychart.android.library.utilities.COMMUNITY_DATA_ISUPDATING_PREFS_PREFIX" + Session.getServer().getOrgId() + Session.getUserAccountId();
    }

    /**
     * Stores a value indicating the updating status for a connected organization with this device.
     *
     * @param context   Context used to store local preference.
     * @param isSuccessful    If true, stores the correlator for the org; if false, clears any stored value for the org.
     * @param orgId     String indicating the org we are storing the data for.
     * @param correlator    String value to store. If null, the currently stored value is used; nothing happens if none is stored.
     */
    public static void storeUpdatingValue(Context context, Boolean isSuccessful, String orgId, String correlator) {
        // isSuccessful is a Boolean, and unboxing it below throws a NullPointerException if it is
        // null.
        SharedPreferences prefs = context.getSharedPreferences(getUpdatingPrefsName(), Context.MODE_PRIVATE);
        // With a null correlator the stored one is reused. If nothing is stored, the call does
        // nothing even when isSuccessful is false, because there is nothing to remove.
        if (correlator == null) {
            correlator = prefs.getString(orgId, null);
            if (correlator == null) {
                return;
            }
        }
        if (isSuccessful) {
            prefs.edit().putString(orgId, correlator).apply();
        } else {
            prefs.edit().remove(orgId).apply();
        }
    }

    /**
     * Gets all orgIds currently updating.
     *
     * @param context   Context used to grab preferences
     * @return List<String> a list of orgIds
     */
    public static List<String> getUpdatingKeys(Context context) {
        List<String> updating = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(getUpdatingPrefsName(), Context.MODE_PRIVATE);
        // Every key in the file is returned regardless of its value, so the file must hold nothing
        // but orgId entries.
        for(String orgId : prefs.getAll().keySet()) {
            updating.add(orgId);
        }
        return updating;
    }

    /**
     * Shows a toast notifying the user of successful and failing organization updates.
     * This lets the user know some organizations may not have updated successfully.
     *
     * @param context   which context the notification is occurring
     * @param successfulOrgs    the successful orgs
     * @param errorOrgs     the failed orgs
     */
    public static void showUpdateCompleteToast(Context context, String successfulOrgs, String errorOrgs) {
        boolean hasSuccessfulOrgs = !StringUtils.isNullOrEmpty(successfulOrgs);
        boolean hasErrorOrgs = !StringUtils.isNullOrEmpty(errorOrgs);
        String msg = "";
        // When both lists are null or empty, no toast is shown.
        if (!hasSuccessfulOrgs && !hasErrorOrgs) {
            return;
        } else if (hasSuccessfulOrgs && !hasErrorOrgs) {
            msg = context.getString(R.string.wp_community_update_complete_notification_title, Session.getBrandName(), successfulOrgs, Session.getUser().getNickname(), "");
        } else if (!hasSuccessfulOrgs && hasErrorOrgs) {
            // The error-only case uses the styled error toast and returns here, skipping the plain
            // toast below.
            ToastUtil.makeErrorToast(context, context.getString(R.string.wp_community_update_complete_with_error_notification_title, Session.getBrandName(), errorOrgs, Session.getUser().getNickname(), ""), Toast.LENGTH_LONG).show();
            return;
        } else if (hasSuccessfulOrgs && hasErrorOrgs) {
            msg = context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title, Session.getBrandName(), successfulOrgs, errorOrgs, Session.getUser().getNickname(), "");
        }
        // This point is reached only in the success-only and mixed cases, so msg is never the
        // empty initial value.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Helper method to determine if we are using async loading of community data or not.
     * @return boolean to indicate whether we should use async loading
     */
    public static boolean isAsyncLoading() {
        return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.H2GPP_ASYN_LOADING);
    }
}
