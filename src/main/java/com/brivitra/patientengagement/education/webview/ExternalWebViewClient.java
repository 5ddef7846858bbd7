/*
 * Decides, for each navigation in the WebView, whether the page stays in the view or is handed to
 * the listener, and reports page start, finish and timeout. Each URL is checked in order by its
 * scheme, a .txt ending, the host allowlist and a .pdf ending. Only an allowed non-PDF web page is
 * loaded by the WebView itself. A timer started at each page start posts onTimeout to the main
 * thread unless the page finishes first.
 */
package com.brivitra.patientengagement.education.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class ExternalWebViewClient extends WebViewClient {

    private final ExternalWebViewListener listener;
    /**
     * Filled from the constructor's collection, so later changes to that collection do not affect
     * it.
     */
    private final List<String> allowedHosts = new ArrayList<>();
    /**
     * Replaced at each page start. The old timer is cancelled first, so only the latest page's
     * timer can fire.
     */
    private Timer timer;

    interface ExternalWebViewListener {
        void onTimeout();
        void onPageLoadStarted(String url);
        void onPdfOpen(Uri uri);
        void onPageLoadFinished(String url);
        void onWebsiteBlocked(Uri uri);
        void onExternalLaunch(Uri uri);
    }

    ExternalWebViewClient(ExternalWebViewListener listener, Collection<String> sources) {
        this.listener = listener;
        allowedHosts.addAll(sources);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Used before API level N; both overloads send the URI through handleUri, so behaviour is
        // the same on all levels.
        Uri uri = Uri.parse(urlString);
        return handleUri(view, uri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return handleUri(view, request.getUrl());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A redirect or new navigation starts a fresh 20-second window instead of stacking timers.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // TimerTask runs on the Timer's own thread, not the UI thread, so onTimeout is posted to
        // the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(listener::onTimeout);
            }
        }, 20000); // 20 seconds before timing out.
        listener.onPageLoadStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cancelling here drops the pending onTimeout for this load.
        if (timer != null) {
            timer.cancel();
        }
        listener.onPageLoadFinished(url);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only an error for the main frame counts as a timeout; a failed subresource leaves the page shown.
        if (request.isForMainFrame()) {
            listener.onTimeout();
        }
    }

    private boolean handleUri(WebView webview, Uri uri) {
        // Returning true tells the WebView not to load the URL itself, and only AllowedWebsite
        // returns false. stopLoading also halts any load already in progress.
        boolean handled = true;
        switch (classifyUrl(uri)) {
            case AllowedWebsite:
                handled = false;
                break;
            case DisallowedWebsite:
                listener.onWebsiteBlocked(uri);
                break;
            case AllowedPdf:
                listener.onPdfOpen(uri);
                break;
            case ExternalApp:
            case DisallowedPdf:
                listener.onExternalLaunch(uri);
                break;
            case Error:
                listener.onTimeout();
                break;
        }
        if(handled) {
            webview.stopLoading();
        }
        return handled;
    }

    private UrlCategory classifyUrl(Uri uri) {
        String scheme = uri.getScheme();
        // Any non-web scheme, such as mailto or tel, goes to another app before any host check.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return UrlCategory.ExternalApp;
        }

        // This is matched on the whole lowercased URL, so a .txt link is blocked even on an
        // allowed host.
        if (uri.toString().toLowerCase().endsWith(".txt")) {
            return UrlCategory.DisallowedWebsite;
        }

        // The result is true when WebUtil.isHostInList returns false for this host against
        // allowedHosts. Only a URL on an allowed host stays in this view.
        boolean hostBlocked = isHostBlocked(uri);
        if (hostBlocked) {
            return UrlCategory.DisallowedWebsite;
        }

        boolean urlIsPdf = isPdfUrl(uri);
        if (urlIsPdf) {
            return UrlCategory.AllowedPdf;
        }

        return UrlCategory.AllowedWebsite;
    }

    enum UrlCategory {
        AllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        Error
    }

    private boolean isPdfUrl(Uri uri) {
        return uri.toString().toLowerCase().endsWith(".pdf");
    }

    private boolean isHostBlocked(Uri uri) {
        String host = uri.getHost();
        return !WebUtil.isHostInList(host, allowedHosts);
    }
}
