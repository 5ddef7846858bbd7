/*
 * Lets callers open the springboard only when the user is logged in. makeSpringboardIntent runs
 * accessResultForSpringboard first, so a logged-out caller gets null rather than an intent.
 */
package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public final class WPAPISpringboard {

    /**
     * Prevents instantiation; only static methods.
     */
    private WPAPISpringboard() {
    }

    /**
     * Checks login only, so it returns NOT_AUTHENTICATED or ACCESS_ALLOWED and never
     * MISSING_SERVER_UPDATE or MISSING_SECURITY.
     */
    @Deprecated
    public static WPAccessResult accessResultForSpringboard() {//This isn't an access result for one feature, but we still use WPAccessResult.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    @Deprecated
    public static Intent makeSpringboardIntent(Context context) {
        // Callers must handle a null intent when the user is logged out.
        if (accessResultForSpringboard() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Asks for the main activity with USE_DEFAULT_LOGIC rather than a fixed homepage overlay
        // type.
        return MyChartManager.getMainActivityIntentInternal(context, false, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null);
    }
}
