package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.WebLogout;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.CropIntentFactory;
import epic.mychart.android.library.utilities.UriUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Routes every navigation in the login WebView: app links, SAML sign-in, logout, outbound links
 * and load failures. Keeps per-flow state (SAML progress, redirect hosts, current URI), so one
 * instance serves one WebView.
 */
class LoginWebViewClient extends WebViewClient {
    private final String TAG_LOAD_FAILED_ERROR_ALERT_FRAGMENT = "loadFailedErrorAlertFragmentTag";

    private final LoginActivity loginActivity;
    private final WebServer webServer;
    private final int pagePosition;
    private final LoginItemHandler.LoginItemHolder loginViews;
    /**
     * Filled once from the server's allowed URLs; when left empty, outbound checks fall back to
     * the host of currentUri.
     */
    private final ArrayList<String> allowedHosts = new ArrayList<>(1);
    private Uri currentUri;
    /**
     * Scheme, host and path of every http(s) page visited during SAML, kept so their cookies can
     * be cleared when the flow ends.
     */
    private final List<String> samlRedirectUrls = new ArrayList<>(1);
    private boolean samlInProgress;
    private boolean clearHistoryOnFinish;

    LoginWebViewClient(LoginActivity activity, LoginItemHandler.LoginItemHolder loginItems, WebServer webServer, int pagePosition) {
        loginViews = loginItems;
        loginActivity = activity;
        this.webServer = webServer;
        this.pagePosition = pagePosition;
        Collection<? extends String> allowedUrls = webServer.getAllowedHosts();
        if (allowedUrls != null) {
            if (allowedUrls.size() > 0) {
                allowedHosts.addAll(allowedUrls);
            }
        }

        samlInProgress = false;
    }

