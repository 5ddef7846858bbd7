package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * A titled screen that shows a web page. Links to the allowed hosts stay in the web view; other
 * links open in the browser, and PDF links open in the device's PDF viewer.
 */
public class TitledWebViewActivity extends TitledMyChartActivity
{
    /**
     * Keys for the intent extras and the saved instance state.
     */
    private static final String EXTRA_URL = ".customactivities.TitledWebViewActivity#EXTRA_URL";
    private static final String EXTRA_ALLOWED_HOSTS = ".customactivities.TitledWebViewActivity#EXTRA_ALLOWED_HOSTS";
    private static final String STATE_BASE_URL = ".customactivities.TitledWebViewActivity#STATE_BASE_URL";
    private static final String STATE_ALLOWED_HOSTS = ".customactivities.TitledWebViewActivity#STATE_ALLOWED_HOSTS";
    private static final String STATE_FLAG_VALUE = ".customactivities.TitledWebViewActivity#STATE_FLAG_VALUE";
    private static final String STATE_WEB_VIEW = ".customactivities.TitledWebViewActivity#STATE_WEB_VIEW";

    /**
     * No option menu.
     */
    protected static final int MENU_NONE = 0;
    /**
     * A close option.
     */
    protected static final int MENU_CLOSE = 1;
    /**
     * Finish later and close options.
     */
    protected static final int MENU_FINISH_LATER = 2;
    /**
     * Help and close options.
     */
    protected static final int MENU_HELP = 3;

    /**
     * Menu item ids, kept apart from the MENU_* types above even where the numbers match. The type
     * decides which items are added; these ids tell the chosen item apart.
     */
    private static final int MENU_ITEM_CLOSE = 1;
    private static final int MENU_ITEM_FINISH_LATER = 2;
    private static final int MENU_ITEM_HELP = 3;

    /**
     * Null until initWebView runs, so the data life cycle methods check it before use.
     */
    protected WebView webView;
    /**
     * The page the web view starts on.
     */
    protected String baseUrl;
    /**
     * The hosts whose pages stay in the web view, lowercased. Null allows every host.
     */
    protected ArrayList<String> allowedHosts;
    /**
     * Form data posted to the base URL instead of a plain load (single sign-on), or null.
     */
    protected String postData;
    /**
     * The screen title; when empty, the title of the loaded page is shown.
     */
    protected String title;
    /**
     * Which options the menu offers: {@link #MENU_NONE}, {@link #MENU_CLOSE},
     * {@link #MENU_FINISH_LATER} or {@link #MENU_HELP}.
     */
    protected int menuType = MENU_NONE;
    /**
     * False from the start of each load until onPageFinished. isDataLoaded reports it.
     */
    protected boolean pageLoaded;
    /**
     * The result handed back to the caller: true is RESULT_OK, false RESULT_CANCELED.
     */
    protected boolean flagValue;

    /**
     * Web view state from the saved instance. initWebView uses it once in place of loading the
     * base URL, then clears it.
     */
    private Bundle mSavedWebViewState;

    /**
     * Creates an intent that shows the given page.
     *
     * @param context      The context to start from.
     * @param url          The page to show.
     * @param allowedHosts The hosts whose pages stay in the app, or null for the page's own host.
     */
    public static Intent createIntent(Context context, String url, ArrayList<String> allowedHosts)
    {
        Intent intent = new Intent(context, TitledWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // A null list is stored as a null extra. readIntentExtras then falls back to the host of
        // the URL itself.
        intent.putStringArrayListExtra(EXTRA_ALLOWED_HOSTS, allowedHosts);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Extras are read before the title check, so a subclass that sets the title while reading
        // extras has it shown. An empty title is replaced by the page's title in onPageLoaded.
        readIntentExtras(getIntent());
        if (!TextHelper.isNullOrEmpty(title))
        {
            setTitle(title);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isHomeEnabled());
            if (isNavigationHidden())
            {
                actionBar.hide();
            }
        }
    }

    /**
     * @return Whether the title bar offers the home (up) button.
     */
    protected boolean isHomeEnabled()
    {
        return true;
    }

    /**
     * @return Whether the screen shows without its title bar, leaving navigation to the page.
     */
    protected boolean isNavigationHidden()
    {
        return false;
    }

