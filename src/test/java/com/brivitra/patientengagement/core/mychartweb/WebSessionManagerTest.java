/*
 * Drives WebSessionManager's static API against a local portal server through listeners given to
 * whenReady. The cases are: a failed keep-alive, a sign-in for an unknown patient, a 404 sign-in
 * page, a late sign-in token, and a suspended-then-resumed session. The manager's private
 * singleton and its background web view are read by reflection, so the client of that web view can
 * be fed page events by hand. The main looper and a paused AsyncTask executor are idled or
 * advanced explicitly to control when queued work runs.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebSessionManagerTest {

    /** The portal gives no keep-alive page: the session's later callers are still answered. */
    @Test
    public void aFailedKeepAliveLetsLaterCallersGoOn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // 0x1000000: the organization keeps web sessions alive through direct urls
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            // Each answer to a whenReady listener adds one here; the test waits for the count to
            // reach 1 and then 2.
            final int[] answers = {0};
            WebSessionManager.IWebSessionEventListener listener = success -> answers[0]++;
            // the web session that the sign-in starts ends first: the portal has no page for it
            WebSessionManager.whenReady(listener);
            CorePortal.idleUntil(() -> answers[0] == 1);

            // Activates the session for the patient after the first session has ended.
            WebSessionManager.activateSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), patient);
            // Thirty seconds of main-looper time let any delayed work scheduled by the activation
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            WebSessionManager.whenReady(listener);

            // idleUntil returns whether the condition became true, so a second answer that never
            // comes fails the assertion.
            assertTrue("the caller waits forever behind the failed keep-alive", CorePortal.idleUntil(() -> answers[0] == 2));
        }
    }

    /** The portal answers the session's sign-in page with 404 (and its error page): the web session is not taken as kept. */
    @Test
    public void aSignInPageThatIsNotFoundStartsNoSession() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String page = portal.getUrl() + "north/inside.asp";
            // The login-token call answers with a redirect to this page, so the session's web view
            // is told to load it.
            portal.publish("rest_2018/GetMyChartLoginTokenForNpp", "application/json", "{\"RedirectURL\":\"" + page + "\"}");
            CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            WebView view = sessionWebView();
            // Waits until the session's web view has been asked to load the sign-in page, before
            // its client is fed events.
            CorePortal.idleUntil(() -> page.equals(shadowOf(view).getLastLoadedUrl()));

            WebViewClient client = shadowOf(view).getWebViewClient();
            // The client is driven by hand: the page starts, then fails with a 404, then finishes.
            client.onPageStarted(view, page, null);
            // The proxied request answers getUrl with the sign-in page and null for every other
            // method. The response has status 404, with no headers and no body.
            client.onReceivedHttpError(view, (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(page) : null), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
            client.onPageFinished(view, page);
            CorePortal.idle(5);

            // After a 404 on the sign-in page, the manager must not report an active session.
            assertFalse("a session whose sign-in page was not found was kept", WebSessionManager.isSessionActive());
        }
    }

    /** A web screen gives up waiting for the session's sign-in, whose token comes late: the late token does not crash the app. */
    @Test
    public void aLateSignInTokenAfterTheSessionWasGivenUpDoesNotCrash() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("rest_2018/GetMyChartLoginTokenForNpp", "application/json", "{\"RedirectURL\":\"" + portal.getUrl() + "north/inside.asp\"}");
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            PausedExecutorService network = new PausedExecutorService();
            // From here on, network work queues until runAll, so the token stays unanswered while
            // the caller waits.
            ShadowPausedAsyncTask.overrideExecutor(network);
            WebSessionManager.startSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), patient);
            CorePortal.idle(5);
            // A caller waits for the session with a no-op listener and gives up during the three
            // seconds that follow.
            WebSessionManager.whenReadyDelayed(success -> { });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            // Releases the queued token request only after that caller has gone. The test passes
            // if nothing throws.
            network.runAll();
            CorePortal.idle(10);
        }
    }

    /** The background web view in which the session manager loads its pages. */
    private static WebView sessionWebView() throws Exception {
        // Reads the private static "instance" field and that instance's "webView" field.
        Field instance = WebSessionManager.class.getDeclaredField("instance"), webView = WebSessionManager.class.getDeclaredField("webView");
        instance.setAccessible(true);
        webView.setAccessible(true);
        // Polls until both the manager and its web view exist. The lambda cannot throw a checked
        // exception, so an access failure is rethrown as an AssertionError.
        CorePortal.idleUntil(() -> {
            try {
                return instance.get(null) != null && webView.get(instance.get(null)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (WebView) webView.get(instance.get(null));
    }

    /** A web screen suspends the session's keep-alive while it shows and resumes it when it closes: the keep-alive calls go on. */
    @Test
    public void aResumedSessionIsKeptAliveAgain() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            boolean[] ended = {false};
            WebSessionManager.whenReady(success -> ended[0] = true);
            CorePortal.idleUntil(() -> ended[0]);
            WebSessionManager.activateSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), patient);
            CorePortal.idle(20);

            // Suspends and then resumes the session, as a web screen does when it shows and then
            // closes.
            WebSessionManager.suspendSession();
            WebSessionManager.resumeSession();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

            // Looks for a request to a path ending in /GetMyChartUrl whose body asks for the
            // keepalive mode.
            assertTrue("no keep-alive call after the session resumed", CorePortal.idleUntil(() -> portal.getRequests().stream()
                    .anyMatch(r -> r.path.endsWith("/GetMyChartUrl") && r.body.contains("\"Mode\":\"keepalive\""))));
        }
    }

    /** A web session is started for a patient of a user who is not signed in here: the session's later callers are still answered. */
    @Test
    public void aSessionForAPatientWithNoUserLetsLaterCallersGoOn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            final int[] answers = {0};
            WebSessionManager.IWebSessionEventListener listener = success -> answers[0]++;
            WebSessionManager.whenReady(listener);
            CorePortal.idleUntil(() -> answers[0] == 1);
            // Builds a patient by hand from three parceled strings: the signed-in patient's
            // organization id, then "WPR2" twice. This gives a patient of a user who is not signed
            // in here.
            Parcel parcel = Parcel.obtain();
            parcel.writeString(patient.getOrganization().getOrganizationId());
            parcel.writeString("WPR2");
            parcel.writeString("WPR2");
            // Rewinds the parcel so that CREATOR reads it from the first string.
            parcel.setDataPosition(0);

            WebSessionManager.startSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), PatientContext.CREATOR.createFromParcel(parcel));
            CorePortal.idle(5);
            // This caller must still be answered after the session that could not sign in.
            WebSessionManager.whenReady(listener);

            assertTrue("the caller waits forever behind the session that could not sign in", CorePortal.idleUntil(() -> answers[0] == 2));
        }
    }
}
