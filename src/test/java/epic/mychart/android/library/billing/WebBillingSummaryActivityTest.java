/*
 * Checks how the web billing page hands certain links to native screens. handleOutsideWebView
 * returns true and starts an activity for a statement link that carries both id and context, and
 * for the paperless link; it returns false for a statement-detail link without context. Started
 * intents are read through nextStarted, which skips any others in the queue.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebBillingSummaryActivityTest {

    @Test
    public void statementAndPaperlessLinksOfTheWebBillingPageOpenTheAppsOwnScreens() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY");
            Intent intent = WebBillingSummaryActivity.createIntent(RuntimeEnvironment.getApplication(), 0);
            assertNotNull(intent);
            WebBillingSummaryActivity web = Robolectric.buildActivity(WebBillingSummaryActivity.class, intent).setup().get();
            CorePortal.idle(20);

            // The link's id becomes AccountID, its context becomes AccountIdType, and the
            // statements screen is told to load from the web.
            assertTrue(web.handleOutsideWebView(Uri.parse(portal.getUrl() + "inside.asp?mode=HBStatementImage&id=ACC9&context=CTX1")));
            Intent statements = nextStarted(web, RecentStatementActivity.class);
            assertNotNull(statements);
            assertTrue(statements.getBooleanExtra("ShouldLoadStatementsFromWeb", false));
            assertEquals("ACC9", statements.getStringExtra("AccountID"));
            assertEquals("CTX1", statements.getStringExtra("AccountIdType"));

            // Without the account's context the link can't be opened here.
            assertFalse(web.handleOutsideWebView(Uri.parse(portal.getUrl() + "inside.asp?mode=sbostatementdetail&id=ACC9")));

            // The paperless link opens its screen with no id or context at all.
            assertTrue(web.handleOutsideWebView(Uri.parse(portal.getUrl() + "inside.asp?mode=paperless")));
            assertNotNull(nextStarted(web, PaperlessSignupActivity.class));
        }
    }

    /** The next screen of the given class that the activity started (a failed web sign-in may start others). */
    private static Intent nextStarted(android.app.Activity activity, Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so skipped intents are gone and a
        // later call starts after the match; null means the queue ran out without one.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }
}
