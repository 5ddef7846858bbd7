/*
 * Hosts a WebView that signs the user in to a web portal and shows its pages inside a host screen.
 * onCreate rebuilds the arguments, the manager and the organization info. onCreateView sets up the
 * web view and calls startSession, which holds keep-alive calls, waits for the session manager,
 * then asks for a redirect URL or a login token. handleUrl classifies the URL through the web view
 * client and either loads it, opens a PDF, or hands it to another app. Callbacks from the web view
 * client and the JavaScript interface are passed on to MyChartWebViewFragmentManager. onDetach
 * either ends the session by clearing cookies or keeps it as the shared session.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;
import java.util.Set;

/**
 * Embedded web view rendering MyChart content.
 */
public class MyChartWebViewFragment extends Fragment implements IComponentFragment,
        ExternalJumpDialogFragment.Listener, MyChartJavascriptInterface.Listener,
        MyChartWebViewClient.Client, FileUtil.FileChooserTypeSelectionListener {

    /**
     * Flags to indicate which button should be shown by the MyChart web view.
     */
    public enum ButtonStyle {
        /**
         * Each constant carries the integer that newInstanceWithOptions stores in the arguments
         * Bundle under BUTTON_STYLE; getButtonStyle reads it back through fromValue.
         */
        NONE(0), CLOSE(1), FINISH_LATER(2);

        private int _value;

        ButtonStyle(int value) {
            _value = value;
        }

        private int getValue() {
            return _value;
        }

        /**
         * Reverses getValue. Any integer other than 0, 1 or 2 gives null, so the stored value must
         * come from getValue.
         */
        private static ButtonStyle fromValue(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return CLOSE;
                case 2:
                    return FINISH_LATER;
            }
            return null;
        }
    }

    /**
     * Callback for async actions performed in the web view.
     *
     * @param <T> The result type
     */
    public interface OnAsyncActionCompleteListener<T> {
        /**
         * Called when the action has completed.
         * @param result The result of the action.
         */
        void onComplete(T result);
    }

    /**
     * Keys for the arguments Bundle and saved state. KEY_ARGS is used in both; HIDE_BUTTON and
     * KEY_CLOSE_ON_RESUME are only written to saved state.
     */
    private static final String KEY_ARGS = "MyChartWebViewFragment.KEY_ARGS";
    private static final String MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    private static final String TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    private static final String HIDE_BUTTON = "MyChartWebViewFragment.KEY_HIDE_BUTTON";
    private static final String KEY_CLOSE_ON_RESUME = "KEY_CLOSE_ON_RESUME";

    /**
     * Preferences file and flag that record the "always" answer of the open-in-browser dialog, so
     * later hand-offs skip the dialog.
     */
    private static final String PREF_KEY = "MyChartWebViewFragment.Preferences";
    private static final String PREF_SHOULD_LAUNCH = "MyChartWebViewFragment.Preferences_Always_Launch";

    /**
     * Session arguments, taken from saved state first and then from the fragment arguments;
     * setArgs replaces them and starts a new session.
     */
    private MyChartWebArgs _args;
    private WebView _webView;
    private LinearLayout orgInfoView;
    private ImageView orgIconView;
    private TextView orgNameView;
    /**
     * The two clients are created in configureWebView and stay null until then; onDetach nulls the
     * web view client. That is why the methods that use them check for null first.
     */
    private MyChartWebViewClient _webViewClient;
    private MyChartWebChromeClient _webChromeClient;
    private MyChartJavascriptInterface _javascriptInterface;
    private WebSessionManager.IWebSessionEventListener _sessionEventListener;
    private View _loadingView;
    /**
     * The close or finish-later item found in onCreateOptionsMenu. It stays null for
     * ButtonStyle.NONE, so updateMenuVisibility does nothing in that case.
     */
    private MenuItem menuItem;

    private boolean hideButton; //Whether the menu button is hidden
    private boolean awaitingLogin; //Whether the MyChart URL is loading and may still fall back to a login token
    /**
     * openWebUrl clears this before a load and onPageLoadFailed sets it. While it is false,
     * launching an external app or URI also ends with the host call that close() uses.
     */
    private boolean urlHandled;
    private String currentUrl; //The last-requested redirect URL

    /**
     * Set once a page has been handed to the browser, and kept in saved state. onCreateView then
     * skips setup, and onResume sends the fragment back to its host.
     */
    private boolean closeOnResume;
    /**
     * Set by close() so that load errors during the logout and close sequence no longer show the
     * server error.
     */
    private boolean closing;
    private boolean sessionSuspended; //Whether startSession suspended the keep-alive calls that onDetach resumes

    /**
     * Empty, non-external default, so showOrgInfo shows nothing until real organization info
     * replaces it.
     */
    private PEOrganizationInfo organizationInfo = new PEOrganizationInfo("", "", "", 0, false);

    /**
     * Rebuilt in onCreate from the class and extras stored in the arguments. If nothing is stored,
     * or the class cannot be built, it is the base MyChartWebViewFragmentManager.
     */
    MyChartWebViewFragmentManager manager;

    /**
     * Creates an instance for use in a workflow (default).
     * @param args Args for the web view.
     * @return An instance wth default options.
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs args) {
        // Uses no manager, so onCreate falls back to the base manager. There is no title, and NONE
        // means no options menu.
        return newInstanceWithOptions(args, null, null, ButtonStyle.NONE);
    }

    /**
     * Creates an instance for use within a tab or with additional options.
     * @param args The web view args.
     * @param manager The Fragment Manager to use.
     * @param title The title.
     * @param buttonStyle The button style.
     * @return A new instance with the given options.
     */
    public static MyChartWebViewFragment newInstanceWithOptions(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle) {
        // The manager is stored as its class plus its extras Bundle, not as an instance. onCreate
        // builds it again through its no-argument constructor. A null buttonStyle would throw at
        // getValue.
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_ARGS, args);

        if (manager != null) {
            arguments.putSerializable(MANAGER_CLASS, manager.getClass());
            arguments.putBundle(MANAGER_ARGS, manager.getExtras());
        }

        arguments.putString(TITLE, title);
        arguments.putInt(BUTTON_STYLE, buttonStyle.getValue());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments for _args, because setArgs may have replaced the
        // args since creation. A fresh fragment starts with the button hidden until
        // updateMenuVisibility reveals it.
        if (savedInstanceState != null) {
            _args = savedInstanceState.getParcelable(KEY_ARGS);
            hideButton = savedInstanceState.getBoolean(HIDE_BUTTON);
            closeOnResume = savedInstanceState.getBoolean(KEY_CLOSE_ON_RESUME, false);
        } else {
            hideButton = true;
        }

        if (getArguments() != null) {
            if (getArguments().containsKey(MANAGER_CLASS)) {
                Class managerClass = (Class) getArguments().getSerializable(MANAGER_CLASS);
                if (managerClass != null) {
                    try {
                        // Built by reflection. Any failure is only printed and leaves manager
                        // null, and the base manager is then used further down.
                        manager = (MyChartWebViewFragmentManager) managerClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (manager != null && getArguments().containsKey(MANAGER_ARGS)) {
                        manager.setExtras(getArguments().getBundle(MANAGER_ARGS));
                    }
                }
            }

            if (_args == null) {
                // The arguments supply _args only when saved state had none.
                _args = getArguments().getParcelable(KEY_ARGS);
            }
        }

        if (_args != null) {
            organizationInfo = _args.getOrganizationInfo();
        }

        // Each entry in the activity intent's "queryparameters" list named h2g_org_id (case
        // ignored) replaces the organization info with an external organization that has that id
        // and an empty name. With several matches, the last one wins.
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("queryparameters")) {
            List<Parameter> extra = getActivity().getIntent().getParcelableArrayListExtra("queryparameters");
            if (extra != null) {
                for (Parameter p: extra) {
                    if (p.getName().equalsIgnoreCase("h2g_org_id")) {
                        String orgId = p.getValue();
                        organizationInfo = new PEOrganizationInfo(orgId, "", "", 0, true);
                    }
                }
            }
        }

        // The args may carry no organization info. This fallback keeps getOrganizationInfo
        // non-null for showOrgInfo and requestLoginToken.
        if (organizationInfo == null) {
            organizationInfo = new PEOrganizationInfo("", "", "", 0, false);
        }

        // A KEY_GENERIC_LINK argument is passed on to the server request as a parameter named
        // "epichttp".
        if (_args != null && getArguments().containsKey("KEY_GENERIC_LINK")) {
            _args.addParameter(new Parameter("epichttp", getArguments().getString("KEY_GENERIC_LINK")));
        }

        if (manager == null) {
            manager = new MyChartWebViewFragmentManager();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Remote debugging of page content is turned on only for debuggable builds. The setting is
        // static and applies to every WebView in the process.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_webview_fragment, container, false);
        _webView = (WebView)view.findViewById(R.id.wp_mychart_webview);
        _loadingView = view.findViewById(R.id.wp_mychart_loading);
        orgInfoView = (LinearLayout) view.findViewById(R.id.wp_mychart_orgInfoView);
        orgIconView = (ImageView) view.findViewById(R.id.wp_mychart_orgIcon);
        orgNameView = (TextView) view.findViewById(R.id.wp_mychart_orgName);

        Bundle args = getArguments();
        if (args != null) {
            // setTitle ignores a null title and a missing host.
            setTitle(args.getString(TITLE));
        }

        // Only the CLOSE and FINISH_LATER styles get an options menu.
        if (getButtonStyle() != ButtonStyle.NONE) {
            setHasOptionsMenu(true);
        }

        if (getButtonStyle() != ButtonStyle.NONE) {
            setHasOptionsMenu(true);
        }

        // When the page was already handed to the browser, a recreated view starts no session;
        // onResume sends the fragment back instead.
        if (!closeOnResume) {
            configureWebView();
            startSession();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_webView != null) {
            // Pairs with the WebView.onPause call in onPause, so page timers restart.
            _webView.onResume();
        }
        // The manager is told every time the fragment resumes.
        manager.onFragmentShown(this);

        if (closeOnResume) {
            // The user is back from the browser: the home page is preloaded and the host gets the
            // same call close() ends with.
            IHomePageComponentAPI homeAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homeAPI != null) {
                homeAPI.preloadHomePage(getContext());
            }

            if (getComponentHost() != null) {
                getComponentHost().showMessageResource(getId());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only if the item is not already there, so the item never appears
        // twice. The item then shows or hides according to hideButton.
        switch (getButtonStyle()) {
            case NONE:
                menuItem = null;
                break;
            case CLOSE:
                if (menu.findItem(R.id.wp_mychartweb_close) == null) {
                    inflater.inflate(R.menu.wp_mychart_close, menu);
                }
                menuItem = menu.findItem(R.id.wp_mychartweb_close);
                break;
            case FINISH_LATER:
                if (menu.findItem(R.id.wp_mychartweb_finishlater) == null) {
                    inflater.inflate(R.menu.wp_mychart_finishlater, menu);
                }
                menuItem = menu.findItem(R.id.wp_mychartweb_finishlater);
                break;
        }
        if (menuItem != null) menuItem.setVisible(!hideButton);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two button ids are handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.wp_mychartweb_finishlater) {
            finishLater();
            return true;
        } else if (item.getItemId() == R.id.wp_mychartweb_close) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // If the activity is finishing, the page is replaced with about:blank so its scripts stop.
        // Otherwise the WebView is only paused so onResume can continue it.
        if (_webView != null) {
            if (getActivity() != null && getActivity().isFinishing()) {
                _webView.loadUrl("about:blank");
            } else {
                _webView.onPause();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores _args in its current state, which may be a later setArgs value, together with the
        // button and close-on-resume flags that onCreate restores.
        outState.putParcelable(KEY_ARGS, _args);
        outState.putBoolean(HIDE_BUTTON, hideButton);
        outState.putBoolean(KEY_CLOSE_ON_RESUME, closeOnResume);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // This balances the suspendSession call made in startSession. A fragment that never got
        // that far leaves the session alone.
        if (sessionSuspended) {
            sessionSuspended = false;
            WebSessionManager.resumeSession();
            // A session that is not shared ends with this fragment, so its cookies are cleared. A
            // shared session is made the current one for its user and patient, so it is kept alive
            // and another web view can reuse it.
            if (_args != null && !WebSessionManager.isSessionActive()) {
                clearCookies();
            } else if (_args != null) {
                WebSessionManager.activateSession(getContext(), _args.getUserContext(), _args.getPatientContext());
            }
        }

        // Cancelling the timer stops a timeout callback from reaching a detached fragment. With
        // _webView null, the pending load listener in openWebUrl returns without loading.
        if (_webViewClient != null) {
            _webViewClient.cancelTimer();
            _webViewClient = null;
        }
        _webView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (_args != null) {
            // Permission results go to FileUtil together with the user context, with this fragment
            // passed as its file chooser listener.
            FileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this, _args.getUserContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (_webChromeClient == null) {
            return;
        }

        // The request code is a FileChooserType value, because onFileChooserTypeSelected starts
        // the chooser with type.getValue(). An unknown code or a result other than RESULT_OK
        // cancels the pending chooser.
        FileChooserType resultType = FileChooserType.fromValue(requestCode);
        if (resultType != null && resultCode == Activity.RESULT_OK) {
            _webChromeClient.onChooserResult(resultType, data);
        } else {
            _webChromeClient.cancelFileChooser();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back is always consumed here, because handleBackPress answers asynchronously from the
        // page.
        handleBackPress();
        return true;
    }

    @Override
    public boolean shouldOverrideUrl(Uri url, boolean isFromMyChartHost) {
        // Whether the web view client follows a link is decided entirely by the manager.
        return manager.handleUri(this, url, isFromMyChartHost);
    }

    @Override
    public void onPageStarted(String url) {
        manager.onNavigated(this, url);
    }

    @Override
    public void onPageFinished(String url) {
        // The redirect URL from the session request has finished loading, so from now on a login
        // redirect closes the fragment instead of requesting a login token.
        if (awaitingLogin && url.equalsIgnoreCase(currentUrl)) {
            awaitingLogin = false;
        }
        manager.refreshFragment(this);
    }

    @Override
    public void onPageLoadFailed(String url) {
        // After a failed load, launching an external app or URI no longer sends the fragment back
        // to its host, and login redirects close it.
        urlHandled = true;
        awaitingLogin = false;
    }

    public void reloadWebView() {
        if (_webView != null) _webView.reload();
    }

    @Override
    public void reload() {

    }

    @Override
    public void onLoadError() {
        // Ignored while closing, so errors from the logout page do not show the server error.
        if (!closing) {
            manager.showServerError(this);
        }
    }

    public void stopLoading() {
        if (_webView != null) {
            _webView.stopLoading();
        }
    }

    /**
     * Needs a host and a non-null title; otherwise nothing happens.
     */
    public void setTitle(String title) {
        IComponentHost host = getComponentHost();
        if (host != null && title != null) {
            host.setComponentTitle(title);
        }
    }

    @Override
    public void onMainFrameError() {
        // A main-frame error is reported to the manager as the fragment being hidden.
        manager.onFragmentHidden(this);
    }

    @Override
    public void onPageLoadTimeout() {
        manager.showServerError(this);
    }

    @Override
    public void openPdf(Uri uri) {
        IComponentHost host = getComponentHost();
        if (host != null) {
            // The PDF opens as a new workflow through the host. Without a host, nothing opens.
            host.navigateTo(PdfFragment.newInstanceFromUri(uri, null, true), NavigationType.NEW_WORKFLOW);
        }
    }

    @Override
    public void launchExternalApp(Uri uri) {
        // Another app is launched only after the user confirms in ExternalJumpDialogFragment,
        // which reports back through onActionRequested.
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.LAUNCH_APP, uri, null);
    }

    @Override
    public void onExternalLink(Uri uri) {
        // External links open directly, without a confirmation dialog.
        startViewActivity(uri);
    }

    @Override
    public void onFileDownload(FileDownloadArgs fileDownloadArgs) {
        showExternalJumpDialog(ExternalJumpDialogFragment.Action.DOWNLOAD_FILE, null, fileDownloadArgs);
    }

    @Override
    public void onLoginRedirect() {
        // While the session's redirect URL is still loading (awaitingLogin), a login redirect
        // falls back to a login token. After that it closes the fragment through the manager.
        if (awaitingLogin) {
            loadDefaultLogin();
        } else {
            manager.closeFragment(this);
        }
    }

    @Override
    public void onCloseRequested() {
        close();
    }

    @Override
    public void onApplicationRefresh() {
        // Refreshing resets the whole application through its component API, if one is registered.
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appAPI != null) {
            appAPI.resetApplication();
        }
    }

    @Override
    public void onActionRequested(ExternalJumpDialogFragment.Action action, Uri destination, FileDownloadArgs fileDownloadArgs) {
        // Called by the confirmation dialog. LAUNCH_APP opens the app and, unless a page load has
        // failed since the last openWebUrl, also makes the host call close() ends with.
        // DOWNLOAD_FILE queues the download.
        switch (action) {
            case LAUNCH_APP:
                startViewActivity(destination);
                if (!urlHandled && getComponentHost() != null) {
                    getComponentHost().showMessageResource(getId());
                }
                break;
            case DOWNLOAD_FILE:
                startDownload(fileDownloadArgs);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLaunchUri(Uri destination) {
        // Follows the same urlHandled rule as the LAUNCH_APP case of onActionRequested.
        if (!urlHandled && getComponentHost() != null) {
            getComponentHost().showMessageResource(getId());
        }
    }

    @Override
    public void onFileChooserTypeSelected(FileChooserType type) {
        if (_webChromeClient != null) {
            // The chooser starts with the type value as its request code, which onActivityResult
            // maps back to the type.
            Intent intent = _webChromeClient.createChooserIntent(type);
            if (intent != null) {
                startActivityForResult(intent, type.getValue());
            }
        }
    }

    @Override
    public void onPermissionDenied() {
        // A denied permission cancels the pending chooser, so the page's file request is not left
        // waiting.
        if (_webChromeClient != null) {
            _webChromeClient.cancelFileChooser();
        }
    }

    /**
     * Starts a new session immediately. startSession does nothing without a context, for example
     * before the fragment is attached.
     */
    public void setArgs(MyChartWebArgs args) {
        _args = args;
        startSession();
    }

    public MyChartWebArgs getArgs() {
        return _args;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Writes the class and extras into the arguments as well, so a recreated fragment rebuilds the
     * same kind of manager.
     */
    public void setManager(MyChartWebViewFragmentManager manager) {
        if (getArguments() != null) {
            getArguments().putSerializable(MANAGER_CLASS, manager.getClass());
            getArguments().putBundle(MANAGER_ARGS, manager.getExtras());
        }
        this.manager = manager;
    }

    /**
     * Null before configureWebView has run or after onDetach.
     */
    public Set<String> getAllowedHosts() {
        if (_webViewClient != null) {
            return _webViewClient.getAllowedHosts();
        }
        return null;
    }

    /**
     * Without a web view, the script does not run and the listener is never called. The value
     * passed on is the result string that WebView.evaluateJavascript delivers.
     */
    public void evaluateScript(String script, final OnAsyncActionCompleteListener<String> listener) {
        if (_webView != null) {
            _webView.evaluateJavascript(script, new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (listener != null) {
                        listener.onComplete(value);
                    }
                }
            });
        }
    }

    /**
     * Does nothing without an activity. Otherwise it sets closing, and on the UI thread
     * syncJsSession may first load the page's logout link; only then does the host get the call
     * for this fragment's id.
     */
    void close() {
        if (getActivity() == null) {
            return;
        }

        closing = true;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncJsSession(new OnAsyncActionCompleteListener<Void>() {
                    @Override
                    public void onComplete(Void result) {
                        if (getComponentHost() != null) {
                            getComponentHost().showMessageResource(getId());
                        }
                    }
                });
            }
        });
    }

    void showLoading() {
        if (_loadingView != null) {
            _loadingView.setVisibility(View.VISIBLE);
        }
    }

    void hideLoading() {
        if (_loadingView != null) {
            _loadingView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        if (getActivity() == null || _webView == null) {
            return;
        }

        // The chrome client handles file choosers. The web view client handles navigation and also
        // receives downloads.
        _webChromeClient = new MyChartWebChromeClient(this);
        _webView.setWebChromeClient(_webChromeClient);

        _webViewClient = new MyChartWebViewClient(this);
        _webView.setWebViewClient(_webViewClient);
        _webView.setDownloadListener(_webViewClient);

        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setMixedContentMode(2); //MIXED_CONTENT_COMPATIBILITY_MODE
        // Pages are always fetched from the network, never from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (getContext() != null) {
            // The interface is reachable from page scripts as the global "Android"; the back,
            // continue-later and logout checks all go through it.
            _javascriptInterface = new MyChartJavascriptInterface(getActivity(), _webView, this);
            _webView.addJavascriptInterface(_javascriptInterface, "Android");
        }

        showOrgInfo();
    }

    private void showOrgInfo() {

        PEOrganizationInfo orgInfo = getOrganizationInfo();

        // The organization strip is shown only for external organizations.
        if (orgInfo == null || !orgInfo.isExternal() || getContext() == null) {
            return;
        }

        orgInfoView.setVisibility(View.VISIBLE);
        orgNameView.setText(getOrganizationInfo().getOrganizationName());

        // The icon loads asynchronously. If it fails, the icon view stays empty.
        ImageLoader.loadImage(getContext(), getOrganizationInfo(), new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, IImageDataSource dataSource) {
                orgIconView.setImageDrawable(image);
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {

            }
        });
    }

    private void startSession() {
        // Without args or a context nothing starts, and sessionSuspended stays false.
        if (_args == null || getContext() == null) {
            return;
        }
        showLoading();

        // When offline, both the OK button and dismissing the dialog make the host call. The
        // method returns before suspending the session, so onDetach leaves the session alone.
        if (!WebUtil.isNetworkAvailable(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.wp_generic_networkerrortitle)
                    .setMessage(R.string.wp_generic_networkerror)
                    .setPositiveButton(R.string.wp_generic_ok, (DialogInterface dialog, int which) -> {
                        onNetworkErrorOk(dialog, which);
                    }).setOnDismissListener((DialogInterface dialog) -> {
                        onNetworkErrorDismissed(dialog);
                    });
            AlertDialog dialog = builder.create();
            try {
                // If the dialog cannot be shown, it is cancelled, and the fragment stays on its
                // loading view.
                dialog.show();
            } catch (Exception e) {
                dialog.cancel();
            }
            return;
        }

        // Keep-alive calls are suspended while this web view shows the session. onDetach resumes
        // them, so the two calls must stay paired. A session of another user or patient is ended.
        WebSessionManager.suspendSession();
        sessionSuspended = true;
        WebSessionManager.endSessionIfContextChanged(getActivity(), _args.getUserContext(), _args.getPatientContext());
        // The listener runs when the session manager is ready. A non-empty redirect URL meant for
        // inside the app is loaded with awaitingLogin set. Any other answer retries login, passing
        // on the launch-outside flag. An error, a missing web service or an unneeded event falls
        // back to the default login.
        _sessionEventListener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onResult(boolean success) {
                // A MyChart URL is requested only when the session succeeded and the session
                // manager's active session belongs to this user and patient; external
                // organizations never reuse it.
                if (success && WebSessionManager.isEventNeeded(_args.getUserContext(), _args.getPatientContext(), _args.getOrganizationInfo().isExternal())) {
                    IWebService<GetMyChartUrlResponse> webService = WebSessionWebServiceAPIHelper.createMyChartUrl(_args);
                    if (webService != null) {
                        webService.setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object result) {
                                handleResponse((GetMyChartUrlResponse) result);
                            }

                            private void handleResponse(GetMyChartUrlResponse response) {
                                hideLoading();
                                if (!StringUtils.isNullOrEmpty(response.getRedirectUrl()) && !response.isLaunchOutsideApp()) {
                                    awaitingLogin = true;
                                    handleUrl(response.getRedirectUrl(), response.getAllowedHosts(), false, "");
                                } else {
                                    retryLogin(response.isLaunchOutsideApp());
                                }
                            }
                        }).setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException fault) {
                                loadDefaultLogin();
                            }
                        }).execute();
                        // Returning here means the default login at the end runs only when no URL
                        // request was sent.
                        return;
                    }
                }

                loadDefaultLogin();
            }
        };
        WebSessionManager.whenReadyDelayed(_sessionEventListener);
    }

    private void onNetworkErrorOk(DialogInterface dialog, int which) {
        if (getComponentHost() != null) {
            getComponentHost().showMessageResource(getId());
        }
    }

    private void onNetworkErrorDismissed(DialogInterface dialog) {
        if (getComponentHost() != null) {
            getComponentHost().showMessageResource(getId());
        }
    }

    /**
     * Both helpers ask for a login token without trying the external route. Only retryLogin can
     * already pass the launch-outside override.
     */
    private void loadDefaultLogin() {
        requestLoginToken(false, false);
    }

    private void retryLogin(boolean overrideLaunchOutsideApp) {
        requestLoginToken(false, overrideLaunchOutsideApp);
    }

    /**
     * Requests a login token and acts on it. Example: for a non-external organization,
     * (false,false) getting a launch-outside reply retries with (false,true), and a second such
     * reply opens the browser dialog. For an external organization, (false,false) retries with
     * (true,false) and then opens the dialog. Each retry sets a flag that leads to the dialog next
     * time, so the retries are bounded.
     */
    private void requestLoginToken(boolean tryExternal, boolean overrideLaunchOutsideApp) {
        manager.onFragmentResumed(this);
        if (_args == null) {
            return;
        }

        showLoading();

        // Cleared so that a login redirect while the token page loads closes the fragment instead
        // of requesting yet another token.
        awaitingLogin = false;
        IWebService<GetLoginTokenResponse> webService = WebSessionWebServiceAPIHelper.createLoginToken(_args, getOrganizationInfo(), tryExternal, overrideLaunchOutsideApp);
        if (webService != null) {
            webService.setOnCompleteListener(new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(Object result) {
                    handleResponse((GetLoginTokenResponse) result);
                }

                private void handleResponse(GetLoginTokenResponse response) {
                    // The fragment may have been detached by the time the response arrives, and
                    // then nothing happens.
                    if (getContext() == null) {
                        return;
                    }

                    if (response.isLaunchOutsideApp()) {
                        if (getOrganizationInfo() != null &&
                                getOrganizationInfo().isExternal() && !tryExternal) {
                            requestLoginToken(true, false);
                        } else {
                            hideLoading();

                            // An SSO post cannot be handed outside the app, so the user gets a
                            // toast and the fragment goes back to its host.
                            if (response.isSsoPost()) {
                                ToastUtil.makeToast(getContext(), R.string.wp_webview_not_supported, Toast.LENGTH_SHORT).show();
                                if (getComponentHost() != null) {
                                    getComponentHost().showMessageResource(getId());
                                }
                            } else if (getActivity() != null) {
                                if (tryExternal || overrideLaunchOutsideApp) {
                                    showOpenInBrowserDialog(response.getRedirectUrl());
                                } else {
                                    requestLoginToken(false, true);
                                }
                            }
                        }
                    } else {
                        hideLoading();
                        // An in-app token is loaded through handleUrl, with the SSO flag and the
                        // query built from the response.
                        handleUrl(response.getRedirectUrl(), response.getAllowedHosts(), response.isSsoPost(), response.buildSsoQuery());
                    }
                }
            }).setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException fault) {
                    // A failed token request shows the server error, unless the fragment is
                    // already closing.
                    hideLoading();
                    onLoadError();
                }
            }).execute();
        }
    }

    /**
     * An empty URL counts as a load error. currentUrl is set before parsing, because the delayed
     * load in openWebUrl and clearCookies read currentUrl, not the parsed Uri.
     */
    private void handleUrl(String url, List<String> allowedHosts, boolean sso, final String ssoQuery) {
        if (StringUtils.isNullOrEmpty(url)) {
            onLoadError();
            return;
        }

        currentUrl = url;

        Uri uri = Uri.parse(url);
        // Without a web view client (not configured yet, or detached), nothing loads, although
        // currentUrl has already changed.
        if (_webViewClient == null || uri == null) {
            return;
        }

        // The redirect host is set as the allowed host first, so getDestination classifies it as
        // an allowed site rather than an external one.
        if (uri.getHost() != null) {
            _webViewClient.setAllowedHost(uri.getHost());
        }

        if (allowedHosts != null) {
            _webViewClient.setAllowedHosts(allowedHosts);
        }
        // The main-site case loads with isWebServer true and the other allowed cases with false.
        // Disallowed sites go through the confirmation dialog, disallowed PDFs and app links open
        // directly, and the remaining cases go to the error and login-redirect handlers.
        switch (_webViewClient.getDestination(uri)) {
            case MyChartWebsite:
                openWebUrl(uri, true, sso, ssoQuery);
                break;
            case EpicHttp:
            case OtherAllowedWebsite:
                openWebUrl(uri, false, sso, ssoQuery);
                break;
            case DisallowedWebsite:
                launchExternalApp(uri);
                break;
            case AllowedPdf:
                openPdf(uri);
                break;
            case DisallowedPdf:
            case ExternalApp:
                onExternalLink(uri);
                break;
            case Error:
                onLoadError();
                break;
            case LoginRedirect:
                onLoginRedirect();
                break;
        }
    }

    private void openWebUrl(Uri uri, boolean isWebServer, final boolean sso, final String ssoQuery) {
        // The manager gets the first chance at the URI; if it handles it, nothing loads. Otherwise
        // the load waits until the session manager is ready. An SSO load POSTs the query bytes in
        // the default charset; any other load is a GET with the shared header fields.
        if (!manager.handleUri(this, uri, isWebServer)) {
            urlHandled = false;
            final WebSessionManager.IWebSessionEventListener listener = new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onResult(boolean success) {
                    // A fragment closed while the session got ready has no web view left to load.
                    if (_webView == null) {
                        return;
                    }
                    if (sso) {
                        // currentUrl is read when the session manager is ready, not when the
                        // listener is created, so a later handleUrl call changes which URL loads.
                        _webView.postUrl(currentUrl, ssoQuery.getBytes());
                    } else {
                        _webView.loadUrl(currentUrl, HttpHeaderFieldsManager.getInstance().getHeaders());
                    }
                }
            };
            WebSessionManager.whenReadyDelayed(listener);
        }
    }

    private void clearCookies() {
        // Expires the cookies of currentUrl's scheme and host, except names in the whitelist.
        // Example: with "a=1; b=2" and b whitelisted, only a is overwritten. Entries without "="
        // are skipped.
        if (StringUtils.isNullOrEmpty(currentUrl)) {
            return;
        }

        Uri uri = Uri.parse(currentUrl);

        String url = uri.getScheme() + "://" + uri.getHost();

        if (StringUtils.isNullOrEmpty(url)) {
            return;
        }

        Set<String> whiteListedCookie = CookieWhiteListManager.getInstance().getCookies();

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);

        if (StringUtils.isNullOrEmpty(cookies)) {
            return;
        }
        String[] cookieList = cookies.split(";");

        for(String cookie: cookieList) {
            String[] cookieValues = cookie.split("=");

            if (cookieValues.length > 1) {
                String cookieName = cookieValues[0].trim();
                if (!whiteListedCookie.contains(cookieName)) {
                    // The empty value with an expiry that has already passed makes CookieManager
                    // drop the cookie. flush then writes the change to storage.
                    cookieManager.setCookie(url, cookieName + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                }
            }
        }

        cookieManager.flush();
    }


    /**
     * Logs out in the page only when there are no args or the session manager has no active
     * session. This matches onDetach, where such a session ends with the fragment. The listener is
     * always called, either after the logout link is loaded or right away.
     */
    private void syncJsSession(final OnAsyncActionCompleteListener<Void> listener) {
        if ((_args == null || !WebSessionManager.isSessionActive())
                && _javascriptInterface != null  && getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _javascriptInterface.getLogoutLink(new android.webkit.ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String path) {
                            handleResult(path);
                        }

                        private void handleResult(String path) {
                            if (!StringUtils.isNullOrEmpty(path)) {
                                Uri uri = Uri.parse(currentUrl);
                                // The logout path from the page is joined to the scheme and host
                                // of currentUrl.
                                _webView.loadUrl(uri.getScheme() + "://" + uri.getHost() + path);
                            }

                            listener.onComplete(null);
                        }
                    });
                }
            });
        } else {
            listener.onComplete(null);
        }
    }

    private void showExternalJumpDialog(ExternalJumpDialogFragment.Action action, Uri destination, FileDownloadArgs fileDownloadArgs) {
        if (getFragmentManager() == null) {
            return;
        }

        ExternalJumpDialogFragment fragment = ExternalJumpDialogFragment.newInstance(action, destination, fileDownloadArgs);
        // Setting this fragment as target makes the dialog report back through onActionRequested.
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), null);
    }

    private void startViewActivity(Uri destination) {
        if (destination == null || getActivity() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, destination);

        // The target app starts in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = getActivity().getPackageManager();
        // The intent is started only if some activity can handle it. Otherwise a long toast tells
        // the user no application was found.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            getActivity().startActivity(intent);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
        }
    }

    private void startDownload(FileDownloadArgs fileDownloadArgs) {
        MyChartWebArgs args = getArgs();
        if (args == null || getContext() == null) {
            return;
        }

        // The download request is built with the user context, so it names the organization.
        DownloadManager.Request request = fileDownloadArgs.createDownloadRequest(getContext(), args.getUserContext());

        // The toast appears only when the download service exists and the request was queued.
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if(dm != null) {
            dm.enqueue(request);
            Toast.makeText(getActivity(), getString(R.string.wp_core_mychartweb_download_toast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finish later is visible only while the page has a continue-later button. Close is always
     * visible. With no menu item this method does nothing.
     */
    void updateMenuVisibility() {
        if (menuItem == null) {
            return;
        }

        ButtonStyle buttonStyle = getButtonStyle();
        if (buttonStyle == ButtonStyle.FINISH_LATER) {
            _javascriptInterface.hasContinueLaterButton(new android.webkit.ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    handleResult(value);
                }

                private void handleResult(Boolean value) {
                    hideButton = !value;
                    menuItem.setVisible(!hideButton);
                }
            });
        } else if (buttonStyle == ButtonStyle.CLOSE) {
            hideButton = false;
            menuItem.setVisible(true);
        }
    }

    /**
     * Back is resolved by asking the page in turn. It goes back one workflow step, closes popups,
     * runs the page's own back handler, then cancels the workflow. Only after that does it use web
     * view history.
     * Only when all of these are absent does the fragment close.
     */
    private void handleBackPress() {
        // Without a JavaScript interface (the web view was never configured), back leaves right
        // away.
        if (_javascriptInterface == null) {
            if (getComponentHost() != null) {
                getComponentHost().showMessageResource(getId());
            }
            return;
        }

        _javascriptInterface.hasVisiblePreviousStep(new android.webkit.ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean hasPage) {
                handleResult(hasPage);
            }

            private void handleResult(Boolean hasPage) {
                if (hasPage) {
                    _javascriptInterface.clickPreviousStep();
                } else {
                    _javascriptInterface.hasPopup(new android.webkit.ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean hasModal) {
                            handleResult(hasModal);
                        }

                        private void handleResult(Boolean hasModal) {
                            if (hasModal) {
                                _javascriptInterface.closeLightboxes();
                            } else {
                                _javascriptInterface.hasMobileBackHandler(new android.webkit.ValueCallback<Boolean>() {
                                    @Override
                                    public void onReceiveValue(Boolean hasOnLoadModal) {
                                        handleResult(hasOnLoadModal);
                                    }

                                    private void handleResult(Boolean hasOnLoadModal) {
                                        if (hasOnLoadModal) {
                                            _javascriptInterface.triggerMobileBack();
                                        } else {
                                            _javascriptInterface.hasCancelWorkflowButton(new android.webkit.ValueCallback<Boolean>() {
                                                @Override
                                                public void onReceiveValue(Boolean isLogin) {
                                                    handleResult(isLogin);
                                                }

                                                private void handleResult(Boolean isLogin) {
                                                    if (isLogin) {
                                                        _javascriptInterface.clickCancelWorkflowButton();
                                                    } else if (_webView.canGoBack()) {
                                                        _webView.goBack();
                                                    } else {
                                                        close();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the page's continue-later button when it has one; otherwise the fragment closes.
     */
    private void finishLater() {
        _javascriptInterface.hasContinueLaterButton(new android.webkit.ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                handleResult(value);
            }

            private void handleResult(Boolean value) {
                if (value) {
                    _javascriptInterface.clickContinueLaterButton();
                } else {
                    close();
                }
            }
        });
    }

    /**
     * A parent fragment that is a host takes priority over the activity. If neither is a host, the
     * result is null and callers skip the host call.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }

    /**
     * Without arguments the style is NONE. Otherwise the stored integer is decoded.
     */
    private ButtonStyle getButtonStyle() {
        if (getArguments() == null) {
            return ButtonStyle.NONE;
        }
        return ButtonStyle.fromValue(getArguments().getInt(BUTTON_STYLE));
    }

    private void showOpenInBrowserDialog(final String url) {
        if (getContext() == null) {
            return;
        }
        SharedPreferences preferences = getContext().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Once "always" has been chosen, the browser opens with no dialog.
        if (preferences.contains(PREF_SHOULD_LAUNCH) && preferences.getBoolean(PREF_SHOULD_LAUNCH, false)) {
            openInBrowser(url);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.wp_mychart_feature_to_browser_title)
                    .setMessage(R.string.wp_mychart_feature_to_browser_message)
                    .setPositiveButton(R.string.wp_mychart_feature_to_browser_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openInBrowser(url);
                        }
                    }).setNeutralButton(R.string.wp_mychart_feature_to_browser_yes_always, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("ApplySharedPref")
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (getContext() == null) {
                                return;
                            }
                            // commit writes synchronously, so the choice is stored before the
                            // browser opens.
                            SharedPreferences.Editor editor = getContext().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
                            editor.putBoolean(PREF_SHOULD_LAUNCH, true);
                            editor.commit();
                            openInBrowser(url);
                        }
                    }).setNegativeButton(R.string.wp_mychart_feature_to_browser_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (getComponentHost() != null) {
                                getComponentHost().showMessageResource(getId());
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissal follows every button. The closeOnResume check keeps the
                            // host call from running right after the browser opened; onResume
                            // makes that call when the user returns.
                            if (getComponentHost() != null && !closeOnResume) {
                                getComponentHost().showMessageResource(getId());
                            }
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void openInBrowser(String url) {
        // An audit entry is submitted only when a patient context exists.
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null && applicationComponentAPI.getPatientContext() != null) {
            AuditUtil.submit(AuditUtil.createEntry(AuditUtil.E1MEntryType.ACTIVITY_OPENED_IN_BROWSER));
        }
        WebUtil.launchBrowser(getActivity(),url);
        // The fragment closes on its next resume, and saved state keeps that even if the fragment
        // is recreated.
        closeOnResume = true;
    }

}