    /**
     * Reads the page to show and the allowed hosts from the starting intent.
     */
    protected void readIntentExtras(Intent intent)
    {
        baseUrl = intent.getStringExtra(EXTRA_URL);
        ArrayList<String> hosts = intent.getStringArrayListExtra(EXTRA_ALLOWED_HOSTS);
        // Hosts are lowercased with Locale.US so matching does not depend on the device language,
        // and null and empty entries are dropped. An empty list stays non-null, so every http or
        // https link then opens in the browser.
        if (hosts != null)
        {
            allowedHosts = new ArrayList<>();
            for (String host : hosts)
            {
                if (!TextHelper.isNullOrEmpty(host))
                {
                    allowedHosts.add(host.toLowerCase(Locale.US));
                }
            }
        }
        else if (!TextHelper.isNullOrEmpty(baseUrl))
        {
            String host = Uri.parse(baseUrl).getHost();
            if (!TextHelper.isNullOrEmpty(host))
            {
                allowedHosts = new ArrayList<>();
                allowedHosts.add(host.toLowerCase(Locale.US));
            }
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_web_view_with_loader;
    }

    //region Data life cycle

    @Override
    protected void setupViews()
    {
        initWebView();
    }

    @Override
    protected void loadData()
    {
        if (webView != null)
        {
            loadBaseUrl();
        }
    }

    @Override
    protected void displayData()
    {
        if (webView != null)
        {
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDataLoaded()
    {
        return pageLoaded;
    }

    @Override
    protected boolean isLoadingData()
    {
        // Progress runs from 0 to 100; below 100 a page is still loading.
        return webView != null && webView.getProgress() < 100;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        outState.putString(STATE_BASE_URL, baseUrl);
        // A null list is saved as null, which restoreState ignores, keeping the list read from the
        // intent.
        outState.putStringArrayList(STATE_ALLOWED_HOSTS, allowedHosts);
        outState.putBoolean(STATE_FLAG_VALUE, flagValue);
        if (webView != null)
        {
            // The web view's history goes in its own bundle, which restoreState hands to
            // initWebView through mSavedWebViewState.
            Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            outState.putBundle(STATE_WEB_VIEW, webViewState);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // Missing keys leave the values read from the intent untouched.
        if (savedInstanceState.containsKey(STATE_BASE_URL))
        {
            baseUrl = savedInstanceState.getString(STATE_BASE_URL);
        }
        ArrayList<String> hosts = savedInstanceState.getStringArrayList(STATE_ALLOWED_HOSTS);
        if (hosts != null)
        {
            allowedHosts = hosts;
        }
        // Goes through setFlagValue so the result is set again on the recreated activity. Without
        // a saved value, the current flag is kept.
        setFlagValue(savedInstanceState.getBoolean(STATE_FLAG_VALUE, flagValue));
        mSavedWebViewState = savedInstanceState.getBundle(STATE_WEB_VIEW);
    }

    /**
     * The single sign-on form data is kept in memory over a configuration change, never in the
     * saved state.
     */
    @Override
    protected Object getRetainedData()
    {
        return postData;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        // Anything but a string, null included, leaves postData as it was and reports nothing
        // restored.
        if (data instanceof String)
        {
            postData = (String)data;
            return true;
        }
        return false;
    }

    //endregion

    /**
     * Sets up the web view and loads the base URL, or the pages of the saved state.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView()
    {
        webView = (WebView)findViewById(R.id.WebView_WebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons while pinch zoom stays on.
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                handlePageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                onPageLoaded(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return handleUrlOverride(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // Only a failure of the page itself closes the screen. Failing images, scripts and
                // frames are ignored.
                if (request.isForMainFrame())
                {
                    handleReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                // The same rule applies to HTTP error statuses: only the main page's status
                // counts.
                if (request.isForMainFrame())
                {
                    handleReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                handleReceivedSslError(view, handler, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                handleProgressChanged(view, newProgress);
            }
        });

        if (mSavedWebViewState != null)
        {
            // Restoring skips loadBaseUrl, so postData is not posted again.
            webView.restoreState(mSavedWebViewState);
            mSavedWebViewState = null;
        }
        else
        {
            loadBaseUrl();
        }
    }

    private void loadBaseUrl()
    {
        // With no base URL nothing loads, and pageLoaded keeps its value.
        if (TextHelper.isNullOrEmpty(baseUrl))
        {
            return;
        }
        // Cleared before the load starts, so isDataLoaded stays false until onPageFinished.
        pageLoaded = false;
        if (!TextHelper.isNullOrEmpty(postData))
        {
            // The form data goes as UTF-8 bytes in the body of a POST. Only the base URL is
            // posted; later links load normally.
            webView.postUrl(baseUrl, postData.getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            webView.loadUrl(baseUrl);
        }
    }

    //region Web view events

    protected void handlePageStarted(WebView view, String url, Bitmap favicon)
    {
        pageLoaded = false;
    }

    /**
     * A page has finished loading; without a screen title the page's title is shown.
     */
    protected void onPageLoaded(WebView view, String url)
    {
        pageLoaded = true;
        if (TextHelper.isNullOrEmpty(title) && !TextHelper.isNullOrEmpty(view.getTitle()))
        {
            setTitle(view.getTitle());
        }
    }

    /**
     * Shows the loading view while a page loads.
     */
    protected void handleProgressChanged(WebView view, int newProgress)
    {
        View loadingView = findViewById(R.id.Loading_Container);
        if (loadingView != null)
        {
            loadingView.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    protected void handleReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        showServerError();
    }

    protected void handleReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        showServerError();
    }

    /**
     * A page whose certificate fails is never shown.
     */
    protected void handleReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // Cancelling stops the load, so the page is never shown. The screen then closes with the
        // server error.
        handler.cancel();
        showServerError();
    }

    /**
     * Decides where a link opens: PDFs in the device's PDF viewer, pages outside the allowed hosts in the
     * browser, and the rest in the web view.
     *
     * @return Whether the link was handled outside the web view.
     */
    protected boolean handleUrlOverride(WebView webView, String url)
    {
        Uri uri = Uri.parse(url);
        // The PDF check runs first, so a PDF link leaves the web view whatever its host.
        if (handleOutsideWebView(uri))
        {
            return true;
        }
        if (shouldOpenInBrowser(url))
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            catch (ActivityNotFoundException e)
            {
                // The link counts as handled even when no app can open it, so the web view does
                // not load it either.
                showServerError();
            }
            return true;
        }
        // Links that are neither PDFs nor outside web pages, other schemes included, stay in the
        // web view.
        return false;
    }

    /**
     * @return Whether the URL is a web page outside the allowed hosts.
     */
    protected boolean shouldOpenInBrowser(String url)
    {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
        {
            return false;
        }
        String host = uri.getHost();
        return allowedHosts != null && (host == null || !allowedHosts.contains(host.toLowerCase(Locale.US)));
    }

    /**
     * Hands the link to the device's PDF viewer when it points at a PDF file, which the web view
     * cannot show.
     *
     * @return Whether the link was a PDF.
     */
    protected boolean handleOutsideWebView(Uri uri)
    {
        String path = uri.getPath();
        if (path == null || !path.toLowerCase(Locale.US).endsWith(".pdf"))
        {
            return false;
        }
        try
        {
            // The type is set so that an app for PDFs is chosen, whatever type the server would
            // report.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
        }
        catch (ActivityNotFoundException e)
        {
            showServerError();
        }
        // Reports the link as handled even when no viewer exists and the screen is closing.
        return true;
    }

    /**
     * Shows the general server error and closes the screen.
     */
    protected void showServerError()
    {
        showFatalError(R.string.wp_generic_servererror);
    }

    /**
     * The user turned down a download that the page started: the web view stops loading it.
     */
    protected void cancelDownload()
    {
        if (webView != null)
        {
            webView.stopLoading();
        }
    }

    //endregion

    /**
     * Sets the result handed back to the caller.
     */
    protected void setFlagValue(boolean newFlagValue)
    {
        flagValue = newFlagValue;
        // The result is set on every change, so it is current whenever the screen finishes.
        setResult(flagValue ? RESULT_OK : RESULT_CANCELED);
    }

    //region Menu

    /**
     * @return Whether the menu is shown now.
     */
    protected boolean canShowMenu()
    {
        // Subclasses may override this to hide the menu for a while; onPrepareOptionsMenu applies
        // it.
        return menuType != MENU_NONE;
    }

    protected void onCloseSelected()
    {
        finish();
    }

    /**
     * Without a page flow to save, finishing later just closes the screen.
     */
    protected void onFinishLaterSelected()
    {
        finish();
    }

    /**
     * The user asked for help. A screen that offers {@link #MENU_HELP} shows its own help; without
     * one the user is told that the page has none.
     */
    protected void onHelpSelected()
    {
        showWarning(R.string.wp_web_help_unavailable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The extra item goes in first so that Close is always last. MENU_CLOSE adds Close alone.
        if (menuType == MENU_FINISH_LATER)
        {
            menu.add(Menu.NONE, MENU_ITEM_FINISH_LATER, Menu.NONE, R.string.wp_web_finishlater);
        }
        else if (menuType == MENU_HELP)
        {
            menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, R.string.wp_web_help);
        }
        if (menuType != MENU_NONE)
        {
            menu.add(Menu.NONE, MENU_ITEM_CLOSE, Menu.NONE, R.string.wp_generic_close);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean show = canShowMenu();
        // Items are hidden rather than removed, so they show again the next time the menu is
        // prepared with canShowMenu true.
        for (int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_ITEM_CLOSE)
        {
            onCloseSelected();
            return true;
        }
        else if (item.getItemId() == MENU_ITEM_FINISH_LATER)
        {
            onFinishLaterSelected();
            return true;
        }
        else if (item.getItemId() == MENU_ITEM_HELP)
        {
            onHelpSelected();
            return true;
        }
        // The home (up) button is not handled here and goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    //endregion
}
