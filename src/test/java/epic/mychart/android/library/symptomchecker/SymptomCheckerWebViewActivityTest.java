package epic.mychart.android.library.symptomchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerWebViewActivityTest {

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
    public void symptomCheckerOpensTheChosenTreeSignedIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            String page = portal.getUrl() + "mychart/inside.asp?mode=symptomchecker&token=T1";
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                    "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SymptomCheckerWebViewActivity.class)
                    .putParcelableArrayListExtra("queryparameters", new ArrayList<>(Arrays.asList(new Parameter("TreeID", "42"), new Parameter("other", "x"))));
            SymptomCheckerWebViewActivity activity = Robolectric.buildActivity(SymptomCheckerWebViewActivity.class, intent).setup().get();
            WebView[] web = new WebView[1];
            CorePortal.idleUntil(() -> (web[0] = findWebView(activity.getWindow().getDecorView())) != null
                    && shadowOf(web[0]).getLastLoadedUrl() != null);
            assertNotNull("no page loaded; requests: " + portal.getRequests(), web[0]);
            assertEquals(page, shadowOf(web[0]).getLastLoadedUrl());
            PortalServer.Request token = portal.getRequests().stream()
                    .filter(r -> r.path.endsWith("GetMyChartLoginToken")).findFirst().get();
            assertTrue(token.body, token.body.contains("<Mode>symptomchecker</Mode>"));
            assertTrue(token.body, token.body.contains("42"));
            assertTrue(token.body, !token.body.contains(">x<"));
        }
    }

    @Test
    public void leavingTheChosenTreeEndsTheSessionOnlyWhenATreeWasChosen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            String page = portal.getUrl() + "mychart/inside.asp?mode=symptomchecker&token=T1";
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                    "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
            Intent withTree = new Intent(RuntimeEnvironment.getApplication(), SymptomCheckerWebViewActivity.class)
                    .putParcelableArrayListExtra("queryparameters", new ArrayList<>(Arrays.asList(new Parameter("treeid", "42"))));
            SymptomCheckerWebViewActivity tree = Robolectric.buildActivity(SymptomCheckerWebViewActivity.class, withTree).setup().get();
            CorePortal.idleUntil(() -> findWebView(tree.getWindow().getDecorView()) != null
                    && shadowOf(findWebView(tree.getWindow().getDecorView())).getLastLoadedUrl() != null);
            String base = "https://portal.example.org/mychart/";
            assertTrue(!tree.openPdfIfPdf(android.net.Uri.parse(base + "inside.asp?mode=symptomcheckerpage")));
            assertTrue(tree.openPdfIfPdf(android.net.Uri.parse(base + "inside.asp")));
            assertTrue(tree.openPdfIfPdf(android.net.Uri.parse(base + "SymptomChecker")));

            SymptomCheckerWebViewActivity plain = Robolectric.buildActivity(SymptomCheckerWebViewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SymptomCheckerWebViewActivity.class)).setup().get();
            CorePortal.idleUntil(() -> findWebView(plain.getWindow().getDecorView()) != null
                    && shadowOf(findWebView(plain.getWindow().getDecorView())).getLastLoadedUrl() != null);
            assertTrue(!plain.openPdfIfPdf(android.net.Uri.parse(base + "inside.asp")));
            assertTrue(!plain.openPdfIfPdf(android.net.Uri.parse(base + "SymptomChecker")));
        }
    }
}
