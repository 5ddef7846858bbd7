/*
 * Opens the MyChart web feature inside ComponentActivity against a local portal server and checks
 * what closing or recreating it does. The three cases are: an offline feature must leave the
 * user's web session alone; a feature closed while its page waits on a session sign-in must not
 * crash; a recreated screen must keep its external organization's banner. Each test signs in
 * through CorePortal first, and the try block stops the server at the end.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MyChartWebViewFragmentTest {

    /** Offline, a web feature starts no web session, so closing it leaves the session in use (the user's alone) as it was. */
    @Test
    public void closingAnOfflineWebFeatureLeavesTheSessionInUseAlone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null);
            // The session is activated with no patient, so the current patient starts out null;
            // the test later checks that it is still null.
            WebSessionManager.activateSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), null);

            // No network capability is given, so the feature opens offline. The screen is set up
            // and destroyed straight away.
            Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(),
                    MyChartWebViewFragment.newInstance(new MyChartWebArgs(Session.getUserContext(), patient, "handleepichttp", null))))
                    .setup().destroy();
            shadowOf(Looper.getMainLooper()).idle();

            // Closing an offline feature must not have switched the session to this feature's
            // patient.
            assertNull("the session was moved to the patient of a feature that never signed in", WebSessionManager.getCurrentPatient());
        }
    }

    /** A web feature is closed while its page waits for the web session, busy signing in again after another feature closed. */
    @Test
    public void closingAWebFeatureWhosePageWaitsForTheSessionDoesNotCrash() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // This uses the same features value that the session-manager tests use for
            // organizations that keep web sessions alive through direct urls.
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            boolean[] ready = {false};
            WebSessionManager.IWebSessionEventListener listener = success -> ready[0] = true;
            WebSessionManager.whenReady(listener);
            // Waits until the web session started by sign-in has answered, so the steps below
            // begin from a settled session.
            CorePortal.idleUntil(() -> ready[0]);
            // The login-token call now answers with a redirect to a sign-in page, which the
            // session loads when it signs in again.
            portal.publish("rest_2018/GetMyChartLoginTokenForNpp", "application/json", "{\"RedirectURL\":\"" + portal.getUrl() + "north/inside.asp\"}");
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            // The active network is given the internet capability so the features opened below see
            // the device as online.
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
            PausedExecutorService network = new PausedExecutorService();
            // AsyncTask work now queues on this paused executor and runs only when runAll is
            // called.
            ShadowPausedAsyncTask.overrideExecutor(network);
            // Two screens open for the same patient, so closing the first leaves the second
            // waiting on the session.
            ActivityController<ComponentActivity> first = open(patient), second = open(patient);
            first.destroy();
            // the user switches to the patient again; the session's sign-in page never finishes here
            WebSessionManager.switchContext(RuntimeEnvironment.getApplication(), Session.getUserContext(), patient);
            // Runs the queued network tasks, so the session gets its token while the sign-in page
            // is still unfinished.
            network.runAll();
            CorePortal.idle(10);

            // Destroys the second screen while its page still waits for the session.
            second.destroy();
            // Three seconds of main-looper time let delayed callbacks run after the close. The
            // test passes if none of them throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    /** A web feature of an external organization keeps that organization's banner after Android recreates its screen. */
    @Test
    public void aRecreatedWebFeatureKeepsItsExternalOrganization() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null);
            // The screen is built with an external organization named "South Clinic", whose name
            // should show in the banner.
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(),
                    MyChartWebViewFragment.newInstance(new MyChartWebArgs(Session.getUserContext(), patient, "questionnaires", null,
                            new PEOrganizationInfo("ORG2", "South Clinic", "", 0, true))))).setup();

            // Recreating the activity destroys it and rebuilds the fragment from its saved state,
            // the way Android does on a configuration change.
            screen.recreate();
            shadowOf(Looper.getMainLooper()).idle();

            // Searches the rebuilt window's view tree for the organization name.
            assertNotNull("the recreated screen lost the external organization", CorePortal.find(screen.get().getWindow().getDecorView(), "South Clinic"));
        }
    }

    /**
     * Opens the questionnaires feature for the patient, with no external organization.
     */
    private static ActivityController<ComponentActivity> open(PatientContext patient) {
        return Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(),
                MyChartWebViewFragment.newInstance(new MyChartWebArgs(Session.getUserContext(), patient, "questionnaires", null)))).setup();
    }
}
