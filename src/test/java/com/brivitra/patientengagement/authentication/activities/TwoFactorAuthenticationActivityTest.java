/*
 * Tests that drive the two-factor sign-in screen against a local PortalServer, which answers each
 * endpoint path with the JSON last published for it. Each test signs in through CorePortal and
 * builds the login intent from the session's user context with a list of delivery choices and a
 * flag. The flag is true where the request is expected to carry TrustThisDevice true, and false
 * where the trust-device switch is hidden. The tests then start the activity and call
 * CorePortal.idle or idleUntil before asserting, so that the requests and their callbacks have
 * run. They check which fragment is shown, the request bodies the server recorded, and how the
 * screen ends: with a result code, a toast or an alert.
 */
package com.brivitra.patientengagement.authentication.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorCodeFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorDeliveryFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TwoFactorAuthenticationActivityTest {

    @Test
    public void enteringTheCodeValidatesItAndEndsTheSignInStep() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("rest_2015/auth/twofactor/validatecode", "application/json", "{\"ValidateCodeStatus\":\"1\"}");
            CorePortal.signIn(portal, null);
            UserContext user = Session.getUserContext();
            Intent intent = new AuthenticationComponentAPI().getLoginIntent(RuntimeEnvironment.getApplication(), user, new String[]{"2"}, true);

            ActivityController<TwoFactorAuthenticationActivity> controller = Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup();
            TwoFactorAuthenticationActivity activity = controller.get();
            // Called before the fragment lookup so that the activity's startup work and fragment
            // transaction have run.
            CorePortal.idle(2);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorCodeFragment);

            View authenticate = activity.findViewById(R.id.wp_authenticate_code_button);
            assertFalse("nothing entered yet", authenticate.isEnabled());
            ((EditText) activity.findViewById(R.id.wp_code_edit_text)).setText(" 123456 ");
            assertTrue(authenticate.isEnabled());
            authenticate.performClick();

            // The wait can end without the condition being met, so the next assertion carries its
            // own message.
            CorePortal.idleUntil(activity::isFinishing);
            assertTrue("the two-factor step did not end", activity.isFinishing());
            // 10000 is the result code that the activity sets after a successful validation.
            assertEquals(10000, shadowOf(activity).getResultCode());

            // One tap must post exactly one validation request.
            assertEquals(1, portal.getRequests().stream().filter(r -> r.path.equals("/rest_2015/auth/twofactor/validatecode")).count());
            PortalServer.Request request = CorePortal.request(portal, "/rest_2015/auth/twofactor/validatecode");
            assertTrue(request.body, request.body.contains("\"Code\":\"123456\""));
            // The true flag passed to getLoginIntent is expected to come back as TrustThisDevice.
            assertTrue(request.body, request.body.contains("\"TrustThisDevice\":true"));
        }
    }

    @Test
    public void choosingWhereToSendTheCodeSendsItAndAResendIsConfirmed() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("rest_2015/auth/twofactor/sendcode", "application/json", "{\"SendCodeStatus\":\"1\"}");
            CorePortal.signIn(portal, null);
            UserContext user = Session.getUserContext();
            Intent intent = new AuthenticationComponentAPI().getLoginIntent(RuntimeEnvironment.getApplication(), user, new String[]{"1", "2"}, false);

            TwoFactorAuthenticationActivity activity = Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup().get();
            CorePortal.idle(2);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorDeliveryFragment);

            activity.findViewById(R.id.wp_send_code_sms_button).performClick();
            // Waits until the send-code call is recorded; by then the activity should have moved
            // on to code entry.
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/sendcode") != null);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorCodeFragment);
            // The switch is hidden because the intent was built with false.
            assertEquals(View.GONE, activity.findViewById(R.id.wp_trust_device_switch_container).getVisibility());
            PortalServer.Request sent = CorePortal.request(portal, "/rest_2015/auth/twofactor/sendcode");
            assertTrue(sent.body, sent.body.contains("\"Destination\":\"2\""));
            // The first send is not a resend; only the tap below should set ResendCode true.
            assertTrue(sent.body, sent.body.contains("\"ResendCode\":false"));

            View resend = activity.findViewById(R.id.wp_resend_code_button);
            resend.performClick();
            // The button is disabled right on the tap, before any queued work runs, so a second
            // tap can't post a duplicate resend.
            assertFalse("no second tap while sending", resend.isEnabled());
            CorePortal.idleUntil(resend::isEnabled);
            // CorePortal.requests gives all recorded requests as one string, which also serves as
            // the failure message.
            assertTrue(CorePortal.requests(portal), CorePortal.requests(portal).contains("\"ResendCode\":true"));
            assertEquals(activity.getString(R.string.wp_two_factor_resend_code_confirmation_sms), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        }
    }

    @Test
    public void aWrongCodeCanBeRetriedButADisabledAccountEndsTheSignIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("rest_2015/auth/twofactor/validatecode", "application/json", "{\"ValidateCodeStatus\":\"2\"}");
            CorePortal.signIn(portal, null);
            UserContext user = Session.getUserContext();
            Intent intent = new AuthenticationComponentAPI().getLoginIntent(RuntimeEnvironment.getApplication(), user, new String[]{"1"}, true);
            TwoFactorAuthenticationActivity activity = Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup().get();
            CorePortal.idle(2);
            EditText code = activity.findViewById(R.id.wp_code_edit_text);
            View authenticate = activity.findViewById(R.id.wp_authenticate_code_button);

            code.setText("111111");
            authenticate.performClick();
            // Clearing the code entry marks the point where the wrong-code response has been
            // handled.
            CorePortal.idleUntil(() -> code.length() == 0);
            assertEquals("the entry is cleared for another try", "", code.getText().toString());
            assertFalse(authenticate.isEnabled());
            assertEquals(activity.getString(R.string.wp_two_factor_error_wrong_code),
                    ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            assertFalse(activity.isFinishing());

            // Replaces the answer for the same path; only requests made after this see status "3".
            portal.publish("rest_2015/auth/twofactor/validatecode", "application/json", "{\"ValidateCodeStatus\":\"3\"}");
            code.setText("222222");
            authenticate.performClick();
            android.app.AlertDialog alert = null;
            // The alert appears only after the request's callback runs, so the lookup is polled up
            // to 100 times; getLatestAlertDialog stays null until then.
            for (int i = 0; i < 100 && alert == null; i++) {
                CorePortal.idle(2);
                alert = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
            assertNotNull("the disabled account was not told", alert);
            assertEquals(activity.getString(R.string.wp_two_factor_error_account_disabled_message), shadowOf(alert).getMessage().toString());
            // Confirming the alert finishes the activity with RESULT_CANCELED rather than the
            // success code.
            alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            CorePortal.idle(2);
            assertTrue(activity.isFinishing());
            assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
