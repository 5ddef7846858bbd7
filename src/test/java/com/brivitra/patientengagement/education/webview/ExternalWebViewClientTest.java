/*
 * Tests ExternalWebViewClient with anonymous listeners and "example.org" as the only allowed host.
 * A slow page must time out on the main thread. A failed request that is not for the main frame
 * must not call onTimeout. shouldOverrideUrlLoading must let the view load an allowed host itself
 * and must report any other host through onWebsiteBlocked. Each listener records the one callback
 * its test checks and ignores the rest.
 */
package com.brivitra.patientengagement.education.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewClientTest {

    /** A page that is still loading after 20 seconds is given up on the main thread, where its screen may be closed. */
    @Test
    public void aSlowPageTimesOutOnTheMainThread() throws Exception {
        final Thread[] timedOutOn = {null};
        // The listener keeps the thread that delivers onTimeout; every other callback is empty.
        ExternalWebViewClient client = new ExternalWebViewClient(new ExternalWebViewClient.ExternalWebViewListener() {
            @Override public void onTimeout() { timedOutOn[0] = Thread.currentThread(); }
            @Override public void onPageLoadStarted(String url) { }
            @Override public void onPdfOpen(Uri uri) { }
            @Override public void onPageLoadFinished(String url) { }
            @Override public void onWebsiteBlocked(Uri uri) { }
            @Override public void onExternalLaunch(Uri uri) { }
        }, Collections.singletonList("example.org"));

        client.onPageStarted(new WebView(RuntimeEnvironment.getApplication()), "https://example.org/slow", null);
        // 250 polls of 100 ms reach about 25 s, which is past the 20 s timeout. Each poll idles
        // the main looper so that a posted timeout can run.
        for (int i = 0; i < 250 && timedOutOn[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The timeout must be delivered on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), timedOutOn[0]);
    }

    /** A failed image on a page that loaded leaves the viewer open; only a failed main page dismisses it. */
    @Test
    public void aFailedSubresourceKeepsTheViewerOpen() {
        final boolean[] timedOut = {false};
        ExternalWebViewClient client = new ExternalWebViewClient(new ExternalWebViewClient.ExternalWebViewListener() {
            @Override public void onTimeout() { timedOut[0] = true; }
            @Override public void onPageLoadStarted(String url) { }
            @Override public void onPdfOpen(Uri uri) { }
            @Override public void onPageLoadFinished(String url) { }
            @Override public void onWebsiteBlocked(Uri uri) { }
            @Override public void onExternalLaunch(Uri uri) { }
        }, Collections.singletonList("example.org"));
        // A favicon request that is not for the main frame stands in for a page's failed
        // subresource.
        WebResourceRequest favicon = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://example.org/favicon.ico"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        // The error object is null; this test checks only which request failed.
        client.onReceivedError(new WebView(RuntimeEnvironment.getApplication()), favicon, null);

        // A failed subresource must not call onTimeout.
        assertFalse(timedOut[0]);
    }

    /** A link to an allowed host loads in the viewer; a link to any other host is offered outside the app. */
    @Test
    public void onlyAnAllowedHostLoadsInTheViewer() {
        final Uri[] blocked = {null};
        ExternalWebViewClient client = new ExternalWebViewClient(new ExternalWebViewClient.ExternalWebViewListener() {
            @Override public void onTimeout() { }
            @Override public void onPageLoadStarted(String url) { }
            @Override public void onPdfOpen(Uri uri) { }
            @Override public void onPageLoadFinished(String url) { }
            @Override public void onWebsiteBlocked(Uri uri) { blocked[0] = uri; }
            @Override public void onExternalLaunch(Uri uri) { }
        }, Collections.singletonList("example.org"));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());

        // Returning false lets the WebView load an allowed host itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/next"));
        // The return value is not checked here; only the onWebsiteBlocked callback is.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.test/page");
        // The blocked Uri passed to the listener must equal the link that was followed.
        assertEquals(Uri.parse("https://elsewhere.test/page"), blocked[0]);
    }
}
