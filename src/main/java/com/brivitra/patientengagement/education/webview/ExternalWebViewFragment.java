/*
 * Shows an outside web page in a WebView limited to a list of allowed hosts, with back, forward
 * and open-in-app controls. newInstance stores the URL and hosts as arguments and onCreate reads
 * them back. onCreateView then attaches ExternalWebViewClient and a fullscreen-capable chrome
 * client before it loads or restores the page. The client's callbacks come back here: timeouts
 * dismiss through DismissListener, PDFs and non-web links go to an outside app, and blocked sites
 * first show ExternalJumpDialogFragment, whose LAUNCH_APP answer opens the app. Without a host
 * list, or without a URL on a first load, the fragment asks to be dismissed and returns no view.
 */
package com.brivitra.patientengagement.education.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.List;

public class ExternalWebViewFragment extends Fragment implements ExternalJumpDialogFragment.Listener, ExternalWebViewClient.ExternalWebViewListener {

    private static final String KEY_URL = "ExternalWebViewFragment.KEY_URL";
    private static final String KEY_ALLOWED_HOSTS = "ExternalWebViewFragment.KEY_ALLOWED_HOSTS";

    private Uri url;
    private WebView webView;
    /**
     * Set by setListener. While it is null, a timeout dismisses nothing.
     */
    private DismissListener listener;
    private List<String> allowedHosts;
    /**
     * Found in onCreateOptionsMenu, and updateNavButtons skips either item while it is null.
     */
    private MenuItem backItem;
    private MenuItem forwardItem;
    public static ExternalWebViewFragment newInstance(Uri url, ArrayList<String> sources) {
        ExternalWebViewFragment fragment = new ExternalWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_URL, url);
        args.putStringArrayList(KEY_ALLOWED_HOSTS, sources);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_URL)) {
                url = getArguments().getParcelable(KEY_URL);
            }
            if (getArguments().containsKey(KEY_ALLOWED_HOSTS)) {
                allowedHosts = getArguments().getStringArrayList(KEY_ALLOWED_HOSTS);
            }
        }
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_external_webview, container, false);

        webView = view.findViewById(R.id.wp_education_external_webview_webview);
        if (webView == null) {
            return null;
        }

        // Without an allowlist no client is attached; onTimeout asks the host to dismiss and no
        // view is returned.
        if (allowedHosts != null) {
            webView.setWebViewClient(new ExternalWebViewClient(this, allowedHosts));
            webView.setWebChromeClient(new FullscreenChromeClient());

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Together these settings fit the page to the screen width and allow pinch zoom
            // without on-screen zoom buttons.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            // After recreation the saved history is restored instead of loading the start URL
            // again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                if (url != null) {
                    webView.loadUrl(url.toString());
                } else {
                    // A missing URL is handled like a timeout.
                    onTimeout();
                    return null;
                }
            }
        } else {
            onTimeout();
            return null;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // Focus is needed so this view receives the key events used by the back handling
            // below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Hardware back walks the WebView history first. Returning false lets the host handle
            // back once there is no history left. Only the back key press goes back, once per press.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                            && webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's history into the Bundle that onCreateView later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    /**
     * Inflates the top right menu options
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        backItem = menu.findItem(R.id.wp_education_web_menu_back);
        if (backItem == null) { // The menu parameter can already contain these menu items
            inflater.inflate(R.menu.wp_education_web_menu, menu);
            backItem = menu.findItem(R.id.wp_education_web_menu_back);
        }
        forwardItem = menu.findItem(R.id.wp_education_web_menu_forward);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back and forward report the item as handled even when there is no history to move
        // through.
        if (item.getItemId() == R.id.wp_education_web_menu_back) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        } else if (item.getItemId() == R.id.wp_education_web_menu_forward) {
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        } else if (item.getItemId() == R.id.wp_education_web_menu_launch_external) {
            if (webView != null && webView.getUrl() != null) {
                // getUrl can be null before anything has loaded. Nothing is launched in that case.
                launchExternalApp(Uri.parse(webView.getUrl()));
            }
        }
        // The launch-external item and any unknown item reach this point and are reported as not
        // handled.
        return false;
    }

    @Override
    public void onPageLoadStarted(String url) {
        updateNavButtons();
    }

    @Override
    public void onPageLoadFinished(String url) {
        updateNavButtons();
    }

    /**
     * Called on both page start and page finish, because the WebView's history changes as pages
     * load.
     */
    private void updateNavButtons() {
        if (backItem != null) {
            boolean backEnabled = webView != null && webView.canGoBack();
            backItem.setEnabled(backEnabled);
        }

        if (forwardItem != null) {
            boolean forwardEnabled = webView != null && webView.canGoForward();
            forwardItem.setEnabled(forwardEnabled);
        }
    }


    @Override
    public void onTimeout() {
        // Timeouts, main-frame errors, a missing URL and a missing host list all end here.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onPdfOpen(Uri uri) {
        // PDFs are not shown in the WebView; they go to whatever app handles the URI.
        onExternalLaunch(uri);
    }

    @Override
    public void onWebsiteBlocked(Uri uri) {
        // A blocked site is not opened directly. The dialog asks first and calls back into
        // onActionRequested.
        launchExternalJump(uri);
    }

    @Override
    public void onExternalLaunch(Uri uri) {
        launchExternalApp(uri);
    }

    @Override
    public void onActionRequested(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs fileArgs) {
        // Only LAUNCH_APP opens the URI; other actions do nothing here.
        if (action == ExternalJumpDialogFragment.Action.LAUNCH_APP) {
            launchExternalApp(uri);
        }
    }

    @Override
    public void onLaunchUri(Uri uri) {
    }

    public static interface DismissListener {
        public void onDismiss();
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    private void launchExternalJump(Uri uri) {
        // Without a fragment manager, for example once the fragment is detached, the dialog cannot
        // be shown and the blocked link is dropped.
        if (getFragmentManager() == null) {
            return;
        }
        ExternalJumpDialogFragment fragment = ExternalJumpDialogFragment.newInstance(ExternalJumpDialogFragment.Action.LAUNCH_APP, uri, null);
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), null);
    }

    private void launchExternalApp(Uri uri) {
        if (uri == null || getActivity() == null) {
            return;
        }

        Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK puts the viewer in its own task.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checks that some activity can handle the intent before starting it, so a URI with no
        // handler shows a toast instead of throwing ActivityNotFoundException.
        List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(launchIntent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            getActivity().startActivity(launchIntent);
        } else {
            Toast.makeText(getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a page's fullscreen content, such as video, by adding the given view over the activity
     * window. It restores the layout when the page leaves fullscreen.
     */
    private class FullscreenChromeClient extends WebChromeClient {
        private WebChromeClient.CustomViewCallback customViewCallback;
        private View customView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A view still shown from an earlier request is removed first, so only one fullscreen
            // view sits on top.
            if (customView != null) {
                ViewGroup parent = (ViewGroup) customView.getParent();
                parent.removeView(customView);
            }

            if (getActivity() == null) {
                return;
            }

            // The callback is kept so that onHideCustomView can tell the page when fullscreen has
            // ended.
            this.customViewCallback = callback;
            this.customView = view;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addContentView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        @Override
        public void onHideCustomView() {
            if (customView == null || getActivity() == null) {
                return;
            }
            // Reverses onShowCustomView: it clears the fullscreen flag and removes the added view
            // before telling the page the view is hidden.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGroup parent = (ViewGroup) customView.getParent();
            parent.removeView(customView);
            customView = null;
            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
        }
    }
}
