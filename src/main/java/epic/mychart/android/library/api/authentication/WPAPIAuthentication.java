package epic.mychart.android.library.api.authentication;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DeviceManager;

/**
 * Specifies access to the authentication features of the api.
 */
public final class WPAPIAuthentication {
    /**
     * A single listener shared across the process. Setting a new one replaces the old one, and it
     * stays referenced until removed.
     */
    private static IWPOnLogoutListener logoutListener;

    /**
     * A result code that a host activity can compare against. It is public and not final, so any
     * caller can reassign it.
     */
    public static int WP_RESULT_CONTINUE_LOGIN = 10000;

    private WPAPIAuthentication() {
        // Do not allow external initialization.
    }

    /**
     * Begins a user login using the supplied username and password.
     * @param activity The host activity to handle the login callback.
     * @param username The username for the authentication.
     * @param password The password for the authentication.
     * @param requestCode The requestCode to return in the onActivityResult callback to the {@code IWPOnLoginListener}.
     * @return The {@link AsyncTask} that will attempt to authenticate the user.
     */
    public static AsyncTask login(IWPOnLoginListener activity, String username, String password, int requestCode) {
        // The true flag marks this as a username and password login, while loginWithToken passes
        // false with the account id and token in the same positions.
        return AuthenticationService.libraryLoginFromContext(createLoginCallback(activity), username, password, true, requestCode);
    }

    /**
     * Begins a user login using the supplied access token.
     * @param activity The host activity to handle the login callback.
     * @param accountId The account id for the authentication.
     * @param accessToken The access token for the authentication.
     * @param requestCode The requestCode to return in the onActivityResult callback to the {@code IWPOnLoginListener}.
     * @return The {@link AsyncTask} that will attempt to authenticate the user.
     */
    public static AsyncTask loginWithToken(IWPOnLoginListener activity, String accountId, String accessToken, int requestCode) {
        // The account id and token take the username and password slots, and the false flag tells
        // the service which kind of credentials they are.
        return AuthenticationService.libraryLoginFromContext(createLoginCallback(activity), accountId, accessToken, false, requestCode);
    }

    /**
     * Whether or not the passcode option has been enabled from the library.
     * @param context The context to use.
     */
    public static boolean isPasscodeEnabled(Context context) {
        // The server is built from the branding on each call, so the result follows the current
        // branding rather than a cached value.
        WebServer ws = WebServer.createFromBranding(context);
        return AccountSettingsHelper.canRegisterDevice(ws);
    }

    /**
     * Whether or not the fingerprint option has been enabled from the library.
     * @param context The context to use.
     */
    public static boolean isFingerprintEnabled(Context context) {
        WebServer ws = WebServer.createFromBranding(context);
        return AccountSettingsHelper.canRegisterDeviceWithNetwork(context, ws);
    }

    /**
     * Returns the username that is being used in authentication for passcode and fingerprint.
     * @param context The context to use.
     */
    public static String getUsernameForSecondaryLogin(Context context) {
        WebServer ws = WebServer.createFromBranding(context);
        // The stored username is read only when passcode or fingerprint login is enabled.
        // Otherwise the empty string is returned, never null.
        return (isPasscodeEnabled(context) || isFingerprintEnabled(context)) ?
                DeviceManager.getUsername(ws.getOrgId()) : "";
    }

    /**
     * Begins a user login using the device passcode on this device.
     * @param activity The host activity to handle the login callback.
     * @param passcode The passcode to attempt to use for authentication
     * @param requestCode The requestCode to return in the onActivityResult callback to the {@code IWPOnLoginListener}.
     * @return The {@link AsyncTask} that will attempt to authenticate with the passcode.
     */
    public static AsyncTask loginWithPasscode(IWPOnLoginListener activity, String passcode, int requestCode) {
        return AuthenticationService.libraryPasscodeLogin(createLoginCallback(activity), passcode, requestCode);
    }

    /**
     * Begins a user login using the device fingerprint on this device. Only available on API 23+.
     * @param activity The host activity to handle the login callback.
     * @param requestCode The requestCode to return in the onActivityResult callback to the {@code IWPOnLoginListener}.
     */
    @TargetApi(23)
    public static void loginWithFingerprint(IWPOnLoginListener activity, int requestCode) {
        // No task is returned, unlike the other login methods, so fingerprint login can't be
        // cancelled or tracked through a return value. The TargetApi annotation only silences
        // lint, so callers must check for API 23 or higher themselves.
        AuthenticationService.libraryFingerprintLogin(createLoginCallback(activity), requestCode);
    }

    /**
     * Returns a WPLoginResult from the Result Intent.
     * @param intent The result intent.
     */
    public static WPLoginResult getLoginResult(Intent intent) {
        // Turns the raw result carried in the intent into the public enum. Any internal value
        // without a mapping is reported as SERVER_ERROR.
        return WPLoginResult.getLoginResult(AuthenticationService.parseLoginResult(intent));
    }

    ///
    /// Static Methods
    ///

