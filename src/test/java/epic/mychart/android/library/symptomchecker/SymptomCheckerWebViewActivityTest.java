/*
 * Checks which links the symptom checker activity takes over from its web view. A fake portal is
 * started and signed into, and its login-token endpoint is published to redirect to a symptom
 * checker page, so that each activity has a page to load. An activity started with a "treeid"
 * query parameter handles links to inside.asp without the page mode and to SymptomChecker. An
 * activity started with no parameters lets the same links through.
 */
package epic.mychart.android.library.symptomchecker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import epic.mychart.android.library.R;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerWebViewActivityTest {

    @Test
    public void leavingTheChosenTreeEndsTheSessionOnlyWhenATreeWasChosen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            String page = portal.getUrl() + "mychart/inside.asp?mode=symptomchecker&token=T1";
            // The redirect URL is placed inside XML, so each "&" is escaped as "&amp;"; a bare "&"
            // would make the response badly formed.
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                    "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
            Intent withTree = new Intent(RuntimeEnvironment.getApplication(), SymptomCheckerWebViewActivity.class)
                    .putParcelableArrayListExtra("queryparameters", new ArrayList<>(Arrays.asList(new Parameter("treeid", "42"))));
            SymptomCheckerWebViewActivity tree = Robolectric.buildActivity(SymptomCheckerWebViewActivity.class, withTree).setup().get();
            // Waits until the web view exists and has been asked to load a URL, so the link checks
            // below run against a screen that has started loading.
            CorePortal.idleUntil(() -> tree.findViewById(R.id.WebView_WebView) != null
                    && shadowOf((WebView) tree.findViewById(R.id.WebView_WebView)).getLastLoadedUrl() != null);
            // Only the path and query differ between the links checked below.
            String base = "https://portal.example.org/mychart/";
            // The symptomcheckerpage mode stays inside the web view even when a tree was chosen.
            assertTrue(!tree.handleOutsideWebView(android.net.Uri.parse(base + "inside.asp?mode=symptomcheckerpage")));
            assertTrue(tree.handleOutsideWebView(android.net.Uri.parse(base + "inside.asp")));
            assertTrue(tree.handleOutsideWebView(android.net.Uri.parse(base + "SymptomChecker")));

            SymptomCheckerWebViewActivity plain = Robolectric.buildActivity(SymptomCheckerWebViewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SymptomCheckerWebViewActivity.class)).setup().get();
            CorePortal.idleUntil(() -> plain.findViewById(R.id.WebView_WebView) != null
                    && shadowOf((WebView) plain.findViewById(R.id.WebView_WebView)).getLastLoadedUrl() != null);
            // Without a treeid, the two links that the tree screen handled are returned as not
            // handled.
            assertTrue(!plain.handleOutsideWebView(android.net.Uri.parse(base + "inside.asp")));
            assertTrue(!plain.handleOutsideWebView(android.net.Uri.parse(base + "SymptomChecker")));
        }
    }
}
