package epic.mychart.android.library.api.premiumbilling;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class WPAPIPremiumBilling {
    private WPAPIPremiumBilling() {
    } //Private constructor to prevent instantiating the class.

    /**
     * Determines if a user has access to the Premium Billing feature.
     * 
     * @return WPAccessResult The state of the user's access to the Premium Billing feature.
     */
    public static WPAccessResult accessResultForPremiumBilling() {
        // Order matters: authentication first, then server support, then security, so only the
        // first failing check is reported.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (!SpringboardFeature.PREMIUM_BILLING.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (!SpringboardFeature.PREMIUM_BILLING.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;

        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an Intent to show Premium Billing, or null if the user does not have
     * access to view Premium Billing.
     * 
     * @return Returns an Intent to show Premium Billing, or null if the user cannot view Premium Billing.
     */
    public static Intent makePremiumBillingIntent(Context context) {
        // Returns null for any non-allowed result rather than an intent that would open a blocked
        // screen.
        if (WPAPIPremiumBilling.accessResultForPremiumBilling() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return new Intent(context, SpringboardFeature.PREMIUM_BILLING.getActivityClass());
    }
}
