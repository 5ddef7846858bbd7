package epic.mychart.android.library.api.evisit;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public final class WPAPIEVisit {
    private WPAPIEVisit() {
    }

    /**
     * This method allows the host app to determine if access to the Evisit feature is available.
     *
     * @return The access result for the Evisit feature.
     */
    public static WPAccessResult accessResultForEvisit() {
        // It's not logged in
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.EVISIT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.EVISIT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Call this method to make an intent that can be started to take the user to the Evisit view. This intent will be null if the user cannot access the Evisit feature.
     *
     * @param context The current Context.
     * @return The Evisit Activity Intent, or null if the user can't navigate there.
     */
    public static Intent makeEvisitIntent(Context context) {
        // Any denial gives null, so the caller must check the result before starting an activity
        // with it.
        if (accessResultForEvisit() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Make the Evisit intent
        return new Intent(context, SpringboardFeature.EVISIT.getActivityClass());
    }
}
