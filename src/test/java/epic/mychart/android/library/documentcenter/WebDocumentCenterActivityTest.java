package epic.mychart.android.library.documentcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import epic.mychart.android.library.prelogin.LoginActivityTest;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebDocumentCenterActivityTest {

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void documentCenterOpensThePortalsPageSignedIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            LoginActivityTest.publishSignIn(portal, LoginActivityTest.authenticateAnswer("Success"));
            String page = portal.getUrl() + "mychart/inside.asp?mode=documentcenter&token=T1";
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                    "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
            Intent[] opened = new Intent[1];
            LoginActivityTest.signIn(portal, "pat", "secret", opened);
            assertNotNull(opened[0]);

            ActivityController<WebDocumentCenterActivity> center = Robolectric.buildActivity(WebDocumentCenterActivity.class).setup();
            WebView web = null;
            for (int i = 0; i < 100 && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                web = findWebView(center.get().getWindow().getDecorView());
            }
            assertNotNull(web);
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            PortalServer.Request tokenRequest = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("/rest_2015/0/GetMyChartLoginToken", tokenRequest.path);
            assertTrue(tokenRequest.body, tokenRequest.body.contains("<Mode>documentcenter</Mode>"));
        }
    }
}
