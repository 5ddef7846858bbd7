/*
 * Robolectric tests of LoginActivity for two ways of signing in: the native username and password
 * form, and an organization's own web sign-in page. The public static signIn helpers drive the
 * form the way a user does. They poll the main looper until the activity starts another screen or
 * its login task ends, and hand the opened intent back through a one-element array. The form tests
 * publish a sign-in answer with CorePortal.publishSignIn, then check the next screen, the Session
 * user, the alert or the remembered username. The web-page tests call the WebView's client
 * directly with fake requests, errors and links.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Signs in the way a user does: opens the sign-in screen on the organization, types the username and
     * password into the fields labelled with the organization's labels, taps "Log In" and lets the app talk
     * to the portal until the screen opens another one (the home screen on success) or gives up.
     *
     * @return the sign-in screen's controller; {@code opened[0]} is the intent of the screen it opened, or null
     */
    public static ActivityController<LoginActivity> signIn(PortalServer portal, String username, String password, Intent[] opened) throws Exception {
        return signIn(portal, username, password, false, opened);
    }

    /** As above; with {@code rememberMe} the user also ticks "Remember me" before tapping "Log In". */
    public static ActivityController<LoginActivity> signIn(PortalServer portal, String username, String password, boolean rememberMe,
                                                           Intent[] opened) throws Exception {
        // The sign-in screen gets a server list that holds only the organization
        // CorePortal.organization builds for this portal.
        ArrayList<WebServer> servers = new ArrayList<>();
        servers.add(CorePortal.organization(portal));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(RuntimeEnvironment.getApplication(), 0, servers)).setup();
        LoginActivity activity = login.get();
        // Both fields are found by their visible label text inside the login root, so the labels
        // come from the app's string resources rather than from view ids.
        View page = activity.findViewById(R.id.wp_LoginItem_Root);
        ((TextView) CorePortal.find(page, activity.getString(R.string.wp_login_username))).setText(username);
        ((TextView) CorePortal.find(page, activity.getString(R.string.wp_login_password))).setText(password);
        // The box is ticked before "Log In" is tapped, so its state is already set when the
        // sign-in starts.
        if (rememberMe) {
            CorePortal.find(page, "Remember me").performClick();
        }
        CorePortal.find(page, "Log In").performClick();
        // Polls for at most 200 rounds. Each round sleeps 10 ms of real time and moves the paused
        // main looper on by 50 ms, which caps the wait at 2 s of sleep and 10 s of looper time.
        // The loop stops early once a started activity is seen or getLoginTask returns null.
        for (int i = 0; i < 200 && opened[0] == null && activity.getLoginTask() != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            opened[0] = shadowOf(activity).getNextStartedActivity();
        }
        // A final idle runs whatever the last round posted, such as the alert that the
        // refused-sign-in test reads. The started activity is then read once more, in case it was
        // started after the loop ended.
        shadowOf(Looper.getMainLooper()).idle();
        if (opened[0] == null) {
            opened[0] = shadowOf(activity).getNextStartedActivity();
        }
        return login;
    }

    // ---- Tests ----

    @Test
    public void signInWithPasswordOpensTheHomeScreenForThePatient() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Publishes a "Success" sign-in answer with no extra XML for this portal.
            CorePortal.publishSignIn(portal, "Success", "");
            Intent[] opened = new Intent[1];
            ActivityController<LoginActivity> login = signIn(portal, "pat", "secret", opened);

            assertNotNull("the home screen was not opened", opened[0]);
            assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
            assertTrue(login.get().isFinishing());
            // The expected name does not come from the typed input, so it is taken from the
            // sign-in answer and stored in Session's static user.
            assertEquals("Pat Doe", Session.getUser().getName());
            assertTrue(Session.getUser().isLoggedIn());
            // Index 0 assumes that the authenticate call is the first request this portal received
            // in the test.
            PortalServer.Request request = portal.getRequests().get(0);
            assertEquals("POST /rest/authenticate", request.method + " " + request.path);
            // Both the typed username and the password must appear in the POST body.
            assertTrue(request.body, request.body.contains("pat") && request.body.contains("secret"));
        }
    }

    @Test
    public void aRefusedSignInStaysOnTheScreenAndSaysWhy() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.publishSignIn(portal, "Failed", "");
            Intent[] opened = new Intent[1];
            ActivityController<LoginActivity> login = signIn(portal, "pat", "wrong", opened);

            // After a "Failed" answer no screen is opened and the activity is not finishing.
            assertNull(opened[0]);
            assertTrue(!login.get().isFinishing());
            // getLatestDialog returns the most recent dialog. The cast expects an AppCompat
            // AlertDialog, whose message text sits in android.R.id.message.
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no alert was shown", alert);
            TextView message = alert.findViewById(android.R.id.message);
            assertEquals(login.get().getString(R.string.wp_login_alertloginfailed), message.getText().toString());
            // The password is cleared for another try.
            View page = login.get().findViewById(R.id.wp_LoginItem_Root);
            assertEquals("", ((TextView) CorePortal.find(page, login.get().getString(R.string.wp_login_password))).getText().toString());
        }
    }

    @Test
    public void aSignInThePortalHoldsBackOpensTheStepItAsksForFirst() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // An expired password, where the portal offers password services, goes to the password change.
            CorePortal.publishSignIn(portal, "PasswordExpired", "<Available2017Features>64</Available2017Features>");
            Intent[] opened = new Intent[1];
            // Only the intent matters here, so the returned controller is dropped.
            signIn(portal, "pat", "secret", opened);
            assertNotNull("the password change was not opened", opened[0]);
            assertEquals(PasswordChangeActivity.class.getName(), opened[0].getComponent().getClassName());

            // New terms and conditions have to be accepted before the home screen.
            CorePortal.publishSignIn(portal, "Success", "<ShowTerms>NEWTERMS</ShowTerms>");
            // The array is reset so that the second signIn loop does not stop at once on the first
            // run's intent. The same portal now publishes a different answer.
            opened[0] = null;
            signIn(portal, "pat", "secret", opened);
            assertNotNull("the terms were not opened", opened[0]);
            assertEquals(TermsConditionsActivity.class.getName(), opened[0].getComponent().getClassName());
        }
    }

    @Test
    public void rememberMeFillsInTheUsernameNextTime() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.publishSignIn(portal, "Success", "");
            Intent[] opened = new Intent[1];
            // Signs in with "Remember me" ticked before a fresh sign-in screen is opened for the
            // same organization.
            signIn(portal, "pat", "secret", true, opened);
            assertNotNull(opened[0]);

            ArrayList<WebServer> servers = new ArrayList<>();
            servers.add(CorePortal.organization(portal));
            // This second activity is built the same way as in signIn. Its username field should
            // be pre-filled from the earlier sign-in, while the password stays empty.
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                    LoginActivity.createIntent(RuntimeEnvironment.getApplication(), 0, servers)).setup().get();
            View page = again.findViewById(R.id.wp_LoginItem_Root);
            assertEquals("pat", ((TextView) CorePortal.find(page, again.getString(R.string.wp_login_username))).getText().toString());
            assertEquals("", ((TextView) CorePortal.find(page, again.getString(R.string.wp_login_password))).getText().toString());
        }
    }

    // ---- The organization's own sign-in web page ----

    private static final String LOAD_FAILED_ALERT = "loadFailedErrorAlertFragmentTag";

    /** Opens the sign-in screen of an organization that signs in on its own web page; returns the screen. */
    private static LoginActivity openWebSignIn() {
        // No PortalServer is started here. The WebServer is parsed from inline XML, and its
        // ANDROIDCUSTOMLOGIN option carries the address of the sign-in page.
        ArrayList<WebServer> servers = new ArrayList<>();
        servers.add(XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>WEB1</OrgID><name>North Clinic</name>"
                + "<url>https://north.example/MyChart/</url><ArrayOfOptions><Option><key>ANDROIDCUSTOMLOGIN</key>"
                + "<value>https://north.example/MyChart/Authentication/Login</value></Option></ArrayOfOptions>"
                + "</WebServer></ArrayOfWebServer>", "WebServer", WebServer.class).getObjects().get(0));
        return Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(RuntimeEnvironment.getApplication(), 0, servers)).setup().get();
    }

    /** What the web view reports it asked for: {@code url}, as the page itself or as a part of it (an image). */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and the main-frame flag vary: it is always a
        // GET, with no headers, no redirect and no gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Feeds one load failure to the activity's WebView client and reports whether the load-failed
     * alert fragment now exists. A status of 0 takes the onReceivedError path with a host-lookup
     * error. Any other status goes to onReceivedHttpError with a response of that code.
     */
    private static boolean loadFailedShown(LoginActivity activity, WebView webView, WebResourceRequest request, int httpStatus) {
        if (httpStatus == 0) {
            shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
                public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        } else {
            shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request,
                    new WebResourceResponse("text/html", "utf-8", httpStatus, "Error", Collections.emptyMap(), null));
        }
        // Idling first lets posted work run, including any fragment transaction that adds the
        // alert, before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(LOAD_FAILED_ALERT) != null;
    }

    @Test
    public void anImageThatFailsOnTheSignInPageDoesNotSayThePageFailed() {
        LoginActivity activity = openWebSignIn();
        WebView webView = activity.findViewById(R.id.wp_LoginItem_WebView);
        // The subresource failure is checked first on the shared activity, because once the alert
        // has been added every later lookup would find it.
        assertFalse("one missing image brought up the load-failed alert",
                loadFailedShown(activity, webView, request("https://cdn.north.example/logo.png", false), 0));
        assertTrue(loadFailedShown(activity, webView, request("https://north.example/MyChart/Authentication/Login", true), 0));
    }

    @Test
    public void theSignInPageAnsweringWithAnHttpErrorSaysThePageFailed() {
        LoginActivity activity = openWebSignIn();
        WebView webView = activity.findViewById(R.id.wp_LoginItem_WebView);
        // A 404 on the main frame must bring up the same alert that a network error does.
        assertTrue("a 404 on the sign-in page was not told",
                loadFailedShown(activity, webView, request("https://north.example/MyChart/Authentication/Login", true), 404));
    }

    @Test
    public void aLinkToAnotherSiteOnTheSignInPageAsksToOpenTheBrowserWhileTheSitesOwnPagesStay() {
        LoginActivity activity = openWebSignIn();
        WebView webView = activity.findViewById(R.id.wp_LoginItem_WebView);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Records the sign-in page as visited, so the client has a current page address before any
        // links are checked.
        client.doUpdateVisitedHistory(webView, "https://north.example/MyChart/Authentication/Login", false);

        // Returning false lets the WebView load the page itself. A page on the same site shows no
        // dialog.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://north.example/MyChart/Authentication/Help"));
        assertNull(ShadowDialog.getLatestDialog());
        // A link to another host is overridden (returns true), and a dialog must be showing
        // afterwards.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/today"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
