/*
 * Test of the enrollment path for a user with no delivery method yet: load the two-factor info,
 * open the enrollment activity from the intent the API builds, confirm the contact details, and
 * reach code entry. The server answers GetInfo, VerifyContactInfo and SendCode. GetInfo is
 * republished partway through so that the reload after verification sees the user enrolled.
 * Assertions read the server's request log in arrival order, filtered to the
 * TwoFactorAuthentication paths.
 */
package com.brivitra.patientengagement.authentication.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorCodeFragment;
import com.brivitra.patientengagement.authentication.twofactor.VerifyInformationFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TwoFactorEnrollmentActivityTest {

    /**
     * Published twice: the answer before enrollment and the answer after it.
     */
    private static final String INFO = "rest_2019/TwoFactorAuthentication/GetInfo";

    @Test
    public void enrollingConfirmsTheContactDetailsAndSendsTheFirstCode() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // An empty UserDeliveryMethods list with an e-mail on file and no phone number is the
            // starting state here.
            portal.publish(INFO, "application/json", "{\"UserDeliveryMethods\":[],\"SystemDeliveryMethods\":[\"1\",\"2\"],"
                    + "\"Email\":\"ann@example.org\",\"Phone\":\"\",\"CanTrustDevice\":true,\"AllowOptIn\":true,\"IsOptedIn\":false}");
            portal.publish("rest_2019/TwoFactorAuthentication/VerifyContactInfo", "application/json", "{\"Success\":true}");
            portal.publish("rest_2019/TwoFactorAuthentication/SendCode", "application/json", "{\"SendCodeStatus\":\"1\"}");
            CorePortal.signIn(portal, null, "", "ADDRESSCHANGE");
            UserContext user = Session.getUserContext();

            // What the sign-in flow does for a user who must enroll.
            AuthenticationComponentAPI api = new AuthenticationComponentAPI();
            // A one-element array, because the lambda can only capture effectively final locals;
            // the callback fills it and idleUntil waits for that.
            final Intent[] enroll = new Intent[1];
            api.loadTwoFactorInformation(user, info -> enroll[0] = api.getTwoFactorIntent(RuntimeEnvironment.getApplication(), user, info), null);
            CorePortal.idleUntil(() -> enroll[0] != null);
            assertNotNull("the enrollment screen was not offered", enroll[0]);
            // The first load is not part of the workflow, so it reports ReloadDuringWorkflow
            // false.
            assertTrue(CorePortal.request(portal, "/GetInfo").body.contains("\"ReloadDuringWorkflow\":false"));

            TwoFactorEnrollmentActivity activity = Robolectric.buildActivity(TwoFactorEnrollmentActivity.class, enroll[0]).setup().get();
            CorePortal.idle(2);
            activity.findViewById(R.id.wp_begin_enrollment_button).performClick();
            CorePortal.idle(2);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof VerifyInformationFragment);
            // The e-mail field is filled in from the GetInfo answer.
            assertEquals("ann@example.org", ((EditText) activity.findViewById(R.id.wp_email_edit_text)).getText().toString());

            // Once the details are confirmed, the server lists e-mail as the user's way to get codes.
            portal.publish(INFO, "application/json", "{\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\",\"2\"],"
                    + "\"Email\":\"ann@example.org\",\"Phone\":\"\",\"CanTrustDevice\":true,\"AllowOptIn\":true,\"IsOptedIn\":false}");
            View next = activity.findViewById(R.id.wp_continue_button);
            // An empty phone number does not block the continue button when an e-mail is present.
            assertTrue("e-mail on file is enough to go on", next.isEnabled());
            next.performClick();
            // Waits for both the SendCode request and the switch to code entry, since the request
            // may be recorded before the fragment changes.
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/SendCode") != null
                    && activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorCodeFragment);

            List<PortalServer.Request> sent = portal.getRequests().stream().filter(r -> r.path.contains("/TwoFactorAuthentication/")).collect(Collectors.toList());
            // Index 1 of the filtered log is expected to be the verification, then index 2 a
            // request with ReloadDuringWorkflow true, then index 3 SendCode.
            assertEquals("/rest_2019/TwoFactorAuthentication/VerifyContactInfo", sent.get(1).path);
            String verify = sent.get(1).body;
            assertTrue(verify, verify.contains("\"Email\":\"ann@example.org\"") && verify.contains("\"IsForEnrollment\":true"));
            assertTrue(sent.get(2).body.contains("\"ReloadDuringWorkflow\":true"));
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorCodeFragment);
            assertEquals("/rest_2019/TwoFactorAuthentication/SendCode", sent.get(3).path);
            // Destination "1" matches the single method, "1", listed in the republished GetInfo
            // answer.
            assertTrue(sent.get(3).body.contains("\"Destination\":\"1\""));
        }
    }
}
