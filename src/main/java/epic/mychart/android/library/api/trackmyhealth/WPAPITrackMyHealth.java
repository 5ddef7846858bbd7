package epic.mychart.android.library.api.trackmyhealth;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * A class for allowing developers to get data from the TrackMyHealth section of MyChart.
 */
public final class WPAPITrackMyHealth {
    private WPAPITrackMyHealth() {
        //prevent explicit instantiation
    }

    /**
     * @return the WPAccessResult object which determines if the user can access Track My Health or not, and which reason if it cannot access it.
     */
    @SuppressWarnings("unused")
    public static WPAccessResult accessResultForTrackMyHealth() {
        // Order matters: login is checked first, then server support, then security, so a user who
        // lacks both server support and security is told MISSING_SERVER_UPDATE.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!SpringboardFeature.TRACK_MY_HEALTH.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!SpringboardFeature.TRACK_MY_HEALTH.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * @param context The context to launch the activity from
     * @return The launch-able Intent to the TrackMyHealth section of MyChart.
     */
    @SuppressWarnings("unused")
    public static Intent makeTrackMyHealthIntent(Context context) {
        // Callers get null for any result other than ACCESS_ALLOWED, so they must check before
        // starting the activity.
        if (accessResultForTrackMyHealth() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return new Intent(context, SpringboardFeature.TRACK_MY_HEALTH.getActivityClass());
        }
    }
}
