package epic.mychart.android.library.api.prelogin;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Used to access resources for the pre-login functions that support being unauthenticated.
 */
public class WPAPIPrelogin {

    /**
     * Every member is static, so this public constructor is never needed to use the class.
     */
    public WPAPIPrelogin() {
    }

    /**
     * Creates the intent for the sign up for a WebServer account functionality.
     *
     * @param context The context that will be used to create the Intent.
     * @return The intent for the sign up for a WebServer account functionality.
     */
    public static Intent makeSignUpIntent(Context context) {
        // Each intent builds its server from the app's branding at call time, so it reflects
        // whatever branding the context carries then.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.createFromBranding(context), AccountManagementWebViewActivity.AccountManagementType.SignUp);
    }

    /**
     * Creates the intent for the recover password for WebServer functionality.
     *
     * @param context The context that will be used to create the Intent.
     * @return The intent for the recover password for WebServer functionality.
     */
    public static Intent makeRecoverPasswordIntent(Context context) {
        // Same as sign-up except for the account management type, which selects the password
        // recovery flow.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.createFromBranding(context), AccountManagementWebViewActivity.AccountManagementType.PasswordRecovery);
    }

    /**
     * Creates the intent for the recover username functionality.
     *
     * @param context The context that will be used to create the Intent.
     * @return The intent for the recover username functionality.
     */
    public static Intent makeRecoverUsernameIntent(Context context) {
        // Same as sign-up except for the account management type, which selects the username
        // recovery flow.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.createFromBranding(context), AccountManagementWebViewActivity.AccountManagementType.UsernameRecovery);
    }

    /**
     * Creates an intent for reset password on maximum password exceeded functionality.
     *
     * @param context The context that will be used to create the Intent.
     * @return The intent for reset password on maximum password exceeded functionality.
     */
    public static Intent makeResetPasswordOnMaxPasswordAttemptsExceededIntent(Context context) {
        // None of these intents checks authentication, since they serve users who are not signed
        // in.
        return AccountManagementWebViewActivity.createIntent(context, WebServer.createFromBranding(context), AccountManagementWebViewActivity.AccountManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded);
    }

}
