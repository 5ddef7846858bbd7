package epic.mychart.android.library.api.onmyway;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * A set of methods used for OnMyWay.
 */

public class WPAPIOnMyWay {


    private WPAPIOnMyWay() {
    }

    /**
     * Returns a value describing whether OnMyWay is allowed by the API and system.
     *
     * @return A {@link WPAccessResult} describing the access for OnMyWay.
     */
    public static WPAccessResult accessResultForOnMyWay() {
        // Only authentication and server support are checked. Unlike the messages checks, there is
        // no security step, so MISSING_SECURITY is never returned here.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.ONMYWAY.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an intent to start the OnMyWay activity after verifying access.
     *
     * @param context The Context to be used when creating the intent.
     * @return An intent to start the OnMyWay activity.
     */
    public static Intent makeOnMyWayIntent(Context context) {
        // Returns null when access is denied, so callers must null-check before starting the
        // activity.
        if (WPAPIOnMyWay.accessResultForOnMyWay() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, SpringboardFeature.ONMYWAY.getActivityClass());
    }
}