    /**
     * Controls when the WebView needs to hand control off to another app or load another site.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url to be loaded.
     * @return False to signify that the WebView should handle loading the url.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String originalUrl = url; // query values are read with their original casing
        // Matching below is done on the lowercased copy so path checks are case-insensitive;
        // originalUrl keeps the casing for query values and for URLs handed on.
        url = url.toLowerCase(Locale.US);
        Uri hijackedUri = Uri.parse(url);

        if (hijackedUri == null) {
            return false;
        }

        String scheme = hijackedUri.getScheme();
        if (scheme == null) {
            return false;
        }

        Intent intent;
        String intentResult = "UNKNOWN";
        int requestCodeGoogle = 0;
        CustomFeature.FeatureType featureType = CustomFeature.FeatureType.UNKNOWN;
        boolean schemeIsHttpOrHttps = scheme.equals("http") || scheme.equals("https");
        String authority = hijackedUri.getAuthority();

        // Links with no authority (mailto:, tel:, sms:) are only handed off for those three
        // schemes; anything else stays in the WebView.
        if (authority == null) {
            if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
                // this is a mailto link, or tel link, or sms link
                intent = CropIntentFactory.createIntentForUri(hijackedUri, null);
            } else {
                // unknown link type
                return false;
            }
        } else if (scheme.equals("epicmychart")) {
            // this is a link used by the web site to communicate with the app
            if (authority.equals("openlogin")) {
                // part of making the transition from web site to web view is animating the transition
                Animation goingAway = AnimationUtils.loadAnimation(loginViews.webView.getContext(), R.anim.wp_pseudo_opening_activity);
                goingAway.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // when we're done animating, we need to make the previous view go away
                        loginViews.webView.setVisibility(View.GONE);
                    }

                    public void onAnimationStart(Animation animation) {
                        // nothing for us to do here
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // nothing for us to do here
                    }
                });
                loginViews.webView.startAnimation(goingAway);
                Animation coming = AnimationUtils.loadAnimation(loginViews.webView.getContext(), R.anim.wp_pseudo_opened_activity);
                coming.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // when we're done animating, we're done
                        loginViews.webView.setTag(LoginItemHandler.WebViewState.DONE);
                    }

                    public void onAnimationStart(Animation animation) {
                        // when we've started animating, we want to make sure the login view is there
                        loginViews.loginScroll.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                        // nothing for us to do here
                    }
                });
                // The incoming login view starts halfway through the outgoing animation, so the
                // two overlap; e.g. a 400 ms exit starts the entrance at 200 ms.
                coming.setStartOffset(goingAway.getDuration() / 2);
                // The tag moves to DONE only in the entrance animation's end callback, so
                // BECOMING_INVISIBLE marks the window while it runs.
                loginViews.webView.setTag(LoginItemHandler.WebViewState.BECOMING_INVISIBLE);
                loginViews.loginScroll.setAnimation(coming);
                loginActivity.updateForWebViewVisibility(view, true);
                return true;
            } else if (authority.equals("biologin")) {
                // we're trying to use biometric login
                loginViews.getHandler().startFingerprintLogin(loginViews, webServer);
                return true;
            } else if (authority.equals("googleplay")) {
                // we're trying to take the user over to the Play Store
                List<String> bits = hijackedUri.getPathSegments();
                String proxyResult = "";
                String packageName = "";
                String featureName = "";
                // The last path segment is the package name and the one before it the feature
                // name; with one segment the feature name stays empty.
                int length = bits.size();
                if (length > 0) {
                    packageName = bits.get(length - 1);
                    if (length > 1) {
                        featureName = bits.get(length - 2);
                    }
                }
                intent = CurrencyFormatter.createPlayStoreIntent(loginActivity, packageName, proxyResult);
                intentResult = featureName; // the feature the user tried to access before being taken to the Play Store
                // The -1 request code, APP feature type and feature name are passed to
                // launchFeatureIntent below instead of the defaults.
                requestCodeGoogle = -1;
                featureType = CustomFeature.FeatureType.APP;
            } else {
                intent = CropIntentFactory.createIntentForUri(hijackedUri, null);
            }
        } else if (url.contains("/authentication/saml/login")) {
            // Marks the start of SAML; from here until finish or logout, unmatched http(s) pages
            // are recorded as redirects.
            samlInProgress = true;

            return false;
        } else if (isLogoutUrl(url)) {
            samlInProgress = false;
            WebLogout.logout(loginActivity, null, false);
            return false;
        } else if (url.contains("/bye.asp")) {
            String storedValue = WebLogout.getStoredValue();
            // Falls back to the server display name when no stored value exists, so the logout
            // message always names something.
            if (StringUtils.isNullOrEmpty(storedValue)) {
                storedValue = webServer.getDisplayName();
            }

            loginActivity.showLoginAlert(loginActivity.getResources().getString(R.string.wp_generic_logout_popup_message, storedValue), "", false);
            view.loadUrl(webServer.getCustomLoginUrl(loginActivity));

            return true;
        } else if (url.contains("/authentication/saml/showmobileloginpage") && isWebServerHost(hijackedUri)) {
            UrlQuerySanitizer urlSanitizer = new UrlQuerySanitizer();
            urlSanitizer.setAllowUnregisteredParamaters(true);
            // Parsed from originalUrl, because lowercasing would change the token and username.
            urlSanitizer.parseUrl(originalUrl);
            String encodedPassword = urlSanitizer.getValue("token");
            String username = urlSanitizer.getValue("username");

            boolean isValidLogin = !(StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(encodedPassword));
            if (isValidLogin) {
                loginActivity.attemptSamlLogin(webServer, username, encodedPassword);
                WebLogout.saveCookies(samlRedirectUrls, (hijackedUri.getScheme() + "://" + hijackedUri.getHost()), url.substring(0, url.indexOf("/authentication/saml/showmobileloginpage")));
                finishSamlLogin(view, "");
            }

            // Redirect cookies are cleared whether or not the login was valid; after a valid login
            // finishSamlLogin has already emptied the list.
            for (String redirectUrl : samlRedirectUrls) {
                JavaScriptWebViewActivity.clearCookiesForUrl(redirectUrl);
            }
            samlRedirectUrls.clear();

            // An invalid login returns false, so the WebView loads the page itself.
            return isValidLogin;
        } else if (samlInProgress) {
            String message = getSamlErrorMessage(originalUrl, url);
            boolean isSamlError = !StringUtils.isNullOrEmpty(message);
            if (isSamlError) {
                // Save cookies before wiping saml values
                String samlLoggedInValue = Uri.parse(originalUrl).getQueryParameter("samlLoggedIn");
                if (!StringUtils.isNullOrEmpty(samlLoggedInValue)) {
                    // The default.asp variant has no showmobileerrorpage path, so the base URL is
                    // cut at /default.asp instead.
                    int basePathIndex = url.indexOf("/authentication/saml/showmobileerrorpage");
                    if (basePathIndex < 0) {
                        basePathIndex = url.indexOf("/default.asp");
                    }
                    WebLogout.saveCookies(samlRedirectUrls, (hijackedUri.getScheme() + "://" + hijackedUri.getHost()), url.substring(0, basePathIndex));
                }

                loginActivity.showLoginAlert(message, "", false);
                finishSamlLogin(view, samlLoggedInValue);
                return true;
            } else {
                if (!schemeIsHttpOrHttps) {

                    // this is another type of redirect to another site
                    intent = CropIntentFactory.createIntentForUri(hijackedUri, null);

                } else {
                    // keep track of redirect urls so we can clear cookies at the end of the login
                    samlRedirectUrls.add(hijackedUri.getScheme() + "://" + hijackedUri.getHost() + hijackedUri.getPath());
                    // Pages on the SAML path stay in the WebView; only non-http(s) schemes leave
                    // the app.
                    return false;
                }

            }

        } else if (schemeIsHttpOrHttps) {
            // this might be a page on a different website
            boolean givenAllowed = !allowedHosts.isEmpty();
            boolean selfIsAllowed = false;
            if (!givenAllowed) {
                // With no allowed list configured, only URLs on the current page's host count as
                // allowed.
                if (currentUri != null && WebUtil.isUrlInList(url, java.util.Collections.singletonList(currentUri.getHost()))) {
                    selfIsAllowed = true;
                }
            } else {
                selfIsAllowed = WebUtil.isUrlInList(url, allowedHosts);
            }

            // Links that are not allowed are not loaded here; the user is asked first whether to
            // open them in the browser, and the URL is kept as pending for when they confirm.
            if (!selfIsAllowed) {
                // display the system browser popup with the given url
                loginActivity.setPendingUrl(originalUrl);
                int message = R.string.wp_web_gotobrowser;
                int title = 0;
                int posBtnText = R.string.wp_web_yes;
                int negBtnText = R.string.wp_web_no;

                String name = loginActivity.getResources().getString(R.string.app_name);
                loginActivity.showBrowserConfirmation(message, title, posBtnText, negBtnText, originalUrl, name);
                return true;
            } else {
                // update and exit
                boolean isOnFirstPage = updateAndCheckCurrentUri(url, null);
                loginActivity.updateForWebViewVisibility(view, !isOnFirstPage);
            }
            return false;
        } else {
            // unknown link type
            intent = CropIntentFactory.createIntentForUri(hijackedUri, null);
        }

        CurrencyFormatter.launchFeatureIntent(loginActivity, intent, intentResult, false, requestCodeGoogle, featureType);
        return true;
    }

    /**
     * The error parameter name depends on which page reported the error; null means the URL is not
     * an error page.
     */
    private String getSamlErrorParamName(String url) {
        // Different parameter names are provided by different SAML related redirect URLs.
        if (url.contains("/default.asp")) {
            return "msg";
        } else if (url.contains("/authentication/saml/showmobileerrorpage?")) {
            return "message";
        } else {
            return null;
        }
    }

