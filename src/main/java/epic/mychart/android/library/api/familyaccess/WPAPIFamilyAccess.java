package epic.mychart.android.library.api.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class WPAPIFamilyAccess {
    private WPAPIFamilyAccess() {
    }

    /**
     * This method allows the host app to determine if Family Access is available.
     *
     * @return The access result for the Family Access feature.
     */
    public static WPAccessResult accessResultForFamilyAccess() {
        // Checks run in order: login, then server support, then the feature flag, which is
        // reported as MISSING_SECURITY.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.FAMILY_ACCESS.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Call this method to make an intent that can be started to take the user to the Family Access view. This intent will be null if the user cannot access the Family Access feature.
     *
     * @param context The current Context
     * @return The Family Access Activity Intent, or null if the user can't navigate there.
     */
    public static Intent makeFamilyAccessIntent(Context context) {
        if (accessResultForFamilyAccess() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The intent is built by the activity's own factory rather than from a SpringboardFeature
        // activity class.
        return WebFamilyAccessActivity.newIntent(context);
    }
}
