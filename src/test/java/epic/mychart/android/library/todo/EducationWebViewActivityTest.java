/*
 * Tests the education to-do web screen against a signed-in fake portal. The first test drives
 * workflow URLs. A result of "later" leaves the screen open and "understand" finishes it.
 * "questions" starts ComposeActivity with the education title as the subject and then finishes.
 * createIntent returns null for a blank first argument. The second test publishes a login-token
 * response that lists an allowed host. It then checks that a link to that host loads inside the
 * web view and that finishing its page neither shows the generic server error toast nor closes the
 * screen.
 */
package epic.mychart.android.library.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EducationWebViewActivityTest {

    @Test
    public void educationToDoClosesOnUnderstandAndTurnsAQuestionIntoAMessage() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "MEDICALADVICE");
            // The last argument, the title, is what comes back below as the compose subject.
            Intent intent = EducationWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "IED1", "T1", "2026-03-05T10:00:00Z", "Caring for your knee");
            assertNotNull(intent);

            EducationWebViewActivity understood = Robolectric.buildActivity(EducationWebViewActivity.class, intent).setup().get();
            // Lets pending work run for a while before workflow URLs are handed in.
            CorePortal.idle(20);
            // A "later" result leaves the activity running.
            understood.handleWorkflowUrl("epichttp://workflow?result=later");
            assertFalse(understood.isFinishing());
            understood.handleWorkflowUrl("epichttp://workflow?result=understand");
            assertTrue(understood.isFinishing());

            // A second activity is built because the first one is already finishing.
            EducationWebViewActivity question = Robolectric.buildActivity(EducationWebViewActivity.class, intent).setup().get();
            CorePortal.idle(20);
            question.handleWorkflowUrl("epichttp://workflow?result=questions");
            // Returns the intent that the activity started when the questions result was handled.
            Intent compose = shadowOf(question).getNextStartedActivity();
            assertNotNull(compose);
            assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
            assertEquals("Caring for your knee", compose.getStringExtra("extras_subject"));
            assertTrue(question.isFinishing());
        }
        // A blank first argument makes createIntent return null. This check runs after the fake
        // server has been closed.
        assertEquals(null, EducationWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), " ", "T1", "x", "y"));
    }

    @Test
    public void aPageOnAnAllowedHostStaysOpenInTheEducation() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            String page = portal.getUrl() + "mychart/inside.asp?mode=patienteducation&token=T1";
            // The redirect URL is escaped for XML, and AllowedHosts names the one host whose pages
            // should stay inside the screen.
            portal.publish("rest_2015/0/GetMyChartLoginToken", "text/xml", "<GetMyChartLoginTokenResponse><RedirectUrl>"
                    + page.replace("&", "&amp;") + "</RedirectUrl><AllowedHosts><string>education.example.org</string></AllowedHosts></GetMyChartLoginTokenResponse>");
            EducationWebViewActivity screen = Robolectric.buildActivity(EducationWebViewActivity.class,
                    EducationWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "IED1", "T1", "2026-03-05T10:00:00Z", "Knee")).setup().get();
            // Waits until the web view has loaded exactly the redirect page, not just any URL.
            CorePortal.idleUntil(() -> screen.findViewById(R.id.WebView_WebView) != null
                    && page.equals(shadowOf((WebView) screen.findViewById(R.id.WebView_WebView)).getLastLoadedUrl()));

            // the patient follows a link in the education to the allowed host's page
            WebView webView = screen.findViewById(R.id.WebView_WebView);
            // The screen's WebViewClient is called directly, as the web view would call it when a
            // link is followed.
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String link = "https://education.example.org/knee.html";
            // False means the web view loads the link itself rather than the screen taking it
            // over.
            assertFalse(client.shouldOverrideUrlLoading(webView, link));
            // Finishing a page on the allowed host must not be treated as a server error or end
            // the education.
            client.onPageFinished(webView, link);
            assertFalse(ShadowToast.showedToast(screen.getString(R.string.wp_generic_servererror)));
            assertFalse(screen.isFinishing());
        }
    }
}