    /**
     * Attempts to retrieve a SAML error message by inspecting the value of the most expected query parameters of a URL.
     */
    private String getSamlErrorMessage(String originalUrl, String lowerCasedUrl) {
        // Empty means no SAML error; the caller relies on that to keep the flow going.
        String message = "";
        String errorParamName = getSamlErrorParamName(lowerCasedUrl);
        if (!StringUtils.isNullOrEmpty(errorParamName)) {
            UrlQuerySanitizer urlSanitizer = new UrlQuerySanitizer();
            urlSanitizer.setAllowUnregisteredParamaters(true);
            // The error text is registered as space-legal so the sanitizer keeps spaces in the
            // message.
            urlSanitizer.registerParameter(errorParamName, UrlQuerySanitizer.getSpaceLegal());
            urlSanitizer.parseUrl(originalUrl);

            // A status value wins over the free-text message and is mapped by enum constant name;
            // a name that does not match falls back to UNKNOWN_ERROR.
            String errorValue = urlSanitizer.getValue("status");
            if (StringUtils.isNullOrEmpty(errorValue)) {
                message = urlSanitizer.getValue(errorParamName);
            } else {
                SamlError samlError;
                try {
                    samlError = SamlError.valueOf(errorValue);
                } catch (Exception e) {
                    samlError = SamlError.UNKNOWN_ERROR;
                }

                // SUCCESS yields "", so a success status is not treated as an error.
                message = samlError.getErrorMessageWithCode(loginActivity);
            }
        }

        return message;
    }

