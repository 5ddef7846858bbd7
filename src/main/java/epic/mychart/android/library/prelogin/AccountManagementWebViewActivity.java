/*
 * Runs a server-hosted account workflow (sign-up, username or password recovery, or password
 * reset) inside a WebView, and closes the activity when the page signals an outcome. createIntent
 * packs the server, the workflow type and any optional query parameters, and onCreate reads them
 * back. setupViews then sets the title and branding, configures the WebView, clears cookies and
 * calls loadUrl. Each navigation is screened by isInternalUrl, whose handlers react to contact
 * links, default.asp redirects and moworkflow query values by launching an intent, showing an
 * alert or finishing. _isWorkflowCompleted decides whether the back button asks for confirmation.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CropIntentFactory;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.HashMap;
import java.util.Locale;

public class AccountManagementWebViewActivity extends PreLoginMyChartActivity {

    /**
     * These are the workflow kinds carried in the intent; their int values are used only by
     * getEnum.
     */
    public enum AccountManagementType {
        Unknown(0),
        SignUp(1),
        PasswordRecovery(2),
        UsernameRecovery(3),
        ResetPassword(4 ),
        ResetPasswordOnMaxPasswordAttemptsExceeded(5)
        ;

        private final int _value;

        AccountManagementType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Does a linear search over the constants; any value without a match, such as 9, yields
         * Unknown rather than null.
         */
        public static AccountManagementType getEnum(int value) {
            AccountManagementType[] types = values();
            for (AccountManagementType type : types) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return AccountManagementType.Unknown;
        }
    }

    /**
     * The extra keys here must match the ones read in onCreate. Only the max-attempts reset type
     * adds query parameters, which gives a final URL carrying maxpassfail=1 ahead of the lang
     * parameter.
     */
    public static Intent createIntent(Context context, WebServer webServer, AccountManagementType type) {
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);

        intent.putExtra("extrasserver", webServer);
        intent.putExtra("AcctMgmtType", type);

        if (type == AccountManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded) {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("maxpassfail", "1");
            intent.putExtra("queryparams", queryParams);
        }

        return intent;
    }

    private AccountManagementType _accountType;
    private WebServer _webServer;
    /**
     * Extra GET parameters appended to the workflow URL; this is null for every type except
     * ResetPasswordOnMaxPasswordAttemptsExceeded.
     */
    private HashMap<String, String> _queryParams;

    private WebView _webView = null;
    private View _loadingContainer;
    private View _webViewOverlay;
    /**
     * Set once the page sends moworkflow=complete; from then on the back button navigates normally
     * instead of asking the user to confirm leaving.
     */
    private boolean _isWorkflowCompleted;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Get intent information - Intent must be provided
        Intent intent = getIntent();
        // Without an intent, _accountType stays null and the switch in setupViews throws.
        if (intent != null) {
            _webServer = intent.getParcelableExtra("extrasserver");
            _accountType = (AccountManagementType) intent.getSerializableExtra("AcctMgmtType");
            _queryParams = (HashMap<String, String>) intent.getSerializableExtra("queryparams");
        }

        // Set View
        setContentView(R.layout.wp_web_view_with_loader);
    }

    @Override
    protected void setupViews() {
        // Set Title
        switch (_accountType) {
            // Unknown has no case here, so it keeps the default activity title.
            case SignUp:
                setTitle(getString(R.string.wp_prelogin_signup_title));
                break;

            case PasswordRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, _webServer.getPasswordLabel(this)));
                break;

            case UsernameRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, _webServer.getUsernameLabel(this)));
                break;

            // Both reset types share one title, built from the server's password label.
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
            case ResetPassword:
                setTitle(getString(R.string.wp_alert_option_reset_password_on_invalid_credentials, _webServer.getPasswordLabel(this)));
                break;
        }
        BrandingTheme brandingTheme = new BrandingTheme(this, _webServer);
        if (getSupportActionBar() != null) {
            //paints the entire area of the toolbar (including behind the notification tray)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(brandingTheme.getToolbarTint()));
            //sets the color of the notification tray
            ViewUtil.setStatusBarColor(this, brandingTheme.getToolbarStatusTint());
        }

        // Setup WebView
        _webView = (WebView) findViewById(R.id.WebView_WebView);
        _loadingContainer = findViewById(R.id.Loading_Container);
        _webViewOverlay = findViewById(R.id.wp_webview_overlay);
        _webView.setVisibility(View.VISIBLE);

        // Render the WebView in a hardware layer.
        _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //No zoom controls allowed for WebView
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        //prevent the user from long pressing on any link
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no context menu or link preview
                // appears.
                return true;
            }
        });

        // Overrides Chrome client functions - including closing the WebView
        WebChromeClient webChromeClient = createChromeClient();
        // Both factory methods are protected and may be overridden to return null; in that case
        // the WebView keeps its default client.
        if (webChromeClient != null) {
            _webView.setWebChromeClient(webChromeClient);
        }

        // Override WebViewClient for new URLs, to make sure we should be allowing this
        WebViewClient webViewClient = createWebViewClient();
        if (webViewClient != null) {
            _webView.setWebViewClient(webViewClient);
        }

        // Clear cookies - needed to insure previous values are removed before this WebView is opened
        clearCookies();

        // Format URL and open page
        loadUrl();
    }

    private void loadUrl() {
        // Set URL
        String url = "";
        switch (_accountType) {
            case SignUp:
                url = _webServer.getSignupUrl();
                break;

            // All three password types load the same recovery URL. They differ only in title, back
            // prompt and, for the max-attempts type, the maxpassfail parameter.
            case PasswordRecovery:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
            case ResetPassword:
                url = _webServer.getPasswordRecoveryUrl();
                break;

            case UsernameRecovery:
                url = _webServer.getUsernameRecoveryUrl();
                break;
        }

        if (StringUtils.isNullOrEmpty(url)) {
            showServerError();
        }

        //Check for protocol, add if necessary
        url = UrlUtil.normalizeUrl(url);

        //create the lang
        String lang = Locale.getDefault().getLanguage();
        // The lang parameter joins the device language to the country part of the server's
        // FORMATTERLOCALE option. A device language of "en" with "en-US" gives lang=en-US. A value
        // with no hyphen, such as "US", is used whole because indexOf returns -1. Without the
        // option the result is "en-".
        String country = "";
        HashMap<String, String> options = _webServer.getOptions();
        if (options.containsKey("FORMATTERLOCALE")) {
            String formatterLocale = options.get("FORMATTERLOCALE");
            country = formatterLocale.substring(formatterLocale.indexOf('-') + 1);
        }

        // Populate the GET query parameters, if there are any.
        Uri uri = Uri.parse(url);
        if (_queryParams != null) {
            for (String key : _queryParams.keySet()) {
                // Parameters are appended in HashMap iteration order, so their order in the URL is
                // not fixed; lang is always appended after them.
                uri = uri.buildUpon().appendQueryParameter(key, _queryParams.get(key)).build();
            }
        }

        Uri finalUri = uri.buildUpon()
                .appendQueryParameter("lang", lang + "-" + country)
                .build();

        _webView.loadUrl(finalUri.toString());
    }

    protected WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // This is called when page script closes the window, and it ends the workflow the
                // same way completeandclose does.
                super.onCloseWindow(window);

                // Close the window
                finishWorkflow();
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);

                // Treats the page title as an HTTP error when it holds a three-digit number
                // starting with 4 or 5 that is not part of a longer run of digits. "404 Not Found"
                // and "Error 503" match, while "Page 1404" and "4040" do not.
                if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable")) {
                    showServerError();
                }
            }
        };
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Returning false lets the WebView load the URL itself. Returning true cancels the
                // load, which happens whenever a handler in isInternalUrl has already acted on the
                // URL.
                if (isInternalUrl(uri)) {
                    // Show the loading overlay while the page loads
                    _webViewOverlay.setVisibility(View.VISIBLE);
                    _loadingContainer.setVisibility(View.VISIBLE);
                    return false;
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);

                // Only pages that pass isInternalUrl show the loading overlay, and the check runs
                // its handlers here as well.
                if (isInternalUrl(uri)) {
                    super.onPageStarted(view, url, favicon);
                    _webViewOverlay.setVisibility(View.VISIBLE);
                    _loadingContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView webView, final String url) {
                super.onPageFinished(webView, url);
                // The overlay is hidden for every finished page, whether or not onPageStarted
                // showed it.
                _webViewOverlay.setVisibility(View.GONE);
                _loadingContainer.setVisibility(View.GONE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // The older callback reports any load error and ends the activity.
                showServerError();
            }

            @TargetApi(Build.VERSION_CODES.M) // No need to check Build version. onReceivedError won't be called on older versions.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // On API 23 and later, only main-frame failures end the activity, so a failing
                // image or script inside the page is ignored.
                if (request.isForMainFrame()) {
                    showServerError();
                }
            }
        };
    }

    /**
     * Returns true when the WebView should load the URI, and a null URI is loaded as it is. The
     * handlers run in a fixed order and the first one that claims the URI stops the rest, so a
     * mailto link is never checked for workflow parameters.
     */
    private boolean isInternalUrl(Uri uri) {
        boolean isInternal = true;

        if (uri == null) {
            return true;
        }

        // Handle scheme - Not internal if "mailto", "tel" or "sms"
        if (handleContactScheme(uri)) {
            isInternal = false;
            return isInternal;
        }

        // Handle errors
        if (handleDefaultAspRedirect(uri)) {
            isInternal = false;
            return isInternal;
        }

        // Handle workflow URLs
        if (handleWorkflowUrl(uri)) {
            isInternal = false;
            return isInternal;
        }

        return isInternal;
    }

    /**
     * Hands mailto, tel and sms links to another app through a feature intent and reports them as
     * handled. Any other scheme, or a missing one, returns false with no side effects.
     */
    private boolean handleContactScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (StringUtils.isNullOrEmpty(scheme)) {
            return false;
        }

        if (!scheme.equals("mailto") && !scheme.equals("tel") && !scheme.equals("sms")) {
            return false;
        }

        Intent intent = CropIntentFactory.createIntentForUri(uri, null);
        CurrencyFormatter.launchFeatureIntent(this, intent, "UNKNOWN", false, 0, CustomFeature.FeatureType.UNKNOWN);

        return true;
    }

    /**
     * Catches navigation to a page whose last path segment is default.asp. A non-empty token
     * parameter lets the load continue. Otherwise the URI is always claimed, and the outcome
     * depends on moaction first, then action.
     */
    private boolean handleDefaultAspRedirect(Uri uri) {
        String path = uri.getPath();
        if (StringUtils.isNullOrEmpty(path)) {
            return false;
        }

        // When the path has no slash, lastIndexOf returns -1 and the whole path is compared.
        int lastIndexOfSlash = path.lastIndexOf('/');
        if (!path.substring(lastIndexOfSlash + 1).equals("default.asp")) {
            return false;
        }

        // redirecting to default.asp with a token, must continue
        if (!StringUtils.isNullOrEmpty(uri.getQueryParameter("token"))) {
            return false;
        }

        // redirect due to a variety of errors
        String errorTitle = getString(R.string.wp_generic_alert_title);
        String moactionString = uri.getQueryParameter("moaction");
        String actionString = uri.getQueryParameter("action");
        // moaction takes precedence over action when both are present. For example,
        // default.asp?moaction=5 maps to LoginDeleted and shows its alert, which finishes the
        // activity once dismissed. moaction=99 or moaction=abc finishes at once.
        if (!StringUtils.isNullOrEmpty(moactionString)) {
            try {
                int moactionInt = Integer.parseInt(moactionString);
                LoginErrorCode errorCode = LoginErrorCode.getEnum(moactionInt);
                switch (errorCode) {
                    case LoginInactive:
                        showAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_inactive));
                        break;
                    case LoginDeleted:
                        showAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_deleted));
                        break;
                    case LoginExpired:
                        showAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_expired));
                        break;
                    case UnauthWebsite:
                        showAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_unauth));
                        break;
                    case ProxyOnly:
                        showAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_proxy_only));
                        break;
                    default:
                        finishWorkflow();
                        break;
                }
            } catch (NumberFormatException e) {
                finishWorkflow();
            }
        } else if (!StringUtils.isNullOrEmpty(actionString)) {
            // An action other than novalidoptions shows nothing, yet the load is still cancelled,
            // so the current page stays on screen.
            if (actionString.equalsIgnoreCase("novalidoptions")) {
                String message = getString(R.string.wp_prelogin_no_valid_options, _webServer.getOrgName());
                showAlert(errorTitle, message);
            }
        } else {
            finishWorkflow();
        }

        return true;
    }

    /**
     * These are the codes read from the moaction parameter. Values not listed map to Unknown,
     * which finishes the workflow without a message.
     */
    enum LoginErrorCode {
        Unknown(0),
        LoginInactive(4),
        LoginDeleted(5),
        LoginExpired(6),
        UnauthWebsite(7),
        ProxyOnly (15)
        ;

        private final int _value;

        LoginErrorCode(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static LoginErrorCode getEnum(int value) {
            LoginErrorCode[] errorCodes = values();
            for (LoginErrorCode code : errorCodes) {
                if (code.getValue() == value) {
                    return code;
                }
            }

            return LoginErrorCode.Unknown;
        }
    }

    /**
     * Reads the moworkflow parameter, and returning true cancels the load. completeandclose
     * finishes at once, while the two completion messages finish when their alert is dismissed. An
     * empty or unrecognized value returns false, and the page loads normally.
     */
    private boolean handleWorkflowUrl(Uri uri) {
        if (uri.getQueryParameterNames().contains("moworkflow")) {
            final String workflow = uri.getQueryParameter("moworkflow");
            if (StringUtils.isNullOrEmpty(workflow)) {
                return false;
            }

            switch (workflow) {
                case "completeandclose":
                    finishWorkflow();
                    break;

                case "complete":
                    // A no-op, except we need to indicate that the activity should
                    // no longer prompt the user to leave the workflow. We'll continue
                    // to allow the user to navigate the WebView.
                    _isWorkflowCompleted = true;
                    return false;

                case "signupcomplete":
                    showAlert(getString(R.string.wp_prelogin_signup_complete_title),
                            getString(R.string.wp_prelogin_signup_complete_message, _webServer.getUsernameLabel(this), _webServer.getPasswordLabel(this)));
                    break;

                case "passwordresetcomplete":
                    showAlert(getString(R.string.wp_prelogin_password_recover_complete_title),
                            getString(R.string.wp_prelogin_password_recover_complete_message, _webServer.getPasswordLabel(this)));
                    break;

                default:
                    return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Every alert here ends the activity when it is dismissed, by the OK button or by back,
     * because the dismiss listener calls finishWorkflow. Touching outside the alert does not
     * dismiss it.
     */
    private void showAlert(String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_generic_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishWorkflow();
            }
        });

        alertDialog.show();
        // The WebView and loading overlay are hidden so none of the page shows behind the dialog.
        _webView.setVisibility(View.INVISIBLE);
        _webViewOverlay.setVisibility(View.GONE);
        _loadingContainer.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    public void clearCookies()
    {
        // API 22 and later clear cookies through CookieManager and flush them to storage. Older
        // versions go through the deprecated CookieSyncManager, which has to be created before
        // CookieManager is used on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        } else {
            android.webkit.CookieSyncManager cookieSyncMngr = android.webkit.CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public void onBackPressed() {
        // Until the page reports complete, back shows a stay-or-leave prompt; the Unknown type
        // gets the prompt with no message. Leave calls finishWorkflow, while stay only closes the
        // prompt.
        if (!_isWorkflowCompleted) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.wp_prelogin_leave_workflow_title));
            switch (_accountType) {
                case SignUp:
                    alertDialog.setMessage(getString(R.string.wp_prelogin_leave_signup));
                    break;

                case PasswordRecovery:
                case ResetPasswordOnMaxPasswordAttemptsExceeded:
                case ResetPassword:
                    alertDialog.setMessage(getString(R.string.wp_prelogin_leave_password_recovery, _webServer.getPasswordLabel(this)));
                    break;

                case UsernameRecovery:
                    alertDialog.setMessage(getString(R.string.wp_prelogin_leave_username_recovery, _webServer.getUsernameLabel(this)));
                    break;
            }

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.wp_prelogin_workflow_stay_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_prelogin_workflow_leave_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWorkflow();
                        }
                    });

            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This is the shared exit path for workflow outcomes, alerts and the leave button;
     * showServerError finishes without hiding these views.
     */
    private void finishWorkflow() {
        _webView.setVisibility(View.INVISIBLE);
        _webViewOverlay.setVisibility(View.GONE);
        _loadingContainer.setVisibility(View.GONE);
        finish();
    }

    /**
     * Used for empty URLs, HTTP error titles and load errors.
     */
    private void showServerError() {
        // This client has a connection issue; show toast and end
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void restoreState(Bundle outState) {
        // Only the server is kept across recreation; the type and query parameters are read again
        // from the intent in onCreate.
        _webServer = outState.getParcelable("extrasserver");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putParcelable("extrasserver", _webServer);
    }

    @Override
    protected boolean restoreRetainedData(Object o) {
        // This screen has no retained data or separate loading step, because its content comes
        // entirely from the WebView. These hooks therefore return false or null, or do nothing.
        return false;
    }

    @Override
    protected void loadData() {
        
    }

    @Override
    protected void displayData() {
        
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    protected boolean isTitleBarVisible() {
        return true;
    }
}
