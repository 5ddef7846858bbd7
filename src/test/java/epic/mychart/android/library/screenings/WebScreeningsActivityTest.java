package epic.mychart.android.library.screenings;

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
public class WebScreeningsActivityTest {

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
    public void screeningDetailsOpenSignedIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            String page = portal.getUrl() + "mychart/inside.asp?mode=screeningdetails&token=T1";
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml",
                    "<GetMyChartLoginTokenResponse><RedirectUrl>" + page.replace("&", "&amp;") + "</RedirectUrl></GetMyChartLoginTokenResponse>");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebScreeningsActivity.class)
                    .putParcelableArrayListExtra("ExtraParameters", new ArrayList<>(Arrays.asList(new Parameter("type", "1"))));
            WebScreeningsActivity activity = Robolectric.buildActivity(WebScreeningsActivity.class, intent).setup().get();
            WebView[] web = new WebView[1];
            CorePortal.idleUntil(() -> (web[0] = findWebView(activity.getWindow().getDecorView())) != null
                    && shadowOf(web[0]).getLastLoadedUrl() != null);
            assertNotNull("no page loaded; requests: " + portal.getRequests(), web[0]);
            assertEquals(page, shadowOf(web[0]).getLastLoadedUrl());
            PortalServer.Request token = portal.getRequests().stream()
                    .filter(r -> r.path.endsWith("GetMyChartLoginToken")).findFirst().get();
            assertTrue(token.body, token.body.contains("<Mode>screeningdetails</Mode>"));
            assertEquals(activity.getString(epic.mychart.android.library.R.string.wp_screening_title_tb), activity.getTitle().toString());

        }
    }
}