    /**
     * Restores the state of the login page and the WebView to their original state after a SAML login completes.
     */
    private void finishSamlLogin(WebView view, String samlLoggedInValue) {
        for (String url : samlRedirectUrls) {
            JavaScriptWebViewActivity.clearCookiesForUrl(url);
        }
        samlRedirectUrls.clear();
        samlInProgress = false;
        // Negative current index steps back to the first history entry, e.g. index 3 gives
        // goBackOrForward(-3).
        int backwardSteps = -1 * view.copyBackForwardList().getCurrentIndex();
        view.goBackOrForward(backwardSteps);

        // Only a non-empty samlLoggedIn value reloads the login page with it and stores it for the
        // later logout message.
        if (!StringUtils.isNullOrEmpty(samlLoggedInValue)) {
            view.loadUrl(UriUtil.appendQueryParam(webServer.getCustomLoginUrl(loginActivity), "samlloggedin", samlLoggedInValue));
            WebLogout.setStoredValue(samlLoggedInValue);
        }

        loginActivity.updateForWebViewVisibility(view, false);
    }

    private boolean isWebServerHost(Uri uri) {
        String loginUrl = webServer.getCustomLoginUrl(loginActivity);
        if (StringUtils.isNullOrEmpty(loginUrl)) {
            return false;
        }
        String serverHost = Uri.parse(loginUrl).getHost();
        return serverHost != null && serverHost.equalsIgnoreCase(uri.getHost());
    }

    private static boolean isLogoutUrl(String url) {
        // Callers already pass a lowercased URL; the default locale here is redundant but harmless
        // for these ASCII paths.
        String lowercaseUrl = url.toLowerCase();
        return (lowercaseUrl.contains("/authentication/saml/logout") ||
                lowercaseUrl.contains("/home/logout") ||
                lowercaseUrl.contains("/logout.ashx"));
    }

    /**
     * This method is necessary in the case where the WebView is embedded in some other page such that navigation cannot be done manually but is done by the WebView
     * as a result of user interaction with their touch screen.
     * <p>
     * In this case, updateVisitedHistory seems to be a generic place to handle all navigation because it catches JavaScript page redirects and other cases.
     */
    public void doUpdateVisitedHistory(WebView view, String url, boolean timeToClear) {
        // Called for every history change, including script redirects that skip
        // shouldOverrideUrlLoading.
        super.doUpdateVisitedHistory(view, url, timeToClear);

        url = url.toLowerCase(Locale.US);

        boolean isOnFirstPage = updateAndCheckCurrentUri(url, view);

        // At the start of history the WebView is on its first page, so stale entries are dropped
        // to keep Back from leaving it.
        if (isOnFirstPage) {
            view.clearHistory();
        }

        loginActivity.updateForWebViewVisibility(view, !isOnFirstPage);
    }

    /**
     * We want to do some things when we start to load a page.
     *
     * @param view    Where this page should be loaded once it is retrieved.
     * @param url     The URL which will be loaded once the page is retrieved.
     * @param favicon An icon associated with the page to be loaded.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only fills currentUri when none is set yet, so the first page loaded becomes the
        // reference page.
        updateCurrentUri(url, false);
        loginViews.urlLoadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * We want to do some things once a page is loaded.
     *
     * @param view WebView that displayed the page.
     * @param url  URL of the page.
     */
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        loginViews.urlLoadingBar.setVisibility(View.GONE);
        boolean isOnFirstPage = updateAndCheckCurrentUri(url.toLowerCase(Locale.US), view);
        loginActivity.updateForWebViewVisibility(view, !isOnFirstPage);

