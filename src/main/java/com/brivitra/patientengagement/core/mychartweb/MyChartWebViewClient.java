/*
 * Decides where each URL a WebView tries to open should go, and reports page lifecycle events to a
 * Client. Navigation requests pass through handleUrl. It first turns destination links into geo:
 * URIs, then classifies them with getDestination against the single allowedHost and the
 * allowedHosts list. Depending on the result, the Client decides, or the link is sent to an
 * external app, a PDF viewer, an error handler or a login-redirect handler. onPageStarted arms a
 * 20-second load timer that onPageFinished cancels, and finished pages that look like error pages
 * are reported as load errors. Blob-file requests and downloads from the allowed host are checked
 * and handed to the Client instead of being loaded.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WebViewClient for MyChart Android WebView
 */

class MyChartWebViewClient extends WebViewClient implements DownloadListener {

    /**
     * These are the categories returned by getDestination; handleUrl maps each one to a Client
     * call.
     */
    enum Destination {
        MyChartWebsite,
        OtherAllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        LoginRedirect,
        Error,
        EpicHttp
    }

    /**
     * The shouldOverrideUrl result becomes the override decision; onPageLoadTimeout is always
     * delivered on the main thread.
     */
    interface Client {
        boolean shouldOverrideUrl(Uri url, boolean isMyChartUrl);
        void launchExternalApp(Uri url);
        void openPdf(Uri url);
        void onFileDownload(FileDownloadArgs args);
        void onLoadError();
        void onLoginRedirect();
        void onPageLoadFailed(String url);
        void onPageFinished(String url);
        void onPageStarted(String url);
        void onPageLoadTimeout();
        void onMainFrameError();
        void onExternalLink(Uri url);
    }

    private final Client client;
    /**
     * The host treated as the primary site, compared case-insensitively with a URI's host.
     */
    private String allowedHost = "";
    /**
     * Extra hosts passed to WebUtil.isUrlDisallowed when judging sites other than the primary one.
     */
    private List<String> allowedHosts = new ArrayList<>();
    private Timer timer;

