package epic.mychart.android.library.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

/**
 * Signs a patient in through the app's own sign-in flow (AuthenticationService.libraryLogin) against the
 * portal stand-in, so that screens needing a signed-in user can be started.
 */
public final class PortalSignIn {

    private PortalSignIn() {
    }

    /** The web-service base the signed-in session talks to: {@code <portal>rest}. */
    public static String base(PortalServer portal) {
        return portal.getUrl() + "rest";
    }

    /**
     * Signs in a patient whose account has the given enabled features and 2017/2018 feature bits.
     */
    public static void signIn(PortalServer portal, long features2017, long features2018, String... enabledFeatures) throws Exception {
        StringBuilder features = new StringBuilder();
        for (String feature : enabledFeatures) {
            features.append("<string>").append(feature).append("</string>");
        }
        portal.publish("rest/authenticate", "text/xml", "<AuthenticateResponse>"
                + "<Status>Success</Status><Ticket>TICKET1</Ticket><AccountID>WPR1</AccountID><Name>Pat Doe</Name>"
                + "<IsPatient>true</IsPatient><ShowTerms>DONOTSHOW</ShowTerms>"
                + "<Available2017Features>" + features2017 + "</Available2017Features>"
                + "<Available2018Features>" + features2018 + "</Available2018Features>"
                + "<EnabledFeatures>" + features + "</EnabledFeatures>"
                + "</AuthenticateResponse>");
        WebServer server = XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>"
                + base(portal) + "</url></WebServer></ArrayOfWebServer>", "WebServer", WebServer.class).getObjects().get(0);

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
        for (int i = 0; i < 200 && result[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (result[0] != Activity.RESULT_OK) {
            throw new AssertionError("sign-in failed: " + result[0] + " " + AuthenticationService.parseLoginResult(data[0])
                    + "\n" + requests(portal));
        }
    }

    /** Every text shown under the view, in layout order, joined by " | ". */
    public static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(android.view.View view, StringBuilder out) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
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

    /** Lets the app's background requests finish and their results reach the main thread. */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