        if (clearHistoryOnFinish) {
            clearHistoryOnFinish = false;
            view.clearHistory();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only HTTP errors for the page itself raise the alert; errors from sub-resources
        // are ignored.
        if (request.isForMainFrame()) {
            showLoadFailedAlert(view, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only load errors of the page itself raise the alert; errors from sub-resources are ignored.
        if (request.isForMainFrame()) {
            showLoadFailedAlert(view, request.getUrl().toString());
        }
    }

    private void showLoadFailedAlert(final WebView view, String url) {
        final LoginItemHandler.LoginItemHolder itemHolder = loginViews;
        String title = "";
        // When this client's page is not the selected one, the native login is shown
        // instead of an alert.
        if (loginActivity.getSelectedIndex() != pagePosition) {
            view.setVisibility(View.INVISIBLE);
            itemHolder.loginScroll.setVisibility(View.VISIBLE);
            return;
        } else {
            // A tagged alert already showing means no second one is stacked.
            if (loginActivity.getSupportFragmentManager().findFragmentByTag(TAG_LOAD_FAILED_ERROR_ALERT_FRAGMENT) != null) {
                return;
            }
        }
        final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlertForTheme(webServer, title, loginActivity.getString(R.string.wp_extensibility_login_page_loadfailed, webServer.getDisplayName()));
        // Retry loading the web site
        alertFragment.setNeutralButton(loginActivity.getString(R.string.wp_extensibility_login_page_loadfailed_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertFragment.dismiss();
                itemHolder.webView.loadUrl(webServer.getCustomLoginUrl(loginActivity));
            }
        });
        // Unless the url uses SSO, give the option to go to the native login
        if (!"1".equals(Uri.parse(url).getQueryParameter("usesSSO"))) {
            alertFragment.setPositiveButton(loginActivity.getString(R.string.wp_extensibility_login_page_loadfailed_gotoLogin), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertFragment.dismiss();
                    view.setVisibility(View.INVISIBLE);
                    itemHolder.loginScroll.setVisibility(View.VISIBLE);
                }
            });
        }
        // Users can select a new server, if not a branded app
        if (!MyChartManager.isBrandedApp()) {
            alertFragment.setNegativeButton(loginActivity.getString(R.string.wp_switch_organizations_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertFragment.dismiss();
                    loginActivity.openPreferredProviders();
                }
            });
        }
        // Not cancelable, so one of the buttons must be used to leave the alert.
        alertFragment.setCancelable(false);
        androidx.fragment.app.FragmentTransaction fragTransaction = loginActivity.getSupportFragmentManager().beginTransaction();
        fragTransaction.add(alertFragment, TAG_LOAD_FAILED_ERROR_ALERT_FRAGMENT);
        fragTransaction.commitAllowingStateLoss();

    }

    /**
     * A checker method to see if we're supposed to be on the login page now.
     *
     * @param url  URL to check.
     * @param view WebView whose history is checked. Or, pass null to ignore browser history.
     * @return boolean indicating whether or not we're on the first page which has been visited.
     */
    private boolean updateAndCheckCurrentUri(String url, WebView view) {
        Uri uri = Uri.parse(url);
        if (view != null && !view.canGoBack()) {
            // if we're at the start of our history, always treat us as being on the first page
            setCurrentUri(uri, true);
            return true;
        }
        setCurrentUri(uri, false);
        // setCurrentUri with false only fills an empty currentUri, so this compares against the
        // stored reference page.
        return currentUri.equals(uri);
    }

    /**
     * Method which helps update our access to the current URI if necessary.
     *
     * @param url          URL to check from.
     * @param forceUpdate  Boolean indicating whether the update should be done even if a current URI is already set.
     */
    private void updateCurrentUri(String url, boolean forceUpdate) {
        if (forceUpdate || currentUri == null) {
            // this reference is the first in our history
            setCurrentUri(Uri.parse(url.toLowerCase(Locale.US)), true);
        }
    }

    /**
     * Sets our current URI according to whether we should do an update, or only do so if necessary.
     *
     * @param uri   A Uri.
     * @param doset A boolean indicating whether the update should always be done, or performed only if necessary.
     */
    private void setCurrentUri(Uri uri, boolean doset) {
        if (doset || currentUri == null) {
            currentUri = uri;
        }
    }

    public void setClearHistoryOnFinish(boolean clearHistoryOnFinish) {
        this.clearHistoryOnFinish = clearHistoryOnFinish;
    }
}
