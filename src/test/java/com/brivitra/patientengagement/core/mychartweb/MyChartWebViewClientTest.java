/*
 * Checks how the MyChart web view client sorts links into destinations and when it gives up on a
 * slow page. The first test starts with no portal host, then sets the portal host and one partner
 * host, and classifies URLs by scheme, host, path and query. The second test starts a page load
 * and polls the main looper until the client's listener reports a timeout. It then checks which
 * thread delivered that report.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewClient.Destination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyChartWebViewClientTest {

    @Test
    public void linksAreSentWhereTheyBelong() {
        // The listener is null here, so every answer below comes from getDestination alone, with
        // no callback involved.
        MyChartWebViewClient client = new MyChartWebViewClient(null);
        assertEquals("no host is the portal's before one is set",
                Destination.DisallowedWebsite, destination(client, "https://portal.example.org/MyChart/inside.asp?mode=messages"));

        // The portal host and the other allowed hosts are set separately, and both affect the
        // results that follow.
        client.setAllowedHost("portal.example.org");
        client.setAllowedHosts(Collections.singletonList("partner.example.com"));

        // The scheme is written in capitals, so this expects the scheme check to ignore case.
        assertEquals(Destination.EpicHttp, destination(client, "EPICHTTP://open/messages"));
        assertEquals(Destination.ExternalApp, destination(client, "tel:5551234"));
        // The host is the portal's, but a .TXT path is still expected to be disallowed.
        assertEquals(Destination.DisallowedWebsite, destination(client, "https://portal.example.org/MyChart/notes.TXT"));
        // The host is written partly in capitals and still counts as the portal, so the host
        // comparison ignores case.
        assertEquals(Destination.MyChartWebsite, destination(client, "https://PORTAL.example.org/MyChart/inside.asp?mode=messages"));
        assertEquals(Destination.Error, destination(client, "https://portal.example.org/MyChart/err.asp"));
        assertEquals(Destination.Error, destination(client, "https://portal.example.org/MyChart/inside.asp?mode=Error,5"));
        // Three login-redirect cases are checked: bye.asp, an action=logout query, and default.asp
        // with no query.
        assertEquals(Destination.LoginRedirect, destination(client, "https://portal.example.org/MyChart/bye.asp"));
        assertEquals(Destination.LoginRedirect, destination(client, "https://portal.example.org/MyChart/inside.asp?action=logout"));
        assertEquals(Destination.LoginRedirect, destination(client, "https://portal.example.org/MyChart/default.asp"));
        // The same default.asp page, given a token query, stays on the site instead of
        // redirecting.
        assertEquals(Destination.MyChartWebsite, destination(client, "https://portal.example.org/MyChart/default.asp?token=T1"));
        assertEquals(Destination.AllowedPdf, destination(client, "https://portal.example.org/MyChart/letter.pdf"));
        assertEquals(Destination.OtherAllowedWebsite, destination(client, "https://www.partner.example.com/forms"));
        assertEquals(Destination.AllowedPdf, destination(client, "https://partner.example.com/forms/consent.pdf"));
        assertEquals(Destination.DisallowedWebsite, destination(client, "https://elsewhere.example.net/page"));
    }

    /** A page that is still loading after 20 seconds is given up on the main thread, where its screen shows a toast and closes. */
    @Test
    public void aSlowPageTimesOutOnTheMainThread() throws Exception {
        // This is a one-element array so the lambda can record the thread that reports the
        // timeout.
        final Thread[] timedOutOn = {null};
        // A dynamic proxy implements the Client interface, answers every call with null, and
        // records only onPageLoadTimeout.
        MyChartWebViewClient client = new MyChartWebViewClient((MyChartWebViewClient.Client) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MyChartWebViewClient.Client.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPageLoadTimeout")) {
                        timedOutOn[0] = Thread.currentThread();
                    }
                    return null;
                }));

        client.onPageStarted(new WebView(RuntimeEnvironment.getApplication()), "https://portal.example.org/MyChart/inside.asp", null);
        // 250 polls of 100 ms give about 25 s of real time, which is past the 20 s timeout. Each
        // poll idles the main looper so that a posted timeout callback can run.
        for (int i = 0; i < 250 && timedOutOn[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The timeout must arrive on the main looper's own thread.
        assertSame(Looper.getMainLooper().getThread(), timedOutOn[0]);
    }

    private static Destination destination(MyChartWebViewClient client, String url) {
        return client.getDestination(Uri.parse(url));
    }
}
