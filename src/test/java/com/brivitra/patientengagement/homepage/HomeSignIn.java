package com.brivitra.patientengagement.homepage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

/**
 * Test support for the home part: signs a patient in through the app's own sign-in flow
 * (AuthenticationService.libraryLogin) against the portal stand-in, whose organization sits under "rest".
 */
public final class HomeSignIn {

    private HomeSignIn() {
    }

    /** Signs in a patient whose account has the given 2016/2017/2018/2019 feature bits and enabled features. */
    public static void signIn(PortalServer portal, long features2016, long features2017, long features2018, long features2019, String... enabledFeatures) throws Exception {
        signInWith(portal, "", features2016, features2017, features2018, features2019, enabledFeatures);
    }

    /** Signs in as {@link #signIn} does, with more elements in the server's authenticate answer. */
    public static void signInWith(PortalServer portal, String extraAnswer, long features2016, long features2017, long features2018, long features2019, String... enabledFeatures) throws Exception {
        StringBuilder features = new StringBuilder();
        for (String feature : enabledFeatures) {
            features.append("<string>").append(feature).append("</string>");
        }
        portal.publish("rest/authenticate", "text/xml", "<AuthenticateResponse>"
                + "<Status>Success</Status><Ticket>TICKET1</Ticket><AccountID>WPR1</AccountID><Name>Pat Doe</Name>"
                + "<IsPatient>true</IsPatient><ShowTerms>DONOTSHOW</ShowTerms>"
                + "<Available2016Features>" + features2016 + "</Available2016Features>"
                + "<Available2017Features>" + features2017 + "</Available2017Features>"
                + "<Available2018Features>" + features2018 + "</Available2018Features>"
                + "<Available2019Features>" + features2019 + "</Available2019Features>"
                + "<EnabledFeatures>" + features + "</EnabledFeatures>" + extraAnswer
                + "</AuthenticateResponse>");
        portal.publish("rest/customStrings", "text/xml", "<dict></dict>");
        WebServer server = XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>"
                + portal.getUrl() + "rest</url></WebServer></ArrayOfWebServer>", "WebServer", WebServer.class).getObjects().get(0);

        final int[] result = {Integer.MIN_VALUE};
        final Intent[] data = new Intent[1];
        AuthenticationService.LoginActivityHost host = new AuthenticationService.LoginActivityHost() {
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                throw new AssertionError("sign-in asked for another screen: " + intent);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                result[0] = resultCode;
                data[0] = intent;
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return null;
            }
        };
        AuthenticationService.libraryLogin(host, "pat", "secret", server, 7);
        for (int i = 0; i < 1000 && result[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (result[0] != Activity.RESULT_OK) {
            throw new AssertionError("sign-in failed: " + result[0] + " " + AuthenticationService.parseLoginResult(data[0])
                    + "\n" + requests(portal));
        }
    }

    /**
     * Loads the signed-in patient's current (bedside) encounter "CSN7" through the now component, as the
     * patient screen does, with the given activities, and returns its context.
     */
    public static EncounterContext nowEncounter(PortalServer portal, String... activities) throws InterruptedException {
        StringBuilder features = new StringBuilder();
        for (String activity : activities) {
            features.append(features.length() == 0 ? "" : ",").append("{\"Name\":\"").append(activity).append("\",\"Activity\":\"").append(activity).append("\"}");
        }
        portal.publish("rest_2018/0/Now/GetCurrentContext", "application/json", "{\"Encounter\":{"
                + "\"NowContextID\":\"1\",\"ContactSerialNumber\":\"CSN7\",\"UniqueContactIdentifier\":\"UCI7\","
                + "\"Features\":[" + features + "]}}");
        final PatientContext patient = Session.getPatientContext();
        final boolean[] loaded = {false};
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class)
                .loadActivities(patient, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
                    @Override
                    public void myChartNowActivitiesLoaded(List<String> loadedActivities) {
                        loaded[0] = true;
                    }

                    @Override
                    public void myChartNowActivitiesError(int errorCode) {
                        throw new AssertionError("the current encounter did not load: " + requests(portal));
                    }
                });
        idleUntil(() -> loaded[0]);
        return ContextProvider.getInstance().getBedsideContext(patient.getOrganization(), patient.getUser(), patient.getPatient(), "CSN7");
    }

    /** Every visible text under the view, in layout order, joined by " | ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The requests the portal received, one "METHOD path?query" a line. */
    public static String requests(PortalServer portal) {
        StringBuilder out = new StringBuilder();
        for (PortalServer.Request request : portal.getRequests()) {
            out.append(request.method).append(' ').append(request.path).append(request.query == null ? "" : "?" + request.query).append('\n');
        }
        return out.toString();
    }

    /** Lets the app's background requests finish and their results reach the main thread, until the check holds. */
    public static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }
}
