package epic.mychart.android.library.api.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * Specifies access to the billing features of the api.
 */
public final class WPAPIBilling {

    private WPAPIBilling() {
        // Do not allow external access.
    }

    /**
     * Returns an access result for the billing account list.
     */
    public static WPAccessResult accessResultForBillingAccountList() {
        // The checks run in a fixed order: authentication, then server support, then security. The
        // first check that fails decides the result, so an unauthenticated caller always gets
        // NOT_AUTHENTICATED.
        if (!CurrencyFormatter.isLoggedIn())
            return WPAccessResult.NOT_AUTHENTICATED;

        if (!SpringboardFeature.BILLING_ACCOUNTS_LIST.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;

        if (!SpringboardFeature.BILLING_ACCOUNTS_LIST.isSecurityEnabled())
            return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an access result for the patient estimates.
     */
    public static WPAccessResult accessResultForBillingEstimates() {
        // Same order of checks as the account list, applied to the patient estimates feature.
        if (!CurrencyFormatter.isLoggedIn())
            return WPAccessResult.NOT_AUTHENTICATED;

        if (!SpringboardFeature.PATIENT_ESTIMATES.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;

        if (!SpringboardFeature.PATIENT_ESTIMATES.isSecurityEnabled())
            return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an Intent that can be used to launch the billing accounts list screen.
     *
     * @param callingContext The Context whose application package will be used.
     */
    public static Intent makeBillingAccountListIntent(Context callingContext) {
        // Returns null instead of an intent whenever access isn't allowed. Callers need to
        // null-check it or call the access check first to learn why.
        if (accessResultForBillingAccountList() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        return new Intent(callingContext, SpringboardFeature.BILLING_ACCOUNTS_LIST.getActivityClass());
    }

    /**
     * Returns an Intent that can be used to launch the patient estimates screen.
     *
     * @param callingContext The Context whose application package will be used.
     */
    public static Intent makeBillingEstimatesIntent(Context callingContext) {
        // Returns null when estimates access is denied, so a caller can't launch a screen that
        // would fail.
        if (accessResultForBillingEstimates() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        return new Intent(callingContext, SpringboardFeature.PATIENT_ESTIMATES.getActivityClass());
    }

}
