/*
 * Checks the questionnaires fragment in two cases. Both tests publish a login token response, sign
 * in, give the network internet access and host the fragment in an activity. When the response
 * asks to open outside the app, the fragment makes a second token request with a different access
 * value and loads nothing in its web view. Instead it shows a dialog whose confirm button starts a
 * browser view intent for the redirect page. Otherwise the fragment loads the redirect page in its
 * web view, and its request carries the questionnaires mode.
 */
package com.brivitra.patientengagement.questionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionnairesComponentAPITest {

    /**
     * Both tests call this before the fragment is built, so any check of the active network sees
     * an internet capability.
     */
    private static void goOnline(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    @Test
    public void aPageThatMustOpenOutsideTheAppIsOfferedInTheBrowser() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String page = portal.getUrl() + "north/inside.asp?mode=questionnaires&token=T2";
            portal.publish("rest_2018/GetMyChartLoginTokenForNpp", "application/json",
                    "{\"RedirectURL\":\"" + page + "\",\"LaunchOutsideApp\":true}");
            PatientContext patient = CorePortal.signIn(portal, null);
            Context context = RuntimeEnvironment.getApplication();
            goOnline(context);
            AppCompatActivity activity = Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(context,
                    new QuestionnairesComponentAPI().getQuestionnairesFragment(patient, context))).setup().get();

            AlertDialog offer = null;
            // The same polling pattern as for the web view: 20 ms of real sleep, then 100 ms of
            // looper time, for up to 100 rounds, stopping once a dialog exists.
            for (int i = 0; i < 100 && offer == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                offer = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertNotNull("the browser was not offered", offer);
            // Filters the request log down to token requests, so other sign-in traffic does not
            // affect the count.
            List<PortalServer.Request> tries = portal.getRequests().stream().filter(r -> r.path.endsWith("/GetMyChartLoginTokenForNpp")).collect(Collectors.toList());
            // Exactly two token requests: the first with access 2, the second with a different
            // access value.
            assertEquals(2, tries.size());
            assertTrue(tries.get(0).body.contains("\"Access\":\"2\""));
            assertTrue("the second try asks for the page the app can show", tries.get(1).body.contains("\"Access\":\"7\""));
            WebView webView = activity.findViewById(com.brivitra.patientengagement.core.R.id.wp_mychart_webview);
            // A null last URL shows the web view loaded nothing while the dialog was on offer.
            assertNull(shadowOf(webView).getLastLoadedUrl());

            // Clicking the positive button and then idling the main looper lets the click handler
            // start the browser activity.
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertNotNull(browser);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The browser receives the redirect URL from the token response unchanged.
            assertEquals(page, browser.getDataString());
        }
    }

    @Test
    public void questionnairesOpenTheSignedInPortalPage() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            String page = portal.getUrl() + "north/inside.asp?mode=questionnaires&token=T1";
            portal.publish("rest_2018/GetMyChartLoginTokenForNpp", "application/json",
                    "{\"RedirectURL\":\"" + page + "\",\"AllowedHosts\":[],\"LaunchOutsideApp\":false}");
            PatientContext patient = CorePortal.signIn(portal, null);
            Context context = RuntimeEnvironment.getApplication();
            goOnline(context);
            Fragment questionnaires = new QuestionnairesComponentAPI().getQuestionnairesFragment(patient, context);
            AppCompatActivity activity = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(context, questionnaires)).setup().get();

            WebView webView = activity.findViewById(com.brivitra.patientengagement.core.R.id.wp_mychart_webview);
            // A non-null result confirms the hosted layout contains the web view id defined in the
            // core module.
            assertNotNull(webView);
            String loaded = null;
            for (int i = 0; i < 100 && loaded == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                loaded = shadowOf(webView).getLastLoadedUrl();
            }
            assertEquals(page, loaded);

            PortalServer.Request request = CorePortal.request(portal, "/rest_2018/GetMyChartLoginTokenForNpp");
            // contains is case-sensitive, so the body must carry the mode exactly as written here.
            assertTrue(request.body, request.body.contains("\"Mode\":\"Questionnaires\""));
            // Only the first access value is expected when the page may open inside the app.
            assertTrue(request.body, request.body.contains("\"Access\":\"2\""));
        }
    }
}
