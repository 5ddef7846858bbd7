/*
 * Hosts a web view for patient portal pages inside the app. It first gets an authenticated
 * address, either from an active shared web session or from a login-token request, and loads it
 * once WebSessionManager reports it is ready. Back, close and finish-later actions work through
 * JavaScript: a probe script calls the bridge's findElement, and the element callback set just
 * before it decides whether to click a page button, try the next fallback, or log out and finish.
 * Page start, progress, load and error callbacks keep a 20-second timeout, a delayed loading
 * overlay and the navigation flags. On destroy the shared session is resumed, and then either
 * refreshed or the cookies of the first loaded origin are cleared.
 */
package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.mychartweb.GetMyChartUrlResponse;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPIHelper;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginHelper;
import epic.mychart.android.library.webapp.WebSessionHelper;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Web view activity that drives MyChart web pages through a JavaScript bridge named "Android".
 */
public class JavaScriptWebViewActivity  extends TitledWebViewActivity {

    /**
     * Exposed to page scripts as "Android" and created only in setupWebView, so the methods that
     * set its callbacks must run after the session listener has fired.
     */
    protected WebViewBridge jsInterface;
    /**
     * navigated becomes true on the first page load and is cleared by onWorkflowComplete; while it
     * is false, back, close and finish-later just finish. loggedOut is set from isLogoutUrl, and
     * once it is true the next load or unhandled override finishes the activity. downloading is
     * true while the download prompt is open, and load errors are ignored during that time.
     */
    protected boolean navigated, exitRequested, loggedOut, optionsEnabled = true, downloading;
    /**
     * Only the first back or finish-later press gets through getAndSet(true). The flag is cleared
     * when runJavascript runs a script on the UI thread or when goBack navigates, so the next
     * press is accepted once the chain's first script has run.
     */
    protected final AtomicBoolean backPending = new AtomicBoolean(false);
    /**
     * Overlay shown by the progress timer after a second of loading and hidden at progress 100.
     */
    protected View loadingContainer;
    /**
     * Set by handleWorkflowUrl to a URL that carries moworkflow=start.
     */
    protected String startUrl;
    //scripts for determining if back button is enabled
    protected final String previousStepCheckScript = "(function(){" +
            "try{" +
            "var n=0;" +
            "$('.button.previousstep')" +
            ".filter(':visible')" +
            ".each(function(){" +
            "if($(this).css('display')!=='none'){" +
            "n=1;" +
            "return;" +
            "}" +
            "});" +
            "return n;" +
            "}catch(err){" +
            "return 0;" +
            "}" +
            "})()";
    /**
     * Clicks the first visible previous-step button whose display is not none; returning false
     * from the jQuery each stops the loop after one click. If jQuery throws, it asks the bridge to
     * close the window.
     */
    protected final String previousStepClickScript = "try{" +
            "$('.button.previousstep')" +
            ".filter(':visible')" +
            ".each(function(){" +
            "if($(this).css('display')==='none'){return;}$(this).click();" +
            "return false;" +
            "});" +
            "}catch(err){" +
            "Android.closeWindow();" +
            "}";
    /**
     * Evaluates to the number of elements that have both the button and cancelworkflow classes,
     * and this count is passed to Android.findElement.
     */
    protected final String cancelWorkflowCheckScript = "document.getElementsByClassName" +
            "('button cancelworkflow').length";
    /**
     * When no such element exists, [0] is undefined and click throws, so the catch asks the bridge
     * to close the window instead.
     */
    protected final String cancelWorkflowClickScript = "try{" +
            "document.getElementsByClassName" +
            "('button cancelworkflow')[0].click();" +
            "}catch(err){" +
            "Android.closeWindow();" +
            "}";
    /**
     * Count of continue-later buttons, used both by the finish-later chain and by
     * refreshOptionsState.
     */
    protected final String continueLaterCheckScript = "document.getElementsByClassName" +
            "('button continuelater').length";
    /**
     * Same pattern as the cancel-workflow click: it clicks the first continue-later button, or
     * closes the window when none can be clicked.
     */
    protected final String continueLaterClickScript = "try{" +
            "document.getElementsByClassName" +
            "('button continuelater')[0].click();" +
            "}catch(err){" +
            "Android.closeWindow();" +
            "}";
    /**
     * Count of elements with class Popup, probed by closePopups.
     */
    protected final String popupCheckScript = "document.getElementsByClassName('Popup').length";
    /**
     * Clicks every visible lightbox overlay; a jQuery failure closes the window.
     */
    protected final String closeLightboxScript = "try{" +
            "$(\".lightbox_overlay:visible\").each(function(index){" +
            "$(this).click();" +
            "});" +
            "}catch(err){" +
            "Android.closeWindow();" +
            "}";
    /**
     * Asks the page's makeLink for the logout path that skips community logout, and closes the
     * window if makeLink is not defined.
     */
    protected final String logoutClickScript = "try{makeLink('Home/Logout?skipCommunityLogout=1');}catch(err){Android.closeWindow();}";
    /**
     * The same makeLink call with no error handling, so that its value can be passed to a bridge
     * method.
     */
    protected final String logoutLinkExpression = "makeLink('Home/Logout?skipCommunityLogout=1')";
    /**
     * Fires the page's own "mobile_back" jQuery event; it is run only after
     * mobileBackHandlerCheckScript found a handler.
     */
    protected final String triggerMobileBackScript = "$afe.jq(window).trigger(\"mobile_back\");";
    /**
     * Returns the string "true" when a mobile_back handler is bound on window and otherwise
     * returns undefined. evaluateJavascript hands the result back JSON-encoded, which is why
     * handleBackPressed compares it with the quoted form.
     */
    protected final String mobileBackHandlerCheckScript = "(function(){if($._data(window, " +
            "\"events\") && $._data(window, \"events\")['mobile_back']) " +
            "{return \"true\"}})();";

