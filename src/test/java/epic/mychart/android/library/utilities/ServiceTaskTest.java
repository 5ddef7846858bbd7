package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTaskTest {

    /** Records what a ServiceTask hands back: the object on success or the result on failure. */
    private static final class Outcome<T> implements ServiceCallback<T> {
        final List<T> successes = new ArrayList<>();
        final List<ServiceResult> failures = new ArrayList<>();
        /**
         * When set, onSuccess records the result and then throws this, so the task's handling of a
         * failing callback can be checked.
         */
        RuntimeException throwOnSuccess;

        @Override
        public void onSuccess(T result) {
            successes.add(result);
            if (throwOnSuccess != null) {
                throw throwOnSuccess;
            }
        }

        @Override
        public void onFailure(ServiceResult result) {
            failures.add(result);
        }

        /**
         * With throwOnSuccess set, a success alone does not end the wait: the test needs the
         * failure that the throw is turned into.
         */
        boolean done() {
            return !failures.isEmpty() || (!successes.isEmpty() && throwOnSuccess == null);
        }
    }

    @Test
    public void aSignedInRequestReachesTheOrganizationAndItsAnswerComesBackParsed() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest/0/patientInformation/A1/B2", "text/xml",
                    "<GetPatientInformationResponse><PatientAccess><AccountID>WPR9</AccountID><Name>Kid Doe</Name></PatientAccess>"
                            + "</GetPatientInformationResponse>");

            final Outcome<PatientAccess> outcome = new Outcome<>();
            // The segments A1, empty and B2 become /rest/0/patientInformation/A1/B2: the empty one
            // is left out and 0 is put after rest, as the path check below expects.
            new ServiceTask<>(outcome).getObject("patientInformation", new String[]{"A1", "", "B2"}, PatientAccess.class, "PatientAccess");
            CorePortal.idleUntil(outcome::done);

            assertEquals(0, outcome.failures.size());
            assertEquals("WPR9", outcome.successes.get(0).getAccountId());
            assertEquals("Kid Doe", outcome.successes.get(0).getName());
            PortalServer.Request request = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("GET /rest/0/patientInformation/A1/B2", request.method + " " + request.path);
        }
    }

    @Test
    public void aPostSendsItsBodyAndFailuresComeBackThroughOnFailure() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // This form of publish takes a status code, so the path answers 500 with a plain-text
            // body.
            portal.publish("rest/broken", 500, "text/plain", "server error");

            // A refused request: onFailure gets the status; onSuccess is never called.
            Outcome<String> refused = new Outcome<>();
            new ServiceTask<>(refused).post("broken", "<Request><Id>7</Id></Request>");
            CorePortal.idleUntil(refused::done);
            assertEquals(0, refused.successes.size());
            assertEquals(500, refused.failures.get(0).getStatusCode());
            assertTrue(!refused.failures.get(0).isSuccessful());
            PortalServer.Request request = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("POST /rest/broken", request.method + " " + request.path);
            assertEquals("<Request><Id>7</Id></Request>", request.body);

            // An answer that the callback cannot handle is handed to onFailure with the error.
            portal.publish("rest/fine", "text/xml", "<Ok/>");
            Outcome<String> crashing = new Outcome<>();
            // onSuccess records <Ok/> and then throws; the task must pass that exception to
            // onFailure, giving one success and one failure.
            crashing.throwOnSuccess = new IllegalStateException("cannot show it");
            new ServiceTask<>(crashing).post("fine", "<Request/>");
            CorePortal.idleUntil(crashing::done);
            assertEquals("<Ok/>", crashing.successes.get(0));
            assertEquals(1, crashing.failures.size());
            assertTrue(crashing.failures.get(0).getError() instanceof IllegalStateException);

            // No server at all: the connection error comes back.
            Outcome<String> unreachable = new Outcome<>();
            // postUrl takes a full address instead of a path under the organization's rest/ base.
            new ServiceTask<>(unreachable).postUrl("http://127.0.0.1:1/nothing", "<Request/>");
            CorePortal.idleUntil(unreachable::done);
            assertEquals(0, unreachable.successes.size());
            assertTrue(unreachable.failures.get(0).hasError());
        }
    }

    @Test
    public void aScreenWithoutALoadingMessageShowsTheDefaultOne() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest/fine", "text/xml", "<Ok/>");
            PasscodeSettingActivity screen = Robolectric.buildActivity(PasscodeSettingActivity.class, PasscodeSettingActivity.newIntent(
                    RuntimeEnvironment.getApplication(), PasscodeSettingActivity.SettingType.UPDATE, "secret")).setup().get();

            Outcome<String> outcome = new Outcome<>();
            // The screen is passed with a null message; the loading dialog is already showing
            // right after post returns, before any idling, and it carries the general loading
            // text.
            new ServiceTask<>(screen, null, outcome).post("fine", "<Request/>");
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(CorePortal.texts(loading.getWindow().getDecorView()).contains(screen.getString(R.string.wp_loadingdialog_general)));
            CorePortal.idleUntil(outcome::done);
            assertEquals("<Ok/>", outcome.successes.get(0));
        }
    }

    @Test
    public void aScreenShowsLoadingWhileItsRequestRunsAndTheErrorItCannotHandle() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            portal.publish("rest/broken", 503, "text/plain", "down");
            PasscodeSettingActivity screen = Robolectric.buildActivity(PasscodeSettingActivity.class, PasscodeSettingActivity.newIntent(
                    RuntimeEnvironment.getApplication(), PasscodeSettingActivity.SettingType.UPDATE, "secret")).setup().get();

            final List<ServiceResult> failures = new ArrayList<>();
            // The two-argument form takes only the screen; its onFailure throws, so the task must
            // show its own error on the screen.
            new ServiceTask<String>(screen, new ServiceCallback<String>() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(ServiceResult result) {
                    failures.add(result);
                    throw new IllegalStateException("no way to show this");
                }
            }).post("broken", "<Request/>");
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue("no loading dialog", loading != null && loading.isShowing());

            CorePortal.idleUntil(() -> !failures.isEmpty());
            // Idling once more lets the work posted after onFailure run, which dismisses the
            // loading dialog and shows the alert.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(503, failures.get(0).getStatusCode());
            assertTrue(!loading.isShowing());
            // The alert is now the latest dialog, so it was shown after the loading one.
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(screen.getString(R.string.wp_generic_servererror), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // Pressing the alert's positive button finishes the screen.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
    }
}
