package epic.mychart.android.library.utilities;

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
import portal.PortalServer;

/**
 * Signs a patient in through the app's own sign-in flow (AuthenticationService.libraryLogin) against the
 * portal stand-in, whose web services are under {@code rest/}.
 */
public final class CorePortal {

    private CorePortal() {
    }

    /**
     * Signs in "Pat Doe" (account WPR1, a patient), idle timeout one minute, ticket timeout twenty minutes. {@code patientAccesses} is the portal's list of the
     * accounts the user may also open (PatientAccess elements), or null for none.
     */
    public static void signIn(PortalServer portal, String patientAccesses) throws Exception {
        portal.publish("rest/authenticate", "text/xml", "<AuthenticateResponse>"
                + "<Status>Success</Status><Ticket>TICKET1</Ticket><AccountID>WPR1</AccountID><Name>Pat Doe</Name>"
                + "<IsPatient>true</IsPatient><ShowTerms>DONOTSHOW</ShowTerms>"
                + "<DeviceTimeout>1</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "<EnabledFeatures>" + (patientAccesses == null ? "" : "<string>PROXYACCESS</string>") + "</EnabledFeatures>"
                + "</AuthenticateResponse>");
        if (patientAccesses != null) {
            portal.publish("rest/patientAccesses", "text/xml", "<ArrayOfPatientAccess>" + patientAccesses + "</ArrayOfPatientAccess>");
        }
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
            idle(1);
        }
        if (result[0] != Activity.RESULT_OK) {
            throw new AssertionError("sign-in failed: " + result[0] + " " + AuthenticationService.parseLoginResult(data[0]));
        }
    }

    /** Lets the app's background requests finish and their results reach the main thread. */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Idles until the condition holds, at most a thousand rounds. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
    }
}
