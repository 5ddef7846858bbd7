/*
 * Runs the app's sign-in calls against a local PortalServer and checks which callback fires and
 * which paths the server was asked for. Each test points the service URL at the server, publishes
 * canned authenticate answers built by answer, and calls login, which wraps a ServiceTask around a
 * callback and waits for its result. MyChartManager keeps the server and redirect URLs between
 * calls, and the tests set the redirect home URL to null before each later sign-in.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.prelogin.AuthenticationService;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientLoginTest {

    /**
     * Builds an authenticate answer in which only Status and HomeURL vary; the Name, Pat Doe, is
     * what the first test later reads back from the session user.
     */
    private static String answer(String status, String homeUrl) {
        return "<AuthenticateResponse><Status>" + status + "</Status><Ticket>TICKET1</Ticket><AccountID>WPR1</AccountID>"
                + "<Name>Pat Doe</Name><IsPatient>true</IsPatient><ShowTerms>DONOTSHOW</ShowTerms><HomeURL>" + homeUrl + "</HomeURL>"
                + "<EnabledFeatures></EnabledFeatures></AuthenticateResponse>";
    }

    /** Runs a library sign-in and returns what reached the callback: a LoginResult or a failed ServiceResult. */
    private static Object login() throws Exception {
        return login(task -> task.libraryLogin("pat", "secret", true, "ORG1", "north"));
    }

    private static Object login(Consumer<ServiceTask<AuthenticationService.LoginResult>> request) throws Exception {
        // A one-element array lets the anonymous callback hand its result back, since a lambda or
        // inner class can only capture effectively final locals; both callbacks write the same
        // slot.
        final Object[] out = new Object[1];
        ServiceTask<AuthenticationService.LoginResult> task = new ServiceTask<>(new ServiceCallback<AuthenticationService.LoginResult>() {
            @Override
            public void onSuccess(AuthenticationService.LoginResult result) {
                out[0] = result;
            }

            @Override
            public void onFailure(ServiceResult result) {
                out[0] = result;
            }
        });
        request.accept(task);
        // The condition holds once either callback has stored its result, so the return below sees
        // the outcome of the request.
        CorePortal.idleUntil(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void aSignInIsFollowedOnceToThePatientsHomeOrganizationAndServerErrorsFailIt() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            MyChartManager.setServerUrl(portal.getUrl() + "rest");
            portal.publish("rest/authenticate", "text/xml", answer("RedirectToHome", portal.getUrl() + "home"));
            portal.publish("home/authenticate", "text/xml", answer("Success", portal.getUrl() + "home"));

            assertEquals(AuthenticationService.LoginResult.Success, login());
            // The server URL is portal.getUrl() plus rest, so the first request is
            // /rest/authenticate; the RedirectToHome answer names the home URL, and the second
            // request is /home/authenticate.
            assertEquals("/rest/authenticate /home/authenticate", portal.getRequests().get(0).path + " " + portal.getRequests().get(1).path);
            assertEquals("Pat Doe", Session.getUser().getName());
            assertEquals(portal.getUrl() + "home", MyChartManager.getUrlForWebServices());

            // A home organization that redirects again is not followed a second time.
            MyChartManager.setRedirectToHomeUrl(null);
            portal.publish("home/authenticate", "text/xml", answer("RedirectToHome", portal.getUrl() + "other"));
            int before = portal.getRequests().size();
            assertEquals(AuthenticationService.LoginResult.RedirectToHome, login());
            // Exactly two new requests, rest then home: the second RedirectToHome, which points at
            // other, comes back to the caller as the result and is not requested.
            assertEquals(before + 2, portal.getRequests().size());
            assertEquals("/home/authenticate", portal.getRequests().get(before + 1).path);

            // A server error is a failed request that tells the sign-in screen LoginServerError.
            MyChartManager.setRedirectToHomeUrl(null);
            // Publishing again replaces the document at that path, so rest/authenticate now
            // answers 500 with plain text.
            portal.publish("rest/authenticate", 500, "text/plain", "down");
            Object failed = login();
            assertEquals(500, ((ServiceResult) failed).getStatusCode());
            assertEquals(AuthenticationService.LoginResult.LoginServerError, ((ServiceResult) failed).getResponseObject());
        }
    }

    @Test
    public void aPasscodeSignInRedirectedHomeStaysADeviceSignIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            MyChartManager.setServerUrl(portal.getUrl() + "rest");
            MyChartManager.setRedirectToHomeUrl(null);
            portal.publish("rest_2015/auth/device/authenticate", "text/xml", answer("RedirectToHome", portal.getUrl() + "home"));
            portal.publish("home_2015/auth/device/authenticate", "text/xml", answer("Success", portal.getUrl() + "home"));

            assertEquals(AuthenticationService.LoginResult.Success,
                    login(task -> task.secondaryTokenLogin("DEVICETOKEN", "TICKET0", "ORG1", "north")));
            // The redirected request keeps the device suffix, _2015/auth/device/authenticate, on
            // the home URL instead of using the plain authenticate path.
            assertEquals("/home_2015/auth/device/authenticate", portal.getRequests().get(1).path);
        }
    }
}
