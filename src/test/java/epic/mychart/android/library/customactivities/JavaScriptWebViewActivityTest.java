/*
 * Opens each signed-in web feature in turn against one local portal and checks that it requests a
 * sign-in token for its mode and then loads the URL named in the token response. For every feature
 * the test republishes the token response with a page for that mode, builds the screen from its
 * intent, and waits until its WebView shows that page. It then examines the newest token request's
 * body; the screenings row also checks the screen title.
 */
package epic.mychart.android.library.customactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import epic.mychart.android.library.documentcenter.WebDocumentCenterActivity;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.screenings.WebScreeningsActivity;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.webapp.Parameter;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptWebViewActivityTest {

    /**
     * Each signed-in web feature (letters, e-visit, document center, screening details, symptom checker) asks the
     * portal for a sign-in token for its mode, with the parameters it passes on, and loads the page the portal names.
     */
    @Test
    public void theSignedInWebFeaturesOpenThePortalsPageForTheirMode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty string in the third column makes that check pass for any body, and null in the
        // fourth or fifth skips its check; the symptom checker passes TreeID 42 on, while the
        // other parameter's value x must not appear.
        Object[][] features = {
                // screen, mode, what the token request also carries, what it leaves out, the screen's title
                {new Intent(app, WebLettersActivity.class), "Letters", "", null, null},
                {new Intent(app, EVisitWebViewActivity.class), "evisit", "", null, null},
                {new Intent(app, WebDocumentCenterActivity.class), "documentcenter", "", null, null},
                {new Intent(app, WebScreeningsActivity.class).putParcelableArrayListExtra("ExtraParameters",
                        new ArrayList<>(Arrays.asList(new Parameter("type", "1")))), "screeningdetails", "", null, R.string.wp_screening_title_tb},
                {new Intent(app, SymptomCheckerWebViewActivity.class).putParcelableArrayListExtra("queryparameters",
                        new ArrayList<>(Arrays.asList(new Parameter("TreeID", "42"), new Parameter("other", "x")))), "symptomchecker", "42", ">x<", null},
        };
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            for (Object[] feature : features) {
                String page = portal.getUrl() + "mychart/inside.asp?mode=" + feature[1] + "&token=T1";
                // Ampersands are escaped because the URL sits inside XML; republishing on each
                // pass replaces the previous feature's response.
                portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                        "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
                Intent intent = (Intent) feature[0];
                @SuppressWarnings("unchecked")
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
                // The WebView may not exist right after setup, so the wait checks for it before
                // reading its last loaded URL.
                CorePortal.idleUntil(() -> screen.findViewById(R.id.WebView_WebView) != null
                        && page.equals(shadowOf((WebView) screen.findViewById(R.id.WebView_WebView)).getLastLoadedUrl()));
                assertEquals(CorePortal.requests(portal), page, shadowOf((WebView) screen.findViewById(R.id.WebView_WebView)).getLastLoadedUrl());
                // Earlier features also requested tokens, so reduce keeps the last matching
                // request, the one this screen sent.
                PortalServer.Request token = portal.getRequests().stream()
                        .filter(r -> r.path.equals("/rest_2015/0/GetMyChartLoginToken")).reduce((first, last) -> last).get();
                assertTrue(token.body, token.body.contains("<Mode>" + feature[1] + "</Mode>") && token.body.contains((String) feature[2]));
                // The check passes when column 3 is null; otherwise the body must not contain it.
                assertFalse(token.body, feature[3] != null && token.body.contains((String) feature[3]));
                if (feature[4] != null) {
                    assertEquals(screen.getString((Integer) feature[4]), screen.getTitle().toString());
                }
            }
        }
    }
}
