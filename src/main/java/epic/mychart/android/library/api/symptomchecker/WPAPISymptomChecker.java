package epic.mychart.android.library.api.symptomchecker;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Class used by the Web Portal Module's Symptom Checker feature.
 * Checks for accessibility (User is logged in Server is updated w/ security enabled)
 * Creates and interacts with the SymptomCheckerActivity within the Web Portal Module.
 */
public final class WPAPISymptomChecker {

    /**
     * Prevents instantiation; only static methods.
     */
    private WPAPISymptomChecker() {
    }

    /**
     * Returns an enum describing if the SymptomChecker can be started.
     * Checks login, server support and the security point.
     * @return An enum containing the accessibility status of the symptom checker feature.
     */
    public static WPAccessResult accessResultForSymptomChecker() {
        // Checks run in order (login, server support, security point), and the first failure
        // determines the result.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if(!SpringboardFeature.SYMPTOMCHECKER.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        else if (!SpringboardFeature.SYMPTOMCHECKER.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Makes the Intent for starting the SymptomCheckerActivity.
     * This function does the accessibility logic.
     * @param context Context from the caller of this API
     * @return If accessible the Symptom Checker Intent is returned. If not accessible null is returned.
     */
    public static Intent makeSymptomCheckerIntent(Context context) {

        // Callers receive null for any non-allowed result and cannot tell which check failed
        // without calling accessResultForSymptomChecker.
        if (accessResultForSymptomChecker() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The target activity class comes from the SYMPTOMCHECKER feature definition.
        return new Intent(context, SpringboardFeature.SYMPTOMCHECKER.getActivityClass());
    }
}