    /**
     * Logs out the current logged in user.
     * @param activity The activity that is calling this method.
     */
    public static void logout(Activity activity) {
        // Both flags are passed as false. Their meaning is decided by the callee.
        CurrencyFormatter.logout(activity, false, false);
    }

    /**
     * Returns the current logout listener for this authentication. Will be null if one was never set.
     */
    public static IWPOnLogoutListener getOnLogoutListener() {
        return logoutListener;
    }

    /**
     * Sets the logout listener to {@code onLogoutListener} for this authentication.
     * @param onLogoutListener The listener to be used when a user is logged out.
     */
    public static void setOnLogoutListener(IWPOnLogoutListener onLogoutListener) {
        logoutListener = onLogoutListener;
    }

    /**
     * Removes the current logout listener. It will be null after calling this method.
     */
    public static void removeOnLogoutListener() {
        logoutListener = null;
    }

    /**
     * Returns a new login intent that can be launched for a result to the required resources of the Android library.
     * @param context The context requesting this new activity.
     */
    public static Intent makeLoginIntent(Context context) {
        // The intent is built with the given context, so LoginActivity must be declared in the
        // host app's manifest.
        return new Intent(context, LoginActivity.class);
    }

    ///
    /// Helpers
    ///

    private static AuthenticationService.LoginActivityHost createLoginCallback(
            final IWPOnLoginListener listener) {
        // Adapts the public listener to the internal host interface. Each method forwards straight
        // to the listener and keeps no state of its own.
        return new AuthenticationService.LoginActivityHost() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results go back to the listener with the caller's original requestCode, so the
                // caller can match them up.
                listener.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public Context getContext() {
                return listener.getContext();
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return listener.getSupportFragmentManager();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                listener.startActivityForResult(intent, requestCode);
            }
        };
    }

    ///
    /// Login Result
    ///

    /**
     * Represents a login result from all Login methods
     */
    public enum WPLoginResult {
        SUCCESS {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.Success.getErrorMessage(context);
            }
        },
        FAILED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.Failed.getErrorMessage(context);
            }
        },
        USER_CANCELED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.UserCanceled.getErrorMessage(context);
            }
        },
        PASSWORD_EXPIRED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.PasswordExpired.getErrorMessage(context);
            }
        },
        ACCOUNT_INACTIVE {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginInactive.getErrorMessage(context);
            }
        },
        ACCOUNT_DELETED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginDeleted.getErrorMessage(context);
            }
        },
        ACCOUNT_EXPIRED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginExpired.getErrorMessage(context);
            }
        },
        MAX_ATTEMPTS_EXCEEDED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.MaxAttemptsExceeded.getErrorMessage(context);
            }
        },
        APP_VERSION_TOO_LOW {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.AppVersionTooLow.getErrorMessage(context);
            }
        },
        PROXY_ONLY {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.ProxyOnly.getErrorMessage(context);
            }
        },
        SERVER_ERROR {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        READ_ONLY_SERVER {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.ReadOnlyServer.getErrorMessage(context);
            }
        },
        NO_PATIENT_ACCESS {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.NoPatientAccess.getErrorMessage(context);
            }
        },
        SECURITY_EXCEPTION {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.SecurityException.getErrorMessage(context);
            }
        },
        PATIENTS_LOAD_FAILED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.PatientsLoadFailed.getErrorMessage(context);
            }
        },
        TERMS_CONDITIONS_DECLINED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.TermsConditionsDeclined.getErrorMessage(context);
            }
        },
        TERMS_CONDITIONS_LOAD_FAILED {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.TermsConditionsLoadFailed.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_INVALID_AUTH_TOKEN {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_PASSWORD_CHANGE {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.SecondaryLoginPasswordChanged.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_WRONG_PASSCODE {
            @Override
            public String getErrorMessage(Context context) {
                // Remaining tries are counted against a limit of 5 that is fixed here, minus the
                // attempts stored for the current branding key. For example, 3 recorded attempts
                // gives 2 remaining. Nothing here clamps the value, so stored attempts above 5
                // would produce a zero or negative count in the message.
                int triesLeft = 5 - DeviceManager.getPasscodeAttempts(BrandingStrings.getCurrentKey());
                // A single remaining try gets its own warning string rather than the counted form,
                // so the user is not shown a plural count of 1.
                if (triesLeft == 1) {
                    return context.getString(R.string.wp_login_alert_passcode_wrong_can_try);
                }
                return context.getString(R.string.wp_login_wrongpasscode_attempts_remaining, String.valueOf(triesLeft));
            }
        },
        SECONDARY_LOGIN_PASSCODE_NOT_SET {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_passcode_wrong_no_try);
            }
        },
        SECONDARY_LOGIN_FINGERPRINT_FAILED {
            @Override
            public String getErrorMessage(Context context) {
                // A failed fingerprint attempt has an empty message, unlike every other value.
                // Callers that show this text should check for empty before displaying it.
                return "";
            }
        },
        SECONDARY_LOGIN_FINGERPRINT_NOT_AVAILABLE {
            @Override
            public String getErrorMessage(Context context) {
                 return context.getString(R.string.wp_login_alert_disabled_error);
            }
        },
        SECONDARY_LOGIN_PASSWORD_EXPIRED {
            @Override
            public String getErrorMessage(Context context) {
                // The login id and password labels are inserted into the message so it uses the
                // organisation's terms for them.
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
        },
        MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword, MyChartManager.getLoginPasswordLabel());
            }
        },
        INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_wrong_password_cannotresetpassword, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Returns the login result that equates to @result for this api.
         * @param result The login result from the internal api
         */
        static WPLoginResult getLoginResult(AuthenticationService.LoginResult result) {
            // Switching on a null result throws NullPointerException, so a null from
            // parseLoginResult is not turned into a value here.
            switch (result) {
                case Success:
                    return SUCCESS;
                case Failed:
                    return FAILED;
                case PasswordExpired:
                    return PASSWORD_EXPIRED;
                case LoginInactive:
                    return ACCOUNT_INACTIVE;
                case LoginDeleted:
                    return ACCOUNT_DELETED;
                case LoginExpired:
                    return ACCOUNT_EXPIRED;
                case MaxAttemptsExceeded:
                    return MAX_ATTEMPTS_EXCEEDED;
                case ProxyOnly:
                    return PROXY_ONLY;
                case AppVersionTooLow:
                    return APP_VERSION_TOO_LOW;
                case ReadOnlyServer:
                    return READ_ONLY_SERVER;
                case NoPatientAccess:
                    return NO_PATIENT_ACCESS;
                case SecurityException:
                    return SECURITY_EXCEPTION;
                // LibraryExpired has no value of its own in this API and is reported as
                // USER_CANCELED, so callers can't tell it apart from a cancel.
                case LibraryExpired:
                case UserCanceled:
                    return USER_CANCELED;
                case PatientsLoadFailed:
                    return PATIENTS_LOAD_FAILED;
                case TermsConditionsDeclined:
                    return TERMS_CONDITIONS_DECLINED;
                case TermsConditionsLoadFailed:
                    return TERMS_CONDITIONS_LOAD_FAILED;
                case SecondaryLoginPasswordChanged:
                    return SECONDARY_LOGIN_PASSWORD_CHANGE;
                // Inactive and unknown devices both come back as an invalid auth token. Callers
                // get one outcome for every case where the stored device credential can't be used.
                case SecondaryLoginDeviceInActive:
                case SecondaryLoginDeviceNotFound:
                case SecondaryLoginInvalidAuthToken:
                    return SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
                case SecondaryLoginPasswordExpired:
                    return SECONDARY_LOGIN_PASSWORD_EXPIRED;
                case SecondaryLoginIncorrectPasscode:
                    return SECONDARY_LOGIN_WRONG_PASSCODE;
                case SecondaryLoginIncorrectPasscodeDisabled:
                    return SECONDARY_LOGIN_PASSCODE_NOT_SET;
                case SecondaryLoginIncorrectFingerprint:
                    return SECONDARY_LOGIN_FINGERPRINT_FAILED;
                case SecondaryLoginIncorrectFingerprintDisabled:
                    return SECONDARY_LOGIN_FINGERPRINT_NOT_AVAILABLE;
                case MaxAttemptsExceededCanResetPassword:
                    return MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD;
                case IncorrectPasswordCannotResetPassword:
                    return INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD;
                // Any internal result not listed above, including values added to the internal
                // enum later, becomes SERVER_ERROR. MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD is
                // never returned by this mapping.
                default:
                    return SERVER_ERROR;
            }
        }

        /**
         * Each value supplies its own text. Most defer to the matching internal result, while the
         * secondary-login and reset-password values build theirs from local string resources.
         */
        public abstract String getErrorMessage(Context context);
    }

    ///
    /// Interfaces
    ///

    /**
     * A host for {@code WPAPIAuthentication.login} methods. The calling activity can implement {@code IWPOnLoginListener}
     * to send itself to all login methods.
     */
    public interface IWPOnLoginListener {
        /**
         * The result callback for the login request.
         * @param requestCode The request code originally supplied to startActivityForResult(),
         *                    allowing you to identify who this result came from.
         * @param resultCode The integer result code returned by the child activity through its setResult().
         * @param data Can be null. An Intent, which can return result data to the caller (various data can be
         *             attached to Intent "extras").
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * Return the context that is calling this method.
         */
        Context getContext();

        /**
         * Return the FragmentManager that will allow the new fragment to be
         * shown.
         */
        FragmentManager getSupportFragmentManager();

        /**
         * @see Activity#startActivityForResult(Intent, int)
         */
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * A callback when the user is logged out from the library.
     */
    public interface IWPOnLogoutListener {
        /**
         * Called when the user is logged out.
         * @param context The context that is calling this method.
         */
        void onLogout(Activity context);
    }
}
