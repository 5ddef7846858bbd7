/*
 * Checks the preventive care fragment. The fragment requests a login token in preventive care
 * mode, loads the returned redirect page in its web view, and routes later links through its web
 * view client. The test gives the network an internet capability, hosts the fragment, and polls
 * until the web view records a loaded URL. It then checks that an ordinary portal page stays in
 * the view, while a scheduling link is intercepted and starts another activity.
 */
package com.brivitra.patientengagement.preventivecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PreventiveCareComponentAPITest {

    @Test
    public void theCareListOpensAndItsSchedulingLinksLeaveThePage() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String page = portal.getUrl() + "north/inside.asp?mode=preventivecare&token=T1";
            // The token response supplies the redirect page and an empty allowed-host list; the
            // request body is checked for the mode further down.
            portal.publish("rest_2018/GetMyChartLoginTokenForNpp", "application/json",
                    "{\"RedirectURL\":\"" + page + "\",\"AllowedHosts\":[]}");
            Context context = RuntimeEnvironment.getApplication();
            // The device is online.
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The capability is attached to whichever network the shadow reports as active, so a
            // check of the active network sees internet access.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

            AppCompatActivity activity = Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(context,
                    new PreventiveCareComponentAPI().getPreventiveCareFragment(CorePortal.signIn(portal, null), context))).setup().get();
            WebView webView = activity.findViewById(com.brivitra.patientengagement.core.R.id.wp_mychart_webview);
            String loaded = null;
            // Up to 100 rounds, each sleeping 20 ms of real time and then running 100 ms of
            // main-looper time. That gives about 2 s of wall time before the loop gives up with
            // loaded still null.
            for (int i = 0; i < 100 && loaded == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                loaded = shadowOf(webView).getLastLoadedUrl();
            }
            assertEquals(page, loaded);
            assertTrue(CorePortal.request(portal, "/GetMyChartLoginTokenForNpp").body.contains("\"Mode\":\"preventivecare\""));

            WebViewClient client = shadowOf(webView).getWebViewClient();
            // A false result means the web view keeps the navigation itself.
            assertFalse("other portal pages load in place",
                    client.shouldOverrideUrlLoading(webView, portal.getUrl() + "north/inside.asp?mode=healthadvisories"));
            // Confirms nothing has started yet, so the activity found below can only come from the
            // scheduling link.
            assertNull(shadowOf(activity).getNextStartedActivity());
            // A true result means the client took over the link; this link carries a
            // reason-for-visit id and an encoded topic.
            assertTrue("a scheduling link is not loaded in the page", client.shouldOverrideUrlLoading(webView,
                    portal.getUrl() + "north/inside.asp?mode=Scheduling&rfvId=42&topic=Flu%20shot"));
            assertNotNull("scheduling was not opened", shadowOf(activity).getNextStartedActivity());
        }
    }
}
