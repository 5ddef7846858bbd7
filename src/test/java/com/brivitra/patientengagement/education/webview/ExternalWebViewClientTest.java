package com.brivitra.patientengagement.education.webview;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewClientTest {

    /** A page that is still loading after 20 seconds is given up on the main thread, where its screen may be closed. */
    @Test
    public void aSlowPageTimesOutOnTheMainThread() throws Exception {
        final Thread[] timedOutOn = {null};
        ExternalWebViewClient client = new ExternalWebViewClient(new ExternalWebViewClient.ExternalWebViewListener() {
            @Override public void onTimeout() { timedOutOn[0] = Thread.currentThread(); }
            @Override public void onPageLoadStarted(String url) { }
            @Override public void onPdfOpen(Uri uri) { }
            @Override public void onPageLoadFinished(String url) { }
            @Override public void onWebsiteBlocked(Uri uri) { }
            @Override public void onExternalLaunch(Uri uri) { }
        }, Collections.singletonList("example.org"));

        client.onPageStarted(new WebView(RuntimeEnvironment.getApplication()), "https://example.org/slow", null);
        for (int i = 0; i < 250 && timedOutOn[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertSame(Looper.getMainLooper().getThread(), timedOutOn[0]);
    }
}
