package com.brivitra.patientengagement.authentication.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorCodeFragment;
import com.brivitra.patientengagement.authentication.twofactor.VerifyInformationFragment;
import com.brivitra.patientengagement.core.session.SignedInPortal;
import com.brivitra.patientengagement.core.session.UserContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TwoFactorEnrollmentActivityTest {

    private static final String INFO = "north/_2019/TwoFactorAuthentication/GetInfo";

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    @Test
    public void enrollingConfirmsTheContactDetailsAndSendsTheFirstCode() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish(INFO, "application/json", "{\"UserDeliveryMethods\":[],\"SystemDeliveryMethods\":[\"1\",\"2\"],"
                    + "\"Email\":\"ann@example.org\",\"Phone\":\"\",\"CanTrustDevice\":true,\"AllowOptIn\":true,\"IsOptedIn\":false}");
            portal.publish("north/_2019/TwoFactorAuthentication/VerifyContactInfo", "application/json", "{\"Success\":true}");
            portal.publish("north/_2019/TwoFactorAuthentication/SendCode", "application/json", "{\"SendCodeStatus\":\"1\"}");
            UserContext user = SignedInPortal.signIn(portal, "<EnabledFeatures><string>ADDRESSCHANGE</string></EnabledFeatures>");

            // What the sign-in flow does for a user who must enroll.
            AuthenticationComponentAPI api = new AuthenticationComponentAPI();
            final Intent[] enroll = new Intent[1];
            api.loadTwoFactorInformation(user, info -> enroll[0] = api.getTwoFactorIntent(RuntimeEnvironment.getApplication(), user, info), null);
            idleUntil(() -> enroll[0] != null);
            assertNotNull("the enrollment screen was not offered", enroll[0]);
            assertTrue(portal.getRequests().get(0).body.contains("\"ReloadDuringWorkflow\":false"));

            TwoFactorEnrollmentActivity activity = Robolectric.buildActivity(TwoFactorEnrollmentActivity.class, enroll[0]).setup().get();
            idle();
            activity.findViewById(R.id.wp_begin_enrollment_button).performClick();
            idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof VerifyInformationFragment);
            assertEquals("ann@example.org", ((EditText) activity.findViewById(R.id.wp_email_edit_text)).getText().toString());

            // Once the details are confirmed, the server lists e-mail as the user's way to get codes.
            portal.publish(INFO, "application/json", "{\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\",\"2\"],"
                    + "\"Email\":\"ann@example.org\",\"Phone\":\"\",\"CanTrustDevice\":true,\"AllowOptIn\":true,\"IsOptedIn\":false}");
            View next = activity.findViewById(R.id.wp_continue_button);
            assertTrue("e-mail on file is enough to go on", next.isEnabled());
            next.performClick();
            idleUntil(() -> portal.getRequests().size() >= 4
                    && activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorCodeFragment);

            assertEquals("/north/_2019/TwoFactorAuthentication/VerifyContactInfo", portal.getRequests().get(1).path);
            String verify = portal.getRequests().get(1).body;
            assertTrue(verify, verify.contains("\"Email\":\"ann@example.org\"") && verify.contains("\"IsForEnrollment\":true"));
            assertTrue(portal.getRequests().get(2).body.contains("\"ReloadDuringWorkflow\":true"));
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.wp_fragment_frame) instanceof TwoFactorCodeFragment);
            assertEquals("/north/_2019/TwoFactorAuthentication/SendCode", portal.getRequests().get(3).path);
            assertTrue(portal.getRequests().get(3).body.contains("\"Destination\":\"1\""));
        }
    }
}