    private TextView orgNameView;
    private ImageView orgIconView;
    /**
     * The organization banner views are made visible only when orgInfo is external.
     */
    private LinearLayout orgInfoView;
    /**
     * Replaced by applyLoadResult when a login-token response carries organization info.
     */
    protected OrganizationInfo orgInfo = new OrganizationInfo();
    /**
     * Scheme and host of the first page loaded; onDestroy clears this origin's cookies when no
     * authenticated session was used.
     */
    private String firstPageOrigin;

    /**
     * Set when a session-based redirect URL is applied. If the server then redirects to a login
     * page, handleExternalUrl falls back to launchLoginFlow once instead of failing.
     */
    private boolean loginPending;
    /**
     * Arguments kept for launchLoginFlow. Cleared at the start of startWebSession and again once a
     * login-token fetch has started, so a second login attempt without a new session request ends
     * in an error toast.
     */
    private PendingWebSession pendingSession;
    /**
     * pageTimeoutTimer enforces the 20-second page deadline; progressTimer delays the loading
     * overlay by one second.
     */
    private Timer pageTimeoutTimer = null, progressTimer = null;
    /**
     * Result of canUseSession. It decides whether logoutAndExit just finishes and whether
     * onDestroy refreshes the session or clears cookies.
     */
    private boolean authenticated = false;
    private WebSessionManager.IWebSessionEventListener loadingSessionListener;
    /**
     * Both listeners go to WebSessionManager.whenReadyDelayed: one sets up the web view, the other
     * chooses between the session URL and the login flow.
     */
    private WebSessionManager.IWebSessionEventListener loginSessionListener;
    /**
     * When set, it takes the place of the org context's patient access while the patient context
     * is built in startWebSession.
     */
    private PatientAccess patientAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Suspends the shared web session and ends it if it belongs to a different org context,
        // both before the base class runs; onDestroy resumes the session suspended here.
        WebSessionManager.suspendSession();
        WebSessionHelper.endWebSessionIfChanged(this, getOrgContextId());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_web_view_with_loader;
    }

    @Override
    protected void initWebView() {
        // Replaces the base set-up: only the overlay is looked up now, and the real web view
        // set-up waits for the session manager.
        loadingContainer = findViewById(R.id.Loading_Container);

        registerSessionListener();
    }

    protected final void registerSessionListener() {
        // Ignores shouldReauthenticate and always runs setupWebView. applyLoadResult registers
        // this again, so set-up repeats once a new baseUrl and host list are known.
        loadingSessionListener =  new WebSessionManager.IWebSessionEventListener() {

            @Override
            public void onResult(boolean shouldReauthenticate) {
                        JavaScriptWebViewActivity.this.setupWebView();
            }
        };
        WebSessionManager.whenReadyDelayed(loadingSessionListener);

    }

    /**
     * Index used for session ownership checks, the login-token request and the session refresh;
     * subclasses may override it.
     */
    protected int getOrgContextId() {
        return Session.getLocalUserIndex();
    }

    /**
     * Sets the patient whose pages load, in place of the patient of the org context.
     */
    protected void setPatientAccess(PatientAccess patientAccess) {
        this.patientAccess = patientAccess;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the deadline stops its task from showing a server error after the activity is
        // gone.
        if (pageTimeoutTimer != null) {
            pageTimeoutTimer.cancel();
        }

        // Pairs with the suspendSession call in onCreate.
        WebSessionManager.resumeSession();
        // Without an authenticated session, cookies for the first loaded origin (firstPageOrigin) are
        // cleared. With one, the session is refreshed and its cookies are kept.
        if (!authenticated) {
            clearSessionCookies();
        } else {
            //Try to refresh with the web session.
            WebSessionHelper.refreshWebSession(getApplicationContext(), getOrgContextId());
        }
    }

    @SuppressLint("AddJavascriptInterface")
    protected void setupWebView() {
        // The base web view set-up that initWebView postponed until the session manager was ready.
        super.initWebView();

        orgInfoView = (LinearLayout)findViewById(R.id.webview_orgInfoView);
        orgIconView = (ImageView)findViewById(R.id.webview_orgIconView);
        orgNameView = (TextView)findViewById(R.id.webview_orgNameView);
        if (orgInfo.isExternal()) {
            orgInfoView.setVisibility(View.VISIBLE);
            CommunityUtil.loadOrganizationImage(this, orgInfo, orgIconView);
            orgNameView.setText(orgInfo.getOrganizationName());
        }

        // "allowedHosts" has not been set yet
        if (allowedHosts == null) {

            // Add baseUrl host to allowedHosts
            Uri uri = Uri.parse(baseUrl);
            if (uri != null) {
                String host = uri.getHost();
                if (!TextHelper.isNullOrEmpty(host)) {
                    allowedHosts = new ArrayList<>();
                    allowedHosts.add(host);
                }
            }
        }

        //Set the interface through which JavaScript can access results
        jsInterface = new WebViewBridge(this);

        // Downloads are wired up only when they are enabled, which is the default
        // here.
        if (isDownloadEnabled()) {
            // Downloads are handled natively, and the bridge is told they are allowed.
            webView.setDownloadListener(createDownloadListener());
            jsInterface.setDownloadEnabled(true);
        }

        // The name "Android" must match the Android.findElement, closeWindow and getUriPath calls
        // in the scripts.
        webView.addJavascriptInterface(jsInterface, "Android");
    }

    protected DownloadListener createDownloadListener() {
        //Handle download requests
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are accepted only from a URL whose host equals baseUrl's host,
                // ignoring case; a download from any other host, or with no host, is dropped
                // without a prompt.
                if (url == null) return;
                Uri uri = Uri.parse(url);
                if (uri == null) return;
                String host = uri.getHost();
                if (TextHelper.isNullOrEmpty(host)) return;
                if (!host.equalsIgnoreCase(Uri.parse(baseUrl).getHost())) return;
                //Show dialog
                downloading = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(JavaScriptWebViewActivity.this);
                // Captured before the dialog opens so the Yes handler uses the values of this
                // request.
                final FileDownloadArgs downloadArgs = new FileDownloadArgs(uri, userAgent, contentDisposition, mimetype, contentLength);
                final OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
                builder.setMessage(getString(R.string.wp_webview_download_prompt))
                        .setPositiveButton(getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Start download
                                DownloadManager.Request request = downloadArgs.createDownloadRequest(JavaScriptWebViewActivity.this, organizationContext);
                                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                manager.enqueue(request);
                                Toast.makeText(JavaScriptWebViewActivity.this, getString(R.string.wp_webview_downloading_toast), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.wp_generic_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Cancel download
                                cancelDownload();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                downloading = false;
                            }
                        });
                builder.show();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // With no page loaded yet, or after a completed workflow, back just closes the screen.
        if (!navigated) {
            finish();
            return;
        }

        // getAndSet returns the old value, so presses that arrive while a back chain is running
        // are ignored.
        if (!backPending.getAndSet(true)) {
            exitRequested = true;
            // The back chain runs in this order: the page's mobile_back handler, then WebView
            // history, then a previous-step button, then a cancel-workflow button, and finally
            // logoutAndExit.
            handleBackPressed();
        }
    }

    protected void logoutAndExit(){

        jsInterface.setUriPathCallback(new WebViewBridge.UriPathCallback() {
            @Override
            public void onEmpty() {
                finish();
            }

            @Override
            public void onPath(String path) {
                Uri uri = Uri.parse(baseUrl);
                final String resolved = uri.getScheme() + "://" + uri.getHost() + path;
                runJavascript(resolved);
            }
        });
        // With an authenticated shared session the page is not logged out; the activity finishes
        // and onDestroy refreshes the session.
        if (authenticated) {
            finish();
        } else {
            // Runs makeLink inside try, closing the window on failure, then passes the logout link
            // to getUriPath; the callback above then loads it or finishes.
            final String script = "javascript:(function(){try{makeLink('Home/Logout?skipCommunityLogout=1');}catch(err){Android.closeWindow();}" +
                    "Android.getUriPath(makeLink('Home/Logout?skipCommunityLogout=1'));})()";
            runJavascript(script);
        }
    }

    @Override
    protected void onCloseSelected() {
        // Close skips the back chain: once a page has loaded, it goes straight to logout and exit.
        if (!navigated) {
            finish();
            return;
        }

        exitRequested = true;
        logoutAndExit();
    }

    @Override
    protected void onFinishLaterSelected() {
        // Shares backPending with back presses, so only one finish-later or back chain runs at a
        // time.
        if (!navigated) {
            finish();
            return;
        }

        if (!backPending.getAndSet(true)) {
            exitRequested = true;
            checkContinueLater();
        }
    }

    /**
     * These getters let subclasses supply different cancel-workflow and continue-later scripts.
     */
    protected String getCancelWorkflowCheckScript(){
        return cancelWorkflowCheckScript;
    }
    protected String getCancelWorkflowClickScript(){
        return cancelWorkflowClickScript;
    }
    protected String getContinueLaterCheckScript(){
        return continueLaterCheckScript;
    }

    /**
     * Subclasses return false to leave out the download listener and the bridge's download
     * support.
     */
    protected boolean isDownloadEnabled() {
        return true;
    }

    protected void navigatePreviousStep() {
        // The element callback is replaced for each probe, so only the latest probe's reply is
        // acted on. If a previous step is found it is clicked; if not, the cancel-workflow check
        // runs next.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {

            @Override
            public void onNotFound() {
                checkCancelWorkflow();
            }

            @Override
            public void onFound() {
                final String script = previousStepClickScript;
                runJavascript("javascript:(function(){" + script + "})()");
            }
        });

        //Check for 'previous step' element
        final String script = previousStepCheckScript;
        // Wraps the probe in a javascript: URL so the page passes its result to the bridge's
        // findElement.
        runJavascript("javascript:(function(){Android.findElement(" + script + ");})()");
    }

    protected void closePopups() {
        // If a popup exists, the lightbox overlays are clicked; if not, the chain falls through to
        // the previous-step check.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
            @Override
            public void onNotFound() {
                navigatePreviousStep();
            }

            @Override
            public void onFound() {

                runJavascript("javascript:(function(){" + closeLightboxScript + "})()");
            }
        });
        runJavascript("javascript:(function(){Android.findElement(" + popupCheckScript + ");})()");
    }

    protected void checkCancelWorkflow() {
        // Last page-level fallback in the back chain: click a cancel-workflow button if one is
        // found, otherwise log out and exit.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
            @Override
            public void onNotFound() {
                //Could not go back; exit instead
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goBackOrExit();
                    }
                });
            }

            @Override
            public void onFound() {
                final String script = getCancelWorkflowClickScript();
                runJavascript("javascript:(function(){" + script + "})()");
            }
        });

        //Check for 'cancel workflow' element
        final String script = getCancelWorkflowCheckScript();
        runJavascript("javascript:(function(){Android.findElement(" + script + ");})()");
    }

    /**
     * Hook for the end of the back chain; by default it logs out and finishes.
     */
    protected void goBackOrExit() {
        logoutAndExit();
    }

    protected void checkContinueLater() {
        // Finish-later path: click the page's continue-later button if one exists, otherwise log
        // out and exit.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
            @Override
            public void onNotFound() {
                //No 'continue later' element; exit instead
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logoutAndExit();
                    }
                });
            }

            @Override
            public void onFound() {
                //Continue later click script
                final String script = continueLaterClickScript;
                runJavascript("javascript:(function(){" + script + "})()");
            }
        });

        //Check for 'continue later' element
        final String script = continueLaterCheckScript;
        runJavascript("javascript:(function(){Android.findElement(" + script + ");})()");
    }

    private void handleBackPressed() {
        // evaluateJavascript must be called on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The raw ValueCallback hands back an Object, which is cast to the JSON-encoded
                // result string.
                webView.evaluateJavascript(mobileBackHandlerCheckScript, new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {

                        handleResult((String) value);
                    }

                    public void handleResult(String value) {
                        // Anything other than the quoted string "true" (for example "null" when no
                        // handler is bound) falls back to native back handling; otherwise the page
                        // handles back itself.
                        if (TextHelper.isNullOrEmpty(value) || !value.equals("\"true\"")) {
                            goBackOrPrevious();
                        } else {
                            runJavascript("javascript:(function(){" + triggerMobileBackScript + "})()");
                        }
                    }

                });
            }
        });
    }

    /**
     * Uses WebView history first. That branch runs no script, so backPending is cleared here; the
     * previous-step branch clears it through runJavascript.
     */
    protected void goBackOrPrevious() {
        if (webView.canGoBack()) {
            webView.goBack();
            backPending.set(false);
        } else {
            //Check for 'previous step' element
            navigatePreviousStep();
        }
    }

    @Override
    protected void handlePageStarted(WebView view, final String url, Bitmap favicon) {
        // After logout no deadline is set, since the next load finishes the activity anyway.
        if (loggedOut) {  //No page timeout once logged out
            return;
        }

        //Otherwise, load normally with progress bar
        if (pageTimeoutTimer != null) {
            // Only the latest page start's deadline counts, because any earlier timer is cancelled
            // first, and onPageLoaded cancels this one.
            pageTimeoutTimer.cancel();
        }

        pageTimeoutTimer = new Timer();
        pageTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout this calls the base class showServerError, not this class's
                        // override with its toast and logout.
                        JavaScriptWebViewActivity.super.showServerError();
                    }
                });
            }
        }, 20000);  //Timeout of 20 seconds
    }

    protected boolean isLogoutUrl(String url) {
        Uri uri = Uri.parse(url);
        String filename = uri.getLastPathSegment();
        if (TextHelper.isNullOrEmpty(filename)) {
            return false;
        } else if (filename.equalsIgnoreCase("bye.asp")) {
            return true;
        } else {
            String loweredUrl = TextHelper.toLowerCase(url);
            return loweredUrl.contains("action=logout");
        }
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        // The page arrived, so its 20-second deadline no longer applies.
        if (pageTimeoutTimer != null) {
            pageTimeoutTimer.cancel();
        }
        if (StringUtils.isNullOrEmpty(url)) {
            super.showServerError();
            return;
        } else if (loggedOut) {
            webView.setVisibility(View.GONE);
            finish();
            return;
        }

        if (!navigated) {
            navigated = true;
        }
        // Base class field recording that a page has finished loading.
        pageLoaded = true;

        // Error or bare login pages from isInternalPage lead to the toast and logout-and-exit
        // path.
        if (!isInternalPage(url)) {
            showServerError();
            return;
        }

        // A successful internal load ends any exit chain in progress, e.g. after a previous-step
        // click moved the page.
        exitRequested = false;

        refreshOptionsState();

        if (TextHelper.isNullOrEmpty(firstPageOrigin)) {
            Uri uri = Uri.parse(url);
            firstPageOrigin = uri.getScheme() + "://" + uri.getHost();
        }
    }

    protected void refreshOptionsState() {
        // Only the finish-later menu depends on the page: options are enabled exactly when a
        // continue-later button exists. invalidateMenu is called only when the value changes.
        if (menuType == MENU_FINISH_LATER) {
            jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
                @Override
                public void onNotFound() {
                    if (optionsEnabled) {
                        optionsEnabled = false;
                        invalidateMenu();
                    }
                }

                @Override
                public void onFound() {
                    if (!optionsEnabled) {
                        optionsEnabled = true;
                        invalidateMenu();
                    }
                }
            });

            final String script = getContinueLaterCheckScript();
            runJavascript("javascript:(function(){Android.findElement(" + script + ");})()");
        }
    }

    @Override
    protected void handleProgressChanged(WebView view, int newProgress) {
        // Reaching 100 cancels the pending overlay; a page that loads within one second never
        // shows it.
        if (newProgress == 100) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (loadingContainer.getVisibility() == View.VISIBLE) {
                loadingContainer.setVisibility(View.GONE);
                setWebViewOpaque(true);
            }
            view.setClickable(true);
        } else if (progressTimer == null) { //Don't show loading screen immediately
            view.setClickable(false);
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While loading, the web view is shown at half transparency behind the
                            // overlay.
                            setWebViewOpaque(false);
                            loadingContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 1000);
        }
    }

    @SuppressLint("NewApi")
    protected void setWebViewOpaque(boolean opaque) {
        // Also makes the web view visible again in case it was hidden.
        if (webView.getVisibility() != View.VISIBLE) {
            webView.setVisibility(View.VISIBLE);
        }
        webView.setAlpha(opaque ? 1f : 0.5f);
    }

    /**
     * Hook so subclasses can change how the menu is refreshed.
     */
    protected void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected boolean canShowMenu() {
        // Options menu availability follows the continue-later probe in refreshOptionsState.
        return optionsEnabled;
    }

    @Override
    protected void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors reported while the download prompt is open come from the download navigation, so
        // they are only logged.
        if (downloading) {
            Log.d("JavaScriptWebView", "ReceivedError called while downloading:" + description);
            return;
        }

        // Host lookup failures go to handleServiceError with an empty ServiceResult; all other
        // errors log out and exit.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            handleServiceError(new ServiceResult(), true);
        } else {
            showServerError();
        }
    }

    @Override
    protected void handleReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        showServerError();
    }

    @Override
    protected void showServerError() {
        Toast.makeText(JavaScriptWebViewActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        logoutAndExit();
    }

    protected void handleWorkflowUrl(String url) {
        // Checks the "moworkflow" query parameter of a loaded URL

        Uri uri = Uri.parse(url);
        Set<String> queryParams = uri.getQueryParameterNames();

        // For example, ?moworkflow=CompleteAndClose logs out and exits, ?moworkflow=complete
        // clears navigated, and ?moworkflow=start records the URL; the value is matched ignoring
        // case.
        if (queryParams.contains("moworkflow")) {
            String status = uri.getQueryParameter("moworkflow");

            if (status.equalsIgnoreCase("complete")) {
                onWorkflowComplete(uri);
            } else if (status.equalsIgnoreCase("completeandclose")) {
                onWorkflowCompleteAndClose(uri);
            } else if (status.equalsIgnoreCase("start")) {
                // Remember where the workflow started
                startUrl = uri.toString();
            }
        }
    }

    /**
     * Clears navigated, so back and close then simply finish.
     */
    protected void onWorkflowComplete(Uri uri) {
        //Workflow is complete; back and close now just finish
        navigated = false;
    }

    /**
     * Hook for a finished workflow that should also close; by default it logs out and exits.
     */
    protected void onWorkflowCompleteAndClose(Uri uri) {
        logoutAndExit();
    }

    /**
     * For example, err.asp is false, default.asp with neither mode nor action is false, and
     * inside.asp?mode=Error,3 is false. A URL whose last segment is empty is treated as internal.
     */
    protected boolean isInternalPage(String url) {
        Uri uri = Uri.parse(url);
        String filename = uri.getLastPathSegment();

        if (TextHelper.isNullOrEmpty(filename)) {
            return true;
        }

        String mode = uri.getQueryParameter("mode");
        String action = uri.getQueryParameter("action");
        if (filename.equalsIgnoreCase("err.asp")) {
            return false;
        } else if (filename.equalsIgnoreCase("default.asp") && mode == null && action == null) {
            return false;
        } else if (filename.equalsIgnoreCase("inside.asp")
                && mode != null) {
            String[] modeParts = mode.split(",");
            if (modeParts.length > 0 && modeParts[0].equalsIgnoreCase("error")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Also used to load real URLs, as in logoutAndExit. Clearing backPending after each run means
     * a back chain holds the guard only until its first script runs.
     */
    protected void runJavascript(final String javascript) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.loadUrl(javascript);

                JavaScriptWebViewActivity.this.backPending.set(false);
            }
        });
    }

    @Override
    protected void setFlagValue(boolean newFlagValue) {
        // The result is set without extra data.
        setActivityResult(newFlagValue, (Intent)null);
    }

    protected void setActivityResult(boolean newFlagValue, Intent data) {

        flagValue = newFlagValue;
        // A true flag maps to RESULT_OK and a false one to RESULT_CANCELED.
        int resultCode = flagValue ? RESULT_OK : RESULT_CANCELED;

            if (data == null) {
                setResult(resultCode);
            } else {
                setResult(resultCode, data);
            }
    }

    /**
     * Returns false for a null or empty host. Otherwise the host is lower-cased with Locale.US and
     * appended, with no duplicate check.
     */
    protected boolean addAllowedHost(String host) {
        if (StringUtils.isNullOrEmpty(host)) {
            return false;
        }

        if (allowedHosts == null) {
            allowedHosts = new ArrayList();
        }

        allowedHosts.add(host.toLowerCase(Locale.US));
        return true;
    }

    protected void loadWebPage(String url, List<Parameter> parameters, boolean shouldRequireLogin) {
        // All three loadWebPage variants end in startWebSession; only loadWebPageWithSession
        // passes a silent flag and a session tag.
        loadWebPageForOrg(url, parameters, shouldRequireLogin, getOrgContextId());
    }

    protected void loadWebPageForOrg(String url, List<Parameter> parameters, boolean shouldRequireLogin, int orgContextId) {
        startWebSession(url, parameters, shouldRequireLogin, orgContextId, false, "");
    }
    protected void loadWebPageWithSession(String url, List<Parameter> parameters, boolean shouldRequireLogin, boolean isSilent, String sessionTag) {
        startWebSession(url, parameters, shouldRequireLogin, getOrgContextId(), isSilent, sessionTag);
    }

    protected void startWebSession(final String url, final List<Parameter> parameters, final boolean shouldRequireLogin,final int orgContextId, final boolean isSilent, final String sessionTag) {
        // Cleared at once so no launchLoginFlow from an earlier request can reuse old arguments
        // before the listener fires.
        pendingSession = null;


        loginSessionListener =  new WebSessionManager.IWebSessionEventListener() {

            @Override
            public void onResult(boolean shouldReauthenticate) {
                // A fresh snapshot of the arguments for launchLoginFlow, made each time the
                // session manager is ready.
                pendingSession = new PendingWebSession(url, parameters, shouldRequireLogin, orgContextId, isSilent, sessionTag);
                // When true, the shared session is asked for a ready-made portal URL; when false,
                // the login-token flow runs.
                authenticated = canUseSession(isSilent);
                if (authenticated) {
                    UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
                    // The patientAccess override, if set, wins over the org context's patient.
                    PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patientAccess != null ? patientAccess : Session.getPatientAccess(orgContextId));

                        // Converts the library parameters to the core Parameter type; a null list
                        // stays null.
                        List<epic.mychart.android.library.webapp.Parameter> mobileParameters = parameters;
                    List<com.brivitra.patientengagement.core.mychartweb.Parameter> parameterList = null;
                    if (mobileParameters != null) {
                        parameterList= new ArrayList<>();
                        for (epic.mychart.android.library.webapp.Parameter parameter : mobileParameters) {
                            parameterList.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(parameter.getName(), parameter.getValue()));
                        }
                    }
                    IWebService<GetMyChartUrlResponse> service = WebSessionWebServiceAPIHelper.createMyChartUrl(new MyChartWebArgs(userContext, patientContext, url, parameterList));
                    if (service != null) {
                        service.setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object result) {
                                handleResponse((GetMyChartUrlResponse)result);
                            }

                            public void handleResponse(GetMyChartUrlResponse response) {
                                // An empty redirect means the session could not produce a URL, so
                                // the login flow is used instead.
                                if (StringUtils.isNullOrEmpty(response.getRedirectUrl())) {
                                    launchLoginFlow();
                                } else {
                                    // Lets one later login-page redirect fall back to
                                    // launchLoginFlow rather than finishing.
                                    loginPending = true;
                                    applyLoadResult(response.getRedirectUrl(), response.getAllowedHosts(), false, "", null);
                                }
                            }
                        }).setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                launchLoginFlow();
                            }
                        }).execute();
                    } else {
                        launchLoginFlow();
                    }
                } else {
                    launchLoginFlow();
                }
            }
        };

        WebSessionManager.whenReadyDelayed(loginSessionListener);
    }

    /**
     * Needs the snapshot made by startWebSession; without it, it shows an error toast and
     * finishes.
     */
    private void launchLoginFlow() {
        if (pendingSession == null) {
            //No pending session to log in with
            Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Cleared so that a login redirect after this token-based load finishes the activity
        // instead of looping.
        loginPending = false;
        try {
            WebLoginHelper.fetchLoginTokenWithOptions(null, pendingSession.getUrl(), pendingSession.getParameters(), pendingSession.isLoginRequired(), pendingSession.getContextId(), new WebLoginHelper.TokenCallback() {
                @Override
                public void onSuccess(String responseString, boolean isCommunityLogin) {
                    // The token response is XML under GetMyChartLoginTokenResponse and gives the
                    // URL, hosts, SSO post data and organization info.
                    GetLoginTokenResponse response = XmlUtils.parseObject(responseString, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                    applyLoadResult(response.getRedirectUrlText(), response.getAllowedHosts(), response.isSsoPost(), response.getSsoParamsString(), response.getOrganizationInfo());
                }

                @Override
                public void onError(ServiceResult result) {
                    handleServiceError(result, true);
                }
            }, pendingSession.isSilent(), pendingSession.getSessionTag());
            // Cleared once the fetch has started, because the callbacks do not read it.
            pendingSession = null;
        } catch (IOException iE) {
            // An I/O failure while starting the fetch is wrapped in a ServiceResult and handled
            // like a service error.
            ServiceResult result = new ServiceResult();
            result.setError(iE);
            handleServiceError(result, true);
        }
    }

    private boolean canUseSession(boolean isSilent) {
        // Silent requests always use the login flow. Otherwise a shared session must exist, be
        // active and belong to this org context's patient index.
        if (isSilent) {
            return false;
        }
        if (!WebSessionHelper.hasWebSession()) {
            return false;
        }
        if (!WebSessionManager.isSessionActive()) {
            return false;
        }
        if (WebSessionHelper.getCurrentPatientIndex() != getOrgContextId()) {
            return false;
        }
        return true;
    }

    /**
     * Merges the server's allowed hosts, sets baseUrl and adds its host, stores SSO form data as
     * postData, and then sets up the web view again through the session listener.
     */
    protected void applyLoadResult(String baseUrl, List<String> allowedHosts, boolean isSsoForm, String formData, OrganizationInfo orgInfo) {
        if (orgInfo != null) {
            this.orgInfo = orgInfo;
        }
        //Set allowed hosts
        if (allowedHosts != null) {
            for (String allowedHost : allowedHosts) {
                addAllowedHost(allowedHost);
            }
        }

        //Set base url
        this.baseUrl = baseUrl;
        addAllowedHost(Uri.parse(this.baseUrl).getHost());

        //Set sso form data
        if (isSsoForm) {
            this.postData = formData;
        }

        //Load base url
        if (!TextHelper.isNullOrEmpty(this.baseUrl)) {
            // A non-empty baseUrl triggers set-up again with the new address; an empty one ends in
            // showServerError.
            registerSessionListener();
        } else {
            showServerError();
            return;
        }
    }

    @Override
    protected boolean handleUrlOverride(WebView webView, String url) {
        // Order matters: login redirects are checked first, then base class handling, and only
        // unhandled URLs update logout and workflow tracking.
        boolean requestHandled = handleExternalUrl(url);

        if (!requestHandled) {
            requestHandled = super.handleUrlOverride(webView, url);
        }

        if (!requestHandled) {
            // Once logout was detected, any later navigation that is not handled closes the
            // activity.
            if (loggedOut) {
                finish();
            } else {
                loggedOut = isLogoutUrl(url);

                // Handle any workflow URLs
                handleWorkflowUrl(url);
            }
        }

        return requestHandled;
    }

    protected boolean handleExternalUrl(String url) {
        boolean requestHandled = false;
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String scheme = uri.getScheme();
            // Only http and https URLs are checked for login redirects.
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                //Check for a redirect to the login page
                if (isLoginRedirect(uri)) {
                    // The first login redirect after a session URL retries through the login-token
                    // flow; any other one is an error.
                    if (loginPending) {
                        loginPending = false;
                        launchLoginFlow();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    requestHandled = true;
                }
            }
        }

        return requestHandled;
    }

    @Override
    protected boolean handleOutsideWebView(Uri uri) {
        // The mode is matched ignoring case, so mode=CustSvc opens the native compose screen;
        // other modes go to the base class.
        String mode = uri.getQueryParameterNames().contains("mode") && uri.getQueryParameter("mode") != null ? uri.getQueryParameter("mode") : null;
        if (mode != null && !mode.isEmpty()) {
            switch (mode.toLowerCase()) {
                case "custsvc":
                    // Customer service links open the native compose screen
                    return openCustomerServiceCompose(uri);
            }
        }
        return super.handleOutsideWebView(uri);
    }

    /**
     * Always returns true, so customer-service links never load in the web view.
     */
    private boolean openCustomerServiceCompose(Uri uri) {
        final String messageInfoUriDelimiter = "messageinfo";
        String encodedMessageInfo = uri.getQueryParameter(messageInfoUriDelimiter);

        Intent messageIntent = null;
        if (!StringUtils.isNullOrEmpty(encodedMessageInfo)) {
            String rawMessageInfo = "";
            try {
                // URLDecoder turns '+' into a space, so spaces are turned back into '+'
                // afterwards; for example a decoded "ab c" becomes "ab+c".
                rawMessageInfo = URLDecoder.decode(encodedMessageInfo, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Shouldn't ever happen with UTF-8
            }

            rawMessageInfo = rawMessageInfo.replace(' ', '+');
            messageIntent = ComposeActivity.makeIntentFromMessageInfo(this, rawMessageInfo);
        }

        // Open an unprefilled Compose screen for the CUSTOMER_SERVICE Message topic if the MessageInfo
        // uri query parameter is not supplied, or if it has an invalid value.
        if (messageIntent == null) {
            messageIntent = ComposeActivity.createIntent(this, Message.MessageType.kMessageTypeCustomerService);
        }

        startActivity(messageIntent);

        return true;
    }
    //Returns true if the url indicates the user needs to perform a login with their native credentials.
    private boolean isLoginRedirect(Uri uri) {
        //Check for login page
        if (baseUrl != null) {
            // Login and default.asp pages count only on baseUrl's host, whereas an
            // ErrorDuringLogin status counts on any host.
            Uri baseUri = Uri.parse(baseUrl);
            if (baseUri != null && baseUri.getHost().equalsIgnoreCase(uri.getHost())) {
                if (isLoginPage(uri)) {
                    return true;
                }
                //Check for ASP login page
                if (isDefaultAspLogin(uri)) {
                    return true;
                }
            }
        }
        //Check for erroneous sso
        if (hasErrorStatus(uri)) {
            return true;
        }

        return false;
    }

    /**
     * For example /Authentication/Login is true, /Login?token=abc is false, and
     * /Login?action=logout is false.
     */
    private boolean isLoginPage(Uri currentUri) {
        String lastPathSegment = currentUri.getLastPathSegment();

        if (TextHelper.isNullOrEmpty(lastPathSegment)) {
            return false;
        }

        String token = currentUri.getQueryParameter("token");
        String action = currentUri.getQueryParameter("action");

        //Login page without a token that is not a logout
        return lastPathSegment.equalsIgnoreCase("login") && !"logout".equalsIgnoreCase(action) && StringUtils.isNullOrEmpty(token);
    }

    /**
     * Same test as isLoginPage for default.asp, e.g. /default.asp is true and /default.asp?token=x
     * is false.
     */
    private boolean isDefaultAspLogin(Uri currentUri) {
        String lastPathSegment = currentUri.getLastPathSegment();

        if (TextHelper.isNullOrEmpty(lastPathSegment)) {
            return false;
        }

        String token = currentUri.getQueryParameter("token");
        String action = currentUri.getQueryParameter("action");

        //Default page without a token that is not a logout
        return lastPathSegment.equalsIgnoreCase("default.asp") && !"logout".equalsIgnoreCase(action) && StringUtils.isNullOrEmpty(token);
    }

    /**
     * Checks every repeated status value, e.g. ?status=ok&status=errorduringlogin is true.
     */
    private boolean hasErrorStatus(Uri uri) {
        List<String> statuses = uri.getQueryParameters("status");
        if (statuses == null) {
            return false;
        }
        for (String status : statuses) {
            if (!StringUtils.isNullOrEmpty(status) && "ErrorDuringLogin".equalsIgnoreCase(status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the startWebSession arguments until launchLoginFlow needs them.
     */
    private class PendingWebSession {
        private String url;
        private List<epic.mychart.android.library.webapp.Parameter> parameters;
        private boolean loginRequired;
        private int contextId;
        private boolean silent;
        private String sessionTag;

        public PendingWebSession(String url, List<epic.mychart.android.library.webapp.Parameter> parameters, boolean loginRequired, int contextId, boolean silent, String sessionTag) {
            this.url = url;
            this.parameters = parameters;
            this.loginRequired = loginRequired;
            this.contextId = contextId;
            this.silent = silent;
            this.sessionTag = sessionTag;
        }

        public String getUrl() {
            return url;
        }

        public List<epic.mychart.android.library.webapp.Parameter> getParameters() {
            return parameters;
        }

        public boolean isLoginRequired() {
            return loginRequired;
        }

        public int getContextId() {
            return contextId;
        }

        public boolean isSilent() {
            return silent;
        }

        public String getSessionTag() {
            return sessionTag;
        }
    }

    /**
     * Expires every cookie for the URL except the whitelisted names; skipped when the URL or its
     * cookie string is empty.
     */
    public static void clearCookiesForUrl(String url) {
        if (TextHelper.isNullOrEmpty(url)) return;
        //Fetch whitelist of cookies that don't need to be cleared
        Set<String> whiteList = WebLoginHelper.getCookieWhiteList();
        //Clear cookies
        CookieManager manager = CookieManager.getInstance();
        String cookies = manager.getCookie(url);
        if (TextHelper.isNullOrEmpty(cookies)) return;
        // For "sid=xyz; lang=en" with lang whitelisted, only sid is expired. Parts with no value
        // after '=' split into one piece and are left alone, and the name is trimmed of the space
        // after ';'.
        for (String cookie : cookies.split(";")) {
            String[] cookieNameValue = cookie.split("=");
            if (cookieNameValue.length > 1) {
                String cookieName = TextHelper.trimToEmpty(cookieNameValue[0]);
                if (!whiteList.contains(cookieName)) {
                    manager.setCookie(url, cookieName + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                }
            }
        }
        // From Lollipop on, flush writes the changes to storage; older versions sync through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            manager.removeExpiredCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    private void clearSessionCookies() {
        // If no page ever loaded, firstPageOrigin is empty and no cookies are touched.
        clearCookiesForUrl(firstPageOrigin);
    }
}
