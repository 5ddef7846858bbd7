/*
 * Drives patient sign-in from three entry points (password, passcode and fingerprint), all of
 * which funnel into startLogin. startLogin rejects expired test builds, records the server and its
 * labels in shared state, and runs a background login task whose outcome fans out through
 * onLoginSuccess. After a good login the flow may pass through two-factor verification, a forced
 * password change or terms acceptance before completeLogin marks the user logged in. Outcomes
 * decided here go back to the caller through LoginActivityHost.onActivityResult with the caller's
 * request code, as LoginResult constant names in an intent extra that parseLoginResult reads back.
 * The static twoFactorReceiver and the saved secondary login method are shared across calls, so a
 * second flow that reaches two-factor replaces the first flow's receiver.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticationRequest;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PasswordAuthenticateRequest;
import epic.mychart.android.library.pushnotifications.DeepLinkHelper;
import epic.mychart.android.library.pushnotifications.PushNotificationData;
import epic.mychart.android.library.pushnotifications.PushNotificationDetails;
import epic.mychart.android.library.idletimer.ChartCache;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DebugLogger;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.ExpirationInfo;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public final class AuthenticationService {
    /**
     * Extra key under which createResultIntent stores the LoginResult name; parseLoginResult reads
     * only this key, so any intent built elsewhere must use it exactly.
     */
    private static final String KEY_LOGIN_RESULT = "epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT";

    /**
     * Extracts the login result from an activity's result intent.
     * @param result The result intent.
     * @return The corresponding AuthenticationService.LoginResult value.
     */
    public static LoginResult parseLoginResult(Intent result) {
        // Activities that finish without setting result data deliver a null intent, so that counts
        // as a cancel.
        if (result == null) {
            return LoginResult.UserCanceled;
        }

        // Results are stored by constant name rather than ordinal, so reordering the enum keeps
        // old intents readable but renaming a constant does not.
        String strResultCode = result.getStringExtra(KEY_LOGIN_RESULT);
        if (TextHelper.isNullOrEmpty(strResultCode)) {
            return LoginResult.UserCanceled;
        }

        // Linear match of the stored name, e.g. "PasswordExpired" returns
        // LoginResult.PasswordExpired; an unknown name falls through to UserCanceled instead of
        // throwing as LoginResult.valueOf would.
        for (LoginResult loginResult : LoginResult.values()) {
            if (loginResult.name().equals(strResultCode)) {
                return loginResult;
            }
        }

        return LoginResult.UserCanceled;
    }

    /**
     * True for the five results that mean the stored secondary-login token can no longer be used;
     * startLogin uses this to wipe the org's saved credentials and session. The incorrect-passcode
     * and incorrect-fingerprint results are not in this set.
     */
    public static boolean isSecondaryLoginError(LoginResult result) {
        switch(result)
        {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
        }
        return false;
    }

    /**
     * Explicit-server entry point with rememberMe true and libraryLogin false, so executeLoginTask
     * picks the plain login call; libraryLoginNoRemember below differs only in passing rememberMe
     * false, which selects tokenLogin.
     */
    public static AsyncTask libraryLogin(LoginActivityHost host, String username, String password, WebServer server, int requestCode) {
        return startLogin(host, username, password, true, server, false, null, requestCode);
    }

    /**
     * The login counts as secondary only when the method is FINGERPRINT or PASSCODE; any other
     * value, including null, runs as tokenLogin because rememberMe and libraryLogin are both false
     * here.
     */
    public static AsyncTask libraryLoginWithType(LoginActivityHost host, String username, String password, WebServer server, LoginActivity.SecondaryLoginMethod loginMethod, int requestCode) {
        return startLogin(host, username, password, false, server, false, loginMethod, requestCode);
    }

    public static AsyncTask libraryLoginNoRemember(LoginActivityHost host, String username, String password, WebServer server, int requestCode) {
        return startLogin(host, username, password, false, server, false, null, requestCode);
    }

    /**
     * Uses the server built from app branding and sends the request through the library login
     * call; this is the only entry point that forwards the caller's rememberMe.
     */
    public static AsyncTask libraryLoginFromContext(LoginActivityHost host, String username, String password, boolean rememberMe, int requestCode) {
        WebServer server = WebServer.createFromBranding(host.getContext());
        if (server == null) {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }
        return startLogin(host, username, password, rememberMe, server, true, null, requestCode);
    }

    /**
     * Checks the typed passcode against the one stored for the branded org and, on a match, logs
     * in with the stored token in the password slot. A null return means the result was already
     * delivered synchronously through onActivityResult.
     */
    public static AsyncTask libraryPasscodeLogin(LoginActivityHost host, String passcode, int requestCode) {
        Context context = host.getContext();

        WebServer server = WebServer.createFromBranding(context);
        if (server == null) {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }

        String orgId = server.getOrgId();
        String username = DeviceManager.getUsername(orgId);

        // Any missing piece of stored secondary-login setup is reported as an invalid token, and
        // the attempt counter is not touched.
        if (server.isSecondaryLoginDisabled() ||
            !DeviceManager.hasPasscode(orgId) ||
            TextHelper.isNullOrEmpty(username)) {
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginInvalidAuthToken));
            return null;
        }

        // Only exactly four characters can match, and the comparison ignores case. The counter
        // resets before the network login, so a later server failure is not counted as a wrong
        // passcode.
        if (passcode.length() == 4 &&
            TextHelper.equalsIgnoreCaseNullSafe(passcode, DeviceManager.getPasscode(orgId))) {
            DeviceManager.setPasscodeAttempts(0, orgId);
            return startLogin(host, username, DeviceManager.getToken(orgId), false, server, true, LoginActivity.SecondaryLoginMethod.PASSCODE, requestCode);
        } else {
            BrandingStrings.setCurrentKey(orgId);

            Intent intent;
            // Failed attempts persist per org across calls. For example, with 4 stored, this
            // attempt makes 5, which clears the saved credentials and reports the disabled result;
            // counts 1 to 4 report a plain incorrect passcode.
            int attempts = DeviceManager.getPasscodeAttempts(orgId) + 1;
            DeviceManager.setPasscodeAttempts(attempts, orgId);

            if (attempts == 5) {
                intent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
                DeviceManager.clearUserCredentials(context, orgId);
            } else {
                intent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
            }

            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
        }

        return null;
    }

    /**
     * Applies the same precondition checks as the passcode path, but the prompt is a dialog whose
     * callbacks deliver every outcome. Only a successful scan starts a network login, and that
     * task is not returned to the caller.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void libraryFingerprintLogin(final LoginActivityHost host, final int requestCode) {
        final Context context = host.getContext();

        final WebServer server = WebServer.createFromBranding(context);
        if (server == null) {
            throw new AssertionError("The method libraryFingerprintLogin must be called in a branded app.");
        }

        final String orgId = server.getOrgId();
        final String username = DeviceManager.getUsername(orgId);

        // Unlike the passcode path, missing setup here reports the fingerprint-disabled result.
        if (server.isSecondaryLoginDisabled() ||
            !DeviceManager.isFingerprintEnabled(orgId) ||
            TextHelper.isNullOrEmpty(username)) {
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginIncorrectFingerprintDisabled));
            return;
        }

        FingerprintLoginDialog dialog = FingerprintLoginDialog.newInstance(context, server, null);
        dialog.setListener(new FingerprintLoginDialog.FingerprintPromptListener() {
            @Override
            public void onFingerprintAuthenticated() {
                // The stored token goes in the password slot as in the passcode path; the passcode
                // counter is reset later by onLoginSuccess rather than here.
                startLogin(host, username, DeviceManager.getToken(orgId), false, server, true, LoginActivity.SecondaryLoginMethod.FINGERPRINT, requestCode);
            }

            @Override
            public void onFingerprintResult(boolean biometricDisabled) {
                // When the dialog reports this result, the org's stored session is cleared
                // regardless of the biometricDisabled flag, and the disabled result is delivered.
                DeviceManager.clearUserSession(context, orgId);

                Intent intent = createResultIntent(LoginResult.SecondaryLoginIncorrectFingerprintDisabled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            }

            @Override
            public void onErrorShown() {
                // A shown error and a dismissal both end the flow as canceled with different
                // results, and neither clears stored data.
                Intent intent = createResultIntent(LoginResult.SecondaryLoginIncorrectFingerprint);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            }

            @Override
            public void onDismissed() {
                Intent intent = createResultIntent(LoginResult.UserCanceled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            }
        });

        dialog.show(host.getSupportFragmentManager(), "AuthenticationService#libraryFingerprintLogin");
    }

    /**
     * The intent carries only the enum name; each caller sets the result code separately, and
     * every failure path in this class uses RESULT_CANCELED.
     */
    public static Intent createResultIntent(LoginResult result) {
        Intent intent = new Intent();
        intent.putExtra(KEY_LOGIN_RESULT, result.name());
        return intent;
    }

    /**
     * Shared core of all entry points. It validates the request code, blocks expired test builds,
     * saves the secondary method and pushes server details into shared state. It then starts the
     * login task, whose callback routes success to onLoginSuccess and failure to deliverResult.
     */
    private static AsyncTask startLogin(final LoginActivityHost host,
                                             final String username,
                                             final String password,
                                             final boolean rememberMe,
                                             final WebServer server,
                                        final boolean libraryLogin,
                                        final LoginActivity.SecondaryLoginMethod secondaryLoginMethod,
                                        final int requestCode) {
        // Activity request codes must fit in the low 16 bits, so valid values are 0 to 65535; for
        // example, 65536 throws before any state changes.
        if (requestCode < 0 || requestCode >= 65536) {
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than 65536");
        }

        Context applicationContext = host.getContext();
        // In a branded app, a server date whose end of day has already passed means an expired
        // test library: the user sees an alert and no network call is made.
        if (MyChartManager.isBrandedApp() && ExpirationInfo.isServerDateAvailable() &&
                DateUtil.endOfDay(ExpirationInfo.getServerDate()).before(new Date())) {
            DialogHelper.showAlert(applicationContext, "Test Library", ExpirationInfo.getTestLibraryExpiredMessage());
            // The host learns of the expiry through the same onActivityResult path as other
            // failures, after the alert is shown.
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.LibraryExpired));
            return null;
        }

        // Only these two methods count as secondary login. The saved method is later read by the
        // secondary-login error messages, and it is cleared on success or by deliverResult.
        final boolean secondaryLogin = (secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.FINGERPRINT
                || secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.PASSCODE);

        if (secondaryLogin) {
            WebServerPreferences.saveSecondaryLoginMethod(secondaryLoginMethod);
        }

        // These are set before the task runs; LoginResult messages later read the id and password
        // labels from this shared state, and the org key selects branded strings.
        MyChartManager.setServerUrl(server.getUrl());
        MyChartManager.setOrganization(server);
        MyChartManager.setLoginIdLabel(server.getUsernameLabel(applicationContext));
        MyChartManager.setLoginPasswordLabel(server.getPasswordLabel(applicationContext));
        BrandingStrings.setCurrentKey(server.getOrgId());
        LocaleUtil.loadFromServer(server, applicationContext.getResources());

        // onSuccess runs only for results executeLoginTask accepted; onFailure can also receive
        // Success, in the secondary expired-password case handled below.
        return executeLoginTask(username, password, rememberMe, server, libraryLogin, secondaryLogin, new LoginResultCallback() {
            @Override
            public void onSuccess() {
                onLoginSuccess(host, username, server, requestCode, secondaryLogin);
            }

            @Override
            public void onFailure(LoginResult result) {
                // For secondary logins, results that mean the token is dead wipe the org's saved
                // credentials and session.
                if (secondaryLogin) {
                    if (AuthenticationService.isSecondaryLoginError(result)) {
                        DeviceManager.clearUserCredentials(applicationContext, server.getOrgId());
                        DeviceManager.clearUserSession(applicationContext, server.getOrgId());
                    }

                    // Example: a secondary login returns Success while the session status is
                    // PasswordExpired and password services are on, so it becomes
                    // SecondaryLoginPasswordExpired. A PasswordExpired result passes through
                    // unchanged.
                    if (result == LoginResult.Success &&
                            Session.getLoginStatus() == LoginResult.PasswordExpired &&
                            Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES)) {
                        result = LoginResult.SecondaryLoginPasswordExpired;
                    }
                }

                deliverResult(host, result, requestCode);
            }
        });
    }

    /**
     * Wraps one login request in a ServiceTask built around the result mapping below; the returned
     * task is the one the selected login call runs on.
     */
    private static AsyncTask executeLoginTask(String username, String password, boolean rememberMe, WebServer server, boolean libraryLogin, boolean secondaryLogin, final LoginResultCallback callback) {
        ServiceTask<LoginResult> loginTask = new ServiceTask<>(new ServiceCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Success counts as a good login, and so does PasswordExpired when password
                // services are on, since onLoginSuccess later routes an expired password to the
                // change screen. The exception is a secondary login whose session status is
                // PasswordExpired: its result goes to onFailure unchanged so startLogin can
                // rewrite it.
                if (result == LoginResult.Success || (result == LoginResult.PasswordExpired && Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES))) {
                    if (Session.getLoginStatus() == LoginResult.PasswordExpired && secondaryLogin) {
                        DebugLogger.getInstance().log("execLoginTask result " + result.name());
                        callback.onFailure(result);
                    } else {
                        DebugLogger.getInstance().log("execLoginTask OK result " + result.name());
                        callback.onSuccess();
                    }
                } else {
                    DebugLogger.getInstance().log("execLoginTask result " + result.name());
                    callback.onFailure(result);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                DebugLogger.getInstance().logException(result, "execLoginTask failed");
                callback.onFailure(LoginResult.LoginServerError);
            }
        });

        // Order matters: secondary login wins over the other flags, then libraryLogin, then
        // rememberMe picks login over tokenLogin. For example, libraryLoginFromContext with
        // rememberMe false still uses libraryLogin.
        if (secondaryLogin) {
            loginTask.secondaryTokenLogin(username, password, server.getOrgId(), server.getWebsiteName());
        } else if (libraryLogin) {
            loginTask.libraryLogin(username, password, rememberMe, server.getOrgId(), server.getWebsiteName());
        } else if (rememberMe) {
            loginTask.login(username, password, server.getOrgId(), server.getWebsiteName());
        } else {
            loginTask.tokenLogin(username, password, server.getOrgId(), server.getWebsiteName());
        }
        return loginTask;
    }

    /**
     * Runs after the server accepts the credentials. It saves server and user into shared context,
     * then walks the checks in order: two-factor, forced password change, patient accesses, terms,
     * push deep link. The first check that needs the user starts an activity with the same request
     * code and returns; only the end of the chain calls completeLogin and reports RESULT_OK.
     */
    private static void onLoginSuccess(final LoginActivityHost host, String username, final WebServer server, final int requestCode, boolean secondaryLogin) {
        final Context context = host.getContext();
        // Self-submitted builds with a known server date show the upcoming expiry message as a
        // toast and then continue.
        if (MyChartManager.isSelfSubmittedApp() && ExpirationInfo.isServerDateAvailable()) {
            String testLibraryExpiringMessage = ExpirationInfo.getTestLibraryExpiringMessage();
            Toast.makeText(context, testLibraryExpiringMessage, Toast.LENGTH_LONG).show();
        }

        // Passcode attempts reset only for secondary logins, and the username is saved only for
        // password logins; secondary paths already used the stored username.
        if (secondaryLogin) {
            DeviceManager.setPasscodeAttempts(0, server.getOrgId());
        } else {
            server.saveUsername(username);
        }
        WebServerPreferences.clearSecondaryLoginMethod();

        AuthenticateResponse authenticateObject = Session.getUser();
        // Allowed hosts are copied only when a user object exists, but saveServerSettings runs
        // either way.
        if (authenticateObject != null) {
            server.setLoginAllowedHosts(authenticateObject.getAllowedHosts());
        }
        saveServerSettings(context, server);
        updateContextProviders(server, authenticateObject);
        setInterconnectUrl();

        // The affiliate branding request is fired without waiting for its outcome.
        if (Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.H2GAffiliateBranding)) {
            setAffiliateBranding();
        }

        AuthenticateResponse.TwoFactorStatus twoFactorStatus = Session.getStatus();

        // A null status skips two-factor entirely. Disabled and NotRequired continue; Unknown
        // fails only when the server also sent allowed delivery methods; every other status
        // launches two-factor, in enrollment mode only for EnrollmentRequired.
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case Disabled:
                    break;
                case Unknown:
                    if (Session.getAllowed() != null) {
                        deliverResult(host, LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    break;
                case NotRequired:
                    break;
                default:
                    startTwoFactor(context, host, requestCode, twoFactorStatus == AuthenticateResponse.TwoFactorStatus.EnrollmentRequired);
                    return;
            }
        }

        // Password change is checked after two-factor; onTwoFactorComplete repeats the same check
        // for logins that went through two-factor.
        boolean isPasswordChangeRequired = isPasswordChangeRequired();
        if (isPasswordChangeRequired) {
            startPasswordChange(context, host, requestCode);
            return;
        }

        getPatientAccesses(new PatientAccessesCallback() {
            @Override
            public void onSuccess() {
                // The terms screen takes over and reports back under the same request code;
                // completeLogin is not called on this path.
                if (WebServerPreferences.isTermsUpdateRequired()) {
                    Intent intent = new Intent(context, TermsConditionsActivity.class);
                    host.startActivityForResult(intent, requestCode);
                    return;
                }

                // The URL argument is not used here; fetchPushNotificationDetails has already
                // stored a non-empty link in PushNotificationData.
                fetchPushNotificationDetails(new PushDetailsCallback() {
                    @Override
                    public void onDetailsLoaded(String deepLinkUrl) {
                        // Login completes only after the deep link lookup returns, so the stored
                        // link is in place when the host gets RESULT_OK.
                        completeLogin(context);
                        host.onActivityResult(requestCode, Activity.RESULT_OK, null);
                    }
                });
            }

            @Override
            public void onFailure(LoginResult result) {
                deliverResult(host, result, requestCode);
            }
        });
    }

    /**
     * Actions needs to be performed on successful login or two factor authentication.
     */
    public static void completeLogin(Context context) {
        // Session.getUser() must be non-null by this point.
        AccountSettingsHelper.registerForPush(context, false, null);
        // Each step reads session state set during login. The web session uses the local user
        // index, and the stored user is flagged logged in before the timers switch from idle
        // tracking to chart caching.
        WebSessionHelper.startWebSession(context, Session.getLocalUserIndex());
        Session.getUser().setLoggedIn(true);
        IdleTimerManager.stopTimer();
        ChartCache.startTimer();
    }

    /**
     * Enrollment first fetches the two-factor setup details from the server and then builds the
     * intent; verification builds its intent directly from the delivery methods the login response
     * allowed. Either way the activity runs through startTwoFactorActivity.
     */
    private static void startTwoFactor(final Context context, final LoginActivityHost host, final int requestCode, boolean enrollmentRequired) {
        final IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        // The user context is built from the server and user that Session holds after
        // saveServerSettings, so this runs only after onLoginSuccess has stored them.
        final UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());

        if (enrollmentRequired) {
            authApi.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(Object response) {
                    onTwoFactorInformation((IAuthenticationComponentAPI.ITwoFactorInformation)response);
                }

                public void onTwoFactorInformation(IAuthenticationComponentAPI.ITwoFactorInformation information) {

                    Intent enrollIntent = authApi.getTwoFactorIntent(context, userContext, information);
                    startTwoFactorActivity(context, enrollIntent, host, requestCode);
                }
            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // Any failure while loading enrollment details ends the login as
                    // LoginServerError.
                    deliverResult(host, LoginResult.LoginServerError, requestCode);
                }
            });
        } else {
            // The allowed value is split on a literal comma, e.g. "a,b" gives {"a","b"}.
            String[] validDeliveryMethods = Session.getAllowed().split(Pattern.quote(","));
            // The trusted flag is forwarded only when no password change will follow.
            Intent verifyIntent = authApi.getLoginIntent(context, userContext, validDeliveryMethods, Session.isTrusted() && !isPasswordChangeRequired());
            startTwoFactorActivity(context, verifyIntent, host, requestCode);
        }
    }

    /**
     * Waits for the local "twoFactorFinished" broadcast rather than the activity result. The
     * receiver is static, so a new launch first unregisters any earlier one, and each receiver
     * unregisters itself after its first broadcast.
     */
    private static void startTwoFactorActivity(final Context context, Intent intent, final LoginActivityHost host, final int requestCode) {
        IntentFilter twoFactorIntentFilter = new IntentFilter();
        twoFactorIntentFilter.addAction("twoFactorFinished");

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        if (twoFactorReceiver != null) {
            broadcastManager.unregisterReceiver(twoFactorReceiver);
        }
        twoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as failure, in which case onTwoFactorComplete does
                // nothing further.
                boolean twoFactorSuccess = intent.getBooleanExtra("twoFactorWorkflowComplete", false);
                onTwoFactorComplete(context, twoFactorSuccess, host, requestCode);
                broadcastManager.unregisterReceiver(this);
            }
        };
        broadcastManager.registerReceiver(twoFactorReceiver, twoFactorIntentFilter);

        // The receiver is registered before launch so an early broadcast is not missed; the idle
        // timer is stopped while two-factor is open.
        host.startActivityForResult(intent, requestCode);
        IdleTimerManager.stopTimer();
    }

    /**
     * Continues the post-login chain after two-factor: password change, patient accesses, then
     * terms, and on success completeLogin plus RESULT_OK. Unlike onLoginSuccess it does not fetch
     * push notification details, and a false flag delivers no result here.
     */
    private static void onTwoFactorComplete(final Context context, final Boolean twoFactorSuccess, final LoginActivityHost host, final int requestCode) {
        if (twoFactorSuccess) {
            boolean isPasswordChangeRequired = isPasswordChangeRequired();
            if (isPasswordChangeRequired) {
                startPasswordChange(context, host, requestCode);
                return;
            }

            getPatientAccesses(new PatientAccessesCallback() {
                @Override
                public void onSuccess() {
                    if (WebServerPreferences.isTermsUpdateRequired()) {
                        Intent intent = new Intent(context, TermsConditionsActivity.class);
                        host.startActivityForResult(intent, requestCode);
                        return;
                    }

                    completeLogin(context);
                    host.onActivityResult(requestCode, Activity.RESULT_OK, null);
                }

                @Override
                public void onFailure(LoginResult result) {
                    deliverResult(host, result, requestCode);
                }
            });
        }
    }

    /**
     * Both conditions are required. Without password services, executeLoginTask already reported
     * PasswordExpired as a failure, so true is only possible on flows that got past that point.
     */
    private static boolean isPasswordChangeRequired() {
        boolean isPasswordExpired = Session.getLoginStatus() == LoginResult.PasswordExpired;
        boolean hasPasswordServicesFeature = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PASSWORD_SERVICES);

        return isPasswordExpired && hasPasswordServicesFeature;
    }

    /**
     * The change screen is launched under the original request code, so its result reaches the
     * host's onActivityResult as the login outcome.
     */
    private static void startPasswordChange(Context context, LoginActivityHost host, int requestCode) {
        Intent intent = PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry);
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * Single failure exit: it clears the currency formatter cache, reports RESULT_CANCELED with
     * the result name, then clears the saved secondary method. Because the clear comes after
     * onActivityResult, a host that builds the error message inside that callback still sees the
     * saved passcode or fingerprint method.
     */
    private static void deliverResult(LoginActivityHost host, LoginResult result, int requestCode) {
        CurrencyFormatter.clearCache(host.getContext());
        Intent intent = AuthenticationService.createResultIntent(result);
        host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
        WebServerPreferences.clearSecondaryLoginMethod();
    }

    /**
     * Loads either the proxy disclaimer or the general terms. Empty text and request failures both
     * go to onNoTerms, so callers cannot tell missing terms from a load error.
     */
    static AsyncTask fetchTermsConditions(boolean isAssociatedAccountWorkflow, final TermsLoadCallback callback) {
        ServiceTask<TermsConditions> termsServiceTask = new ServiceTask<>(new ServiceCallback<TermsConditions>() {
            @Override
            public void onSuccess(TermsConditions termsConditions) {
                if(termsConditions != null && !TextHelper.isNullOrEmpty(termsConditions.getText())) {
                    if (callback != null) {
                        callback.onTermsLoaded(termsConditions);
                    }
                } else {
                    if (callback != null) {
                        callback.onNoTerms();
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onNoTerms();
                }
            }
        });

        String locale = null;
        String[] params = null;
        // Without a set locale, no parameters are sent and the task keeps its default service
        // version; with one, the 2011 service is selected and the locale tag is the only
        // parameter.
        if ( LocaleUtil.isLocaleSet() ) {
            termsServiceTask.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
            locale = LocaleUtil.getLocaleTag();
            params = new String[] {locale};
        }

        // The associated-account workflow fetches the proxy disclaimer into the same
        // TermsConditions type.
        String methodName = isAssociatedAccountWorkflow ? "proxyDisclaimer" : "termsConditions";
        termsServiceTask.getObject(methodName, params, TermsConditions.class, "string", -1);
        return termsServiceTask;
    }

    /**
     * Acceptance requires the raw response to contain true between tags, such as an element whose
     * body is exactly true. Any other response, and any failed request, is treated as declined.
     */
    static AsyncTask acceptTermsConditions(final TermsAcceptCallback callback) {
        ServiceTask<String> acceptServiceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (response.contains(">true<")) {
                    if (callback != null) {
                        callback.onAccepted();
                    }
                } else {
                    if (callback != null) {
                        callback.onDeclined();
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onDeclined();
                }
            }
        });
        acceptServiceTask.get("acceptTermsConditions", -1);
        return acceptServiceTask;
    }

    /**
     * Get the patient accesses for the current user session.
     * @param callback Callback with success or failure catch blocks.
     * @return An AsyncTask containing the load process.
     */
    public static AsyncTask getPatientAccesses(final PatientAccessesCallback callback) {
        // Only Success reaches onSuccess; any other LoginResult passes to onFailure unchanged, and
        // request failures become PatientsLoadFailed.
        ServiceTask<LoginResult> patientAccessesTask = new ServiceTask<>(new ServiceCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                if (result == LoginResult.Success) {
                    DebugLogger.getInstance().log("getPatientAccesses OK!");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                else {
                    DebugLogger.getInstance().log("getPatientAccesses result " + result.name());
                    if (callback != null) {
                        callback.onFailure(result);
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                DebugLogger.getInstance().logException(result, "getPatientAccesses failed");
                if (callback != null) {
                    callback.onFailure(LoginResult.PatientsLoadFailed);
                }
            }
        });
        patientAccessesTask.getPatientAccesses();
        return patientAccessesTask;
    }

    /**
     * Each branch ends in at most one onDetailsLoaded call, carrying either the fetched link or an
     * empty string.
     */
    public static void fetchPushNotificationDetails(final PushDetailsCallback callback) {
        // Do we have push notification details?
        String id = PushNotificationData.getInstance().getNotificationId();
        String destination = PushNotificationData.getInstance().getDestination();

        // If we have ID and it matches the current server, we are clear to fetch the deep link
        if (!TextHelper.isNullOrEmpty(id) && DeepLinkHelper.matchesCurrentServer(destination)) {
            DeepLinkHelper.fetchDeepLink(id, new DeepLinkHelper.DeepLinkCallback() {
                @Override
                public void onComplete(PushNotificationDetails result) {
                    DebugLogger.getInstance().log("getPushNotificationDetails OK!");
                    String linkUrl;
                    // A null result is treated as no link. The notification id is cleared either
                    // way, so the next call takes the else branch instead of fetching the same
                    // notification again.
                    if (result == null) {
                        linkUrl = "";
                    } else {
                        linkUrl = result.getDeepLinkUrl();
                    }
                    if (!TextHelper.isNullOrEmpty(linkUrl)) {
                        PushNotificationData.getInstance().setUrl(linkUrl);
                    }
                    PushNotificationData.getInstance().clearNotificationId();

                    if (callback != null) {
                        callback.onDetailsLoaded(linkUrl);
                    }
                }
            });
        } else {
            // If there is no direct url, clear all push notification data
            if (TextHelper.isNullOrEmpty(PushNotificationData.getInstance().getUrl())) {
                PushNotificationData.getInstance().clearAll();
            }

            if (callback != null) {
                callback.onDetailsLoaded("");
            }
        }
    }

    /**
     * Posts a standalone password check in the 2010 request format, adding the current server's
     * website name when a server is set. Only the parsed login status matters: Success maps to
     * onSuccess and every other status to onFailure with that status.
     */
    public static AsyncTask authenticate(String username, String password, final AuthenticateCallback callback) {
        ServiceTask<String> authenticateServiceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String response) {
                AuthenticateResponse result = XmlUtils.parseObject(response, "AuthenticateResponse", AuthenticateResponse.class);

                if (result.getLoginStatus() == LoginResult.Success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(result.getLoginStatus());
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                if (callback != null) {
                    callback.onFailure(LoginResult.LoginServerError);
                }
            }
        });

        String websiteName = null;
        if (Session.getServer() != null) {
            websiteName = Session.getServer().getWebsiteName();
        }

        AuthenticationRequest request = new PasswordAuthenticateRequest(username, password, websiteName);
        try {
            authenticateServiceTask.post("authenticate", request.buildRequest(ServiceTask.ServiceVersion.MyChart_2010_Service));
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailure(LoginResult.LoginServerError);
            }
        }
        return authenticateServiceTask;
    }

    /**
     * Activity-side counterpart of deliverResult. It always finishes with RESULT_CANCELED, even
     * when given Success, and it does not clear the saved secondary method.
     */
    public static void finishActivityWithResult(Activity activity, LoginResult loginResult) {
        CurrencyFormatter.clearCache(activity);
        activity.setResult(Activity.RESULT_CANCELED, AuthenticationService.createResultIntent(loginResult));
        activity.finish();
    }

    /**
     * Keeps branding values in Session under fixed keys, then makes this server current both in
     * Session and in the shared context provider.
     */
    private static void saveServerSettings(Context context, WebServer server) {
        Session.put("keep_defaultcolor", server.getDefaultColor());
        Session.put("keep_mychartbrandname", server.getDisplayName());
        Session.put("keep_websitename", server.getWebsiteName());
        Session.put("keep_secondarylogindisabled", server.isSecondaryLoginDisabled());
        Session.setServer(context, server);
        ContextProvider.getInstance().setOrganization(server);
    }

    /**
     * A null organization skips everything, while a null user still lets the organization update.
     */
    private static void updateContextProviders(IPEOrganization org, IPEUser user) {
        if (org == null) {
            return;
        }
        ContextProvider.getInstance().setOrganization(org);

        if (user == null) {
            return;
        }

        List<IPEUser> users = new ArrayList<>();
        users.add(user);
        // Replaces the provider's user list for this org with just the logged-in user; the session
        // component, when registered, is refreshed with its switcher turned off.
        ContextProvider.getInstance().setUsers(org, users);
        IMyChartNowComponentAPI currentSessionComponentApi = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (currentSessionComponentApi != null){
            currentSessionComponentApi.refresh();
            currentSessionComponentApi.setSwitcherEnabled(false);
        }
    }

    /**
     * Points the shared URL provider's interconnect entry at the web services URL derived from the
     * server set in startLogin.
     */
    private static void setInterconnectUrl() {
        String interconnectUrl = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, interconnectUrl);
    }

    /**
     * Builds a small XML body naming the current website and posts it to the 2019 service. Both
     * callbacks are empty and any exception ends the method, so callers get no signal of the
     * outcome.
     */
    public static void setAffiliateBranding() {
        ServiceTask affiliateServiceTask = new ServiceTask<> (new ServiceCallback<String>() {
            @Override
            public void onSuccess(String request) {}
                @Override
            public void onFailure(ServiceResult error) {}
        });

        try {
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2019_Service);
            writer.startUtf8Document();
            writer.startElement("SetAffiliateBrandingWebsiteRequest");
            writer.writeElement("WebsiteName", Session.getWebsiteName());
            writer.endElement("SetAffiliateBrandingWebsiteRequest");
            writer.endDocument();
            String request = writer.toString();
            affiliateServiceTask.setService(ServiceTask.ServiceVersion.MyChart_2019_Service);
            affiliateServiceTask.post("setaffiliatebranding", request);

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Outcome of a login flow, carried between activities by constant name. Each constant supplies
     * its own error text; several reuse another constant's text and some return an empty string.
     */
    public enum LoginResult {
        Success {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        Failed {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertloginfailed);
            }
        },
        PasswordExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired);
            }
        },
        LoginInactive {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertlogininactive);
            }
        },
        LoginDeleted {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_deleted_error);
            }
        },
        LoginExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_expired_error);
            }
        },
        UnauthorizedWebsite {
            @Override
            public String getErrorMessage(Context context) {
                // This and the following constants through RedirectToHome, except ProxyOnly and
                // MaxAttemptsExceeded, reuse the generic server error text.
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        NonHomeAccess {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        ReHomeOrMergeInProgress {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemotelyAuthorized {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemoteAuthorizationFailed {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemoteProxyLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemoteProxySelfLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        PointerMisMatch {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        ProxyOnly {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_proxy_account_only_error);
            }
        },
        MaxAttemptsExceeded {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
            }
        },
        RedirectToHome {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        LoginServerError {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_alert_servererror);
            }
        },
        /**
         * The only constant with its own title; every other constant uses the empty default.
         */
        AppVersionTooLow {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_customerminversionerror);
            }

            @Override
            public String getErrorTitle(Context context) {
                return context.getString(R.string.wp_login_phonebookminversiontitle);
            }
        },
        /**
         * Chains to SecondaryLoginInvalidAuthToken's text; DeviceInActive and DeviceNotFound reach
         * it through this one.
         */
        SecondaryLoginUnknownError {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },
        SecondaryLoginInvalidAuthToken {
            @Override
            public String getErrorMessage(Context context) {
                // The text depends on the method saved in startLogin; any other method gets the
                // general alert.
                switch(WebServerPreferences.getSecondaryLoginMethod()) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alert_passcode_error);
                    case FINGERPRINT:
                        return context.getString(R.string.wp_login_alert_fingerprint_error);
                }
                
                return context.getString(R.string.wp_login_alertgeneral);
            }
        },
        SecondaryLoginPasswordChanged {
            @Override
            public String getErrorMessage(Context context) {
                switch(WebServerPreferences.getSecondaryLoginMethod()) {
                    case PASSCODE:
                        // Formatted with the id and password labels saved in startLogin.
                        return context.getString(R.string.wp_login_alertpasswordchanged_passcode, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    case FINGERPRINT:
                        return context.getString(R.string.wp_login_alertpasswordchanged_fingerprint, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                }
                
                return context.getString(R.string.wp_login_alertgeneral);
            }
        },
        SecondaryLoginDeviceInActive {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.SecondaryLoginUnknownError.getErrorMessage(context);
            }
        },
        SecondaryLoginDeviceNotFound {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.SecondaryLoginUnknownError.getErrorMessage(context);
            }
        },
        NoPatientAccess {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertnoaccess);
            }
        },
        ReadOnlyServer {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertreadonly);
            }
        },
        SecurityException {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_badsecurityerror);
            }
        },
        /**
         * Also what parseLoginResult returns for a null intent or a missing, empty or unknown
         * result.
         */
        UserCanceled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        PatientsLoadFailed {
            @Override
            public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        TermsConditionsDeclined {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        TermsConditionsLoadFailed {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_termsconditions_couldnotload);
            }
        },
        LibraryExpired {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        /**
         * These local passcode and fingerprint outcomes, like LibraryExpired, return an empty
         * message; startLogin shows its own alert for LibraryExpired.
         */
        SecondaryLoginIncorrectPasscode {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscodeDisabled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectFingerprintDisabled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectFingerprint {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginPasswordExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MaxAttemptsExceededCanResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
       },
        MaxAttemptsExceededCannotResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword, MyChartManager.getLoginPasswordLabel());
            }
        },
        IncorrectPasswordCannotResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_wrong_password_cannotresetpassword, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Every constant must override this, while getErrorTitle is optional.
         */
        public abstract String getErrorMessage(Context context);

        public String getErrorTitle(Context context) { return ""; }
    }

    /**
     * Package-private bridge from executeLoginTask to startLogin; onFailure receives either the
     * server's result or the mapped LoginServerError.
     */
    interface LoginResultCallback {
        void onSuccess();
        void onFailure(LoginResult result);
    }

    /**
     * Used by both the login chain and outside callers; onFailure carries either the server's
     * result or PatientsLoadFailed.
     */
    public interface PatientAccessesCallback {
        void onSuccess();
        void onFailure(LoginResult result);
    }

    public interface AuthenticateCallback {
        void onSuccess();
        void onFailure(LoginResult result);
    }

    /**
     * Receives the deep link URL, or an empty string when there is none.
     */
    public interface PushDetailsCallback {
        void onDetailsLoaded(String deepLinkUrl);
    }

    /**
     * onNoTerms covers both empty terms and a failed load.
     */
    interface TermsLoadCallback {
        void onTermsLoaded(TermsConditions conditions);
        void onNoTerms();
    }

    /**
     * onDeclined covers both a negative answer and a failed request.
     */
    interface TermsAcceptCallback {
        void onAccepted();
        void onDeclined();
    }

    /**
     * All UI work goes through this host. Activities are launched with the caller's request code,
     * and outcomes decided in this class, including synchronous failures and RESULT_OK, are
     * delivered by calling onActivityResult directly.
     */
    public interface LoginActivityHost {
        Context getContext();
        void startActivityForResult(Intent intent, int requestCode);
        void onActivityResult(int requestCode, int resultCode, Intent data);
        FragmentManager getSupportFragmentManager();
    }

    /**
     * Receiver for the pending two-factor broadcast; it is replaced on each launch and stays
     * non-null after it unregisters itself.
     */
    private static BroadcastReceiver twoFactorReceiver;
}