    MyChartWebViewClient(Client client) {
        this.client = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Both shouldOverrideUrlLoading overloads converge on handleUrl, so the routing is the
        // same whichever one WebView calls.
        return handleUrl(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The cheap host and "webblobfile.asp?" string checks run first, so the blocking HEAD
        // request in isPdfResponse is only made for matching URLs. WebView calls
        // shouldInterceptRequest off the UI thread, which is what allows that network call here.
        if (isAllowedHost(request.getUrl()) && request.getUrl().toString().contains("webblobfile.asp?") && isPdfResponse(request.getUrl())) {
            // stopLoading must run on the UI thread, so it is posted to the view.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.stopLoading();
                }
            });
            client.openPdf(request.getUrl());
            // An empty body with no MIME type replaces the real response, so the WebView renders
            // nothing while the Client opens the PDF.
            return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only one timeout runs at a time. If a page does not finish within 20000 ms (20 seconds),
        // the timer thread posts onPageLoadTimeout to the main thread.
        if (timer != null) { timer.cancel(); }
        // A cancelled java.util.Timer cannot schedule again, so each page start creates a fresh
        // one after cancelling the old one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; a main-looper Handler moves the Client
                // call to the UI thread.
                new Handler(Looper.getMainLooper()).post(client::onPageLoadTimeout);
            }
        }, 20000); // 20 Seconds
        client.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (timer != null) { timer.cancel(); }

        Uri uri = Uri.parse(url);
        // For example, ".../inside.asp" with no mode or action counts as a load error, while
        // ".../inside.asp?mode=home" finishes normally.
        if (isErrorPage(uri) || isInsidePage(uri)) {
            client.onLoadError();
        }
        else {
            client.onPageFinished(url);
        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images or scripts are ignored; only main-frame failures
        // reach the Client.
        if (request.isForMainFrame()) {
            client.onMainFrameError();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (url == null) { return; }
        Uri uri = Uri.parse(url);
        if (uri == null) { return; }

        // Downloads from any other host are silently dropped.
        if (isAllowedHost(uri)) {
            FileDownloadArgs args = new FileDownloadArgs(
                    uri,
                    userAgent,
                    contentDisposition,
                    mimetype,
                    contentLength);
            client.onFileDownload(args);
        }
    }

    void setAllowedHost(String host) {
        this.allowedHost = host;
    }

    void setAllowedHosts(Collection<String> hosts) {
        allowedHosts.clear();
        allowedHosts.addAll(hosts);
    }

    Set<String> getAllowedHosts() {
        // Returns a copy, so callers cannot change the list that isOtherAllowedSite reads.
        return new HashSet<>(allowedHosts);
    }

    Destination getDestination(Uri uri) {

        // This check must come first: URLUtil.isNetworkUrl accepts only http and https, so an
        // epichttp link would otherwise be classified as ExternalApp.
        if (uri.toString().toLowerCase().startsWith("epichttp://")) {
            return Destination.EpicHttp;
        }

        // Schemes such as tel:, mailto: and the geo: links made by rewriteUri end up here.
        if (!URLUtil.isNetworkUrl(uri.toString())) {
            return Destination.ExternalApp;
        }

        // A .txt URL is disallowed even on the allowed host, because this check runs before any
        // host test.
        if (uri.toString().toLowerCase().endsWith(".txt")) {
            return Destination.DisallowedWebsite;
        }

        if (isAllowedHost(uri)) {
            if (isErrorPage(uri)) {
                return Destination.Error;
            } else if (isLoginRedirect(uri)) {
                return Destination.LoginRedirect;
            } else if (isPdf(uri)) {
                return Destination.AllowedPdf;
            }
            return Destination.MyChartWebsite;
        } else if (isOtherAllowedSite(uri)) {
            if (isPdf(uri)) {
                return Destination.AllowedPdf;
            }
            return Destination.OtherAllowedWebsite;
        }
        return Destination.DisallowedWebsite;
    }

    /**
     * Stops a pending timeout, for example when the host tears down the WebView, so that
     * onPageLoadTimeout does not fire afterwards.
     */
    void cancelTimer() {
        if (timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private boolean handleUrl(WebView view, Uri uri) {

        // Rewriting happens before classification, so destination links are routed as geo:
        // external links.
        uri = rewriteUri(uri);

        boolean handled = false;
        switch (getDestination(uri)) {
            case MyChartWebsite:
                handled = client.shouldOverrideUrl(uri, true);
                break;
            // EpicHttp links share the non-primary path, so the Client receives false for
            // isMyChartUrl.
            case EpicHttp:
            case OtherAllowedWebsite:
                handled = client.shouldOverrideUrl(uri, false);
                break;
            // Disallowed web sites go to launchExternalApp, while non-network schemes go to
            // onExternalLink.
            case DisallowedWebsite:
                client.launchExternalApp(uri);
                handled = true;
                break;
            case AllowedPdf:
                client.openPdf(uri);
                handled = true;
                break;
            case DisallowedPdf:
            case ExternalApp:
                client.onExternalLink(uri);
                handled = true;
                break;
            case Error:
                client.onLoadError();
                handled = true;
                break;
            case LoginRedirect:
                client.onLoginRedirect();
                handled = true;
                break;
        }

        if (handled) {
            // Once a link has been handled natively, the WebView abandons any load it has in
            // progress.
            view.stopLoading();
        }

        return handled;
    }

    /**
     * For example, destination "1 Main St" becomes a q value of "1+Main+St". appendQueryParameter
     * then percent-encodes that value, so each + is stored as %2B.
     */
    private Uri rewriteUri(Uri uri) {
        // Turns a MyChart link with a destination parameter into a geo: link, with spaces replaced by + characters
        if (isAllowedHost(uri) && uri.getQueryParameterNames().contains("destination")) {
            // Ask From Patient Initiated links keep their destination parameter
            if(!StringUtils.isNullOrEmpty(uri.toString()) && uri.toString().toLowerCase().contains("askfrompatientinitiated?destination")){
                return uri;
            }
            String destination = uri.getQueryParameter("destination");
            if (destination != null) {
                destination = destination.replaceAll(" ", "+");
            }
            return new Uri.Builder()
                    .scheme("geo")
                    .appendQueryParameter("q", destination)
                    .build();
        }
        return uri;
    }

    private boolean isAllowedHost(Uri uri) {
        if (uri == null) { return false; }
        if (uri.getHost() == null) { return false; }
        return uri.getHost().equalsIgnoreCase(allowedHost);
    }

    private boolean isPdf(Uri uri) {
        return uri.toString().toLowerCase().endsWith(".pdf");
    }

    private boolean isErrorPage(Uri uri) {
        String page = uri.getLastPathSegment();
        String mode = null;
        // getQueryParameter throws for opaque URIs such as mailto:, so it is only called on
        // hierarchical ones.
        if (uri.isHierarchical()) {
            mode = uri.getQueryParameter("mode");
        }

        if (page == null) { return false; }

        // err.asp is an error page
        if (page.equalsIgnoreCase("err.asp")) { return true; }

        // inside.asp?mode=error,... is an error page
        if (page.equalsIgnoreCase("inside.asp") && mode != null) {
            // For example, mode "error,12" splits to "error" first and counts as an error page;
            // "Error" also matches, because the comparison ignores case.
            String[] params = mode.split(",");
            if (params.length > 0 && params[0].equalsIgnoreCase("error")) { return true; }
        }

        return false;
    }

    private boolean isLoginRedirect(Uri uri) {
        // For example, bye.asp or action=logout count as a redirect with or without a token. By
        // contrast, "default.asp?token=abc" is false, while a bare "default.asp" is true.
        if (!isAllowedHost(uri)) { return false; }

        String page  = uri.getLastPathSegment();
        if (StringUtils.isNullOrEmpty(page)) { return false; }

        String token = null;
        String action = null;
        if (uri.isHierarchical()) {
            token = uri.getQueryParameter("token");
            action = uri.getQueryParameter("action");
        }

        // bye.asp => logged out
        if (page.equalsIgnoreCase("bye.asp")) { return true; }

        // if action=logout
        if ("logout".equalsIgnoreCase(action)) { return true; }

        // next 2 checks require no token
        if (!StringUtils.isNullOrEmpty(token)) {
            return false;
        }

        // login or default.asp without a token
        if (page.equalsIgnoreCase("login")) { return true; }
        return page.equalsIgnoreCase("default.asp");
    }

    private boolean isInsidePage(Uri uri) {
        String page = uri.getLastPathSegment();
        String mode = null;
        String action = null;
        if (uri.isHierarchical()) {
            mode = uri.getQueryParameter("mode");
            action = uri.getQueryParameter("action");
        }
        // Only a bare inside.asp, with neither mode nor action, matches; onPageFinished treats it
        // as a load error.
        return !StringUtils.isNullOrEmpty(page) && page.equalsIgnoreCase("inside.asp") && mode == null && action == null;
    }

    private boolean isOtherAllowedSite(Uri uri) {
        if (isAllowedHost(uri)) { return true; }

        return !WebUtil.isUrlDisallowed(uri.toString(), allowedHosts);
    }

    /**
     * Makes a blocking HEAD request and reports a PDF only for a 200 response whose Content-Type
     * contains "pdf". Any exception, including a failed cast for a non-HTTP URL or a network
     * error, gives false, and the finally block disconnects in every case.
     */
    private boolean isPdfResponse(Uri uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    !StringUtils.isNullOrEmpty(connection.getContentType()) &&
                    connection.getContentType().toLowerCase().contains("pdf")) {
                return true;
            }

            return false;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
