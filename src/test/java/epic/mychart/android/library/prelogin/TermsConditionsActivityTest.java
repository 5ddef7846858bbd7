/*
 * Signs in against a local portal whose sign-in reply asks for new terms, and checks that sign-in
 * opens the terms screen. It then checks that the terms text fetched from the portal is loaded
 * into the screen's web view. Finally it checks that accepting calls the accept endpoint, finishes
 * the screen with RESULT_OK and leaves the user logged in. Sign-in and waiting come from helpers
 * in LoginActivityTest and CorePortal.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TermsConditionsActivityTest {

    @Test
    public void acceptingTheNewTermsFinishesTheSignIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.publishSignIn(portal, "Success", "<ShowTerms>NEWTERMS</ShowTerms>");
            portal.publish("rest/termsConditions", "text/xml", "<string>Use of this portal is subject to these terms.</string>");
            portal.publish("rest/acceptTermsConditions", "text/xml", "<boolean>true</boolean>");
            // A one-slot array lets signIn hand back the intent it opened; slot 0 is read on the
            // next line.
            Intent[] opened = new Intent[1];
            LoginActivityTest.signIn(portal, "pat", "secret", opened);
            assertEquals(TermsConditionsActivity.class.getName(), opened[0].getComponent().getClassName());

            ActivityController<TermsConditionsActivity> terms = Robolectric.buildActivity(TermsConditionsActivity.class, opened[0]).setup();
            WebView text = terms.get().findViewById(R.id.TermsConditions_Text);
            // The terms arrive asynchronously, so the test waits until the web view has been given
            // data before reading it.
            CorePortal.idleUntil(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf(text).getLastLoadDataWithBaseURL();
            // The message shows what was actually loaded, or null, when the check fails.
            assertTrue(String.valueOf(shown == null ? null : shown.data), shown != null && shown.data.contains("Use of this portal is subject to these terms."));

            terms.get().findViewById(R.id.TermsConditions_Accept).performClick();
            CorePortal.idleUntil(() -> terms.get().isFinishing());
            assertTrue(terms.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(terms.get()).getResultCode());
            assertTrue(Session.getUser().isLoggedIn());
            // Every recorded request is searched rather than a fixed position, so other calls made
            // around acceptance don't affect the check.
            assertTrue(portal.getRequests().stream().anyMatch(r -> r.path.equals("/rest/acceptTermsConditions")));
        }
    }
}
