/*
 * Drives paperless billing sign-up end to end against a local PortalServer: the billing account
 * list, loaded from a published summary, shows the paperless offer, and clicking it starts the
 * sign-up screen. That screen is built from the started intent, prefilled from the published
 * settings, and submitted with a changed email. The test then checks the update request's body and
 * hands the sign-up screen's result back to the list, which must hide the offer. Responses are
 * published before any screen is built because each screen loads them while it is set up and
 * idled.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PaperlessSignupActivityTest {

    @Test
    public void signingUpForPaperlessSendsTheEmailAndHidesTheOfferOnTheAccountsList() throws Exception {
        // The try-with-resources closes the portal even when an assertion fails midway.
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY");
            portal.publish("rest_2012/billing/billsandstatements", "text/xml", "<BillsAndStatementsSummary>"
                    + "<PaperlessStatus>3</PaperlessStatus><Bills>"
                    + "<BillSummary><OutstandingBalance>10</OutstandingBalance><BillingAccountType>0</BillingAccountType>"
                    + "<Account><ID>100200</ID></Account></BillSummary>"
                    + "</Bills></BillsAndStatementsSummary>");
            portal.publish("rest_2012/billing/paperless/signupsettings", "text/xml", "<PaperlessBillingSignupSettings>"
                    + "<PaperlessStatus>3</PaperlessStatus><PatientEmail>pat@example.org</PatientEmail>"
                    + "<TicklerSignupRequired>false</TicklerSignupRequired><IsEmailAllowed>true</IsEmailAllowed><IsPhoneAllowed>false</IsPhoneAllowed>"
                    + "</PaperlessBillingSignupSettings>");
            portal.publish("rest_2012/billing/paperless/updatestatus", "text/xml",
                    "<UpdatePaperlessStatusResponse><NewStatus>1</NewStatus><ResultCode>1</ResultCode></UpdatePaperlessStatusResponse>");

            // setup() takes the list through create, start and resume, so its loads begin here;
            // idling next lets them complete before the offer view is looked up.
            ActivityController<BillingActivity> list = Robolectric.buildActivity(BillingActivity.class,
                    BillingUtil.getBillingIntent(RuntimeEnvironment.getApplication(), 0)).setup();
            CorePortal.idle(40);
            View offer = list.get().findViewById(R.id.BillingAccounts_PaperlessSignup);
            assertEquals(CorePortal.requests(portal), View.VISIBLE, offer.getVisibility());
            offer.performClick();
            // Robolectric only records started activities, so the sign-up screen is built by hand
            // from the intent that the click produced.
            Intent open = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(PaperlessSignupActivity.class.getName(), open.getComponent().getClassName());

            ActivityController<PaperlessSignupActivity> signup = Robolectric.buildActivity(PaperlessSignupActivity.class, open).setup();
            CorePortal.idle(40);
            PaperlessSignupActivity screen = signup.get();
            EditText email = screen.findViewById(R.id.PaperlessSignup_Email);
            assertEquals(CorePortal.requests(portal), "pat@example.org", email.getText().toString());
            // The edited address replaces the prefilled one, and the request below must carry it;
            // the terms box is checked before the button is pressed.
            email.setText("pat.new@example.org");
            ((CheckBox) screen.findViewById(R.id.PaperlessBilling_TermsAndConditions)).setChecked(true);
            screen.findViewById(R.id.PaperlessSignup_SignupButton).performClick();
            CorePortal.idle(40);

            // The update is taken as the last request, so nothing may reach the portal after it;
            // the tickler flags line up with the published settings, where email is allowed and
            // phone is not.
            PortalServer.Request update = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("/rest_2012/billing/paperless/updatestatus", update.path);
            assertTrue(update.body, update.body.contains("<NewStatus>1</NewStatus>"));
            assertTrue(update.body, update.body.contains("<PatientEmail>pat.new@example.org</PatientEmail>"));
            assertTrue(update.body, update.body.contains("<SignUpForEmailTickler>true</SignUpForEmailTickler>"));
            assertTrue(update.body, update.body.contains("<SignUpForSmsTickler>false</SignUpForSmsTickler>"));
            assertTrue(screen.isFinishing());
            assertEquals(100, shadowOf(screen).getResultCode());

            // The list takes the new status back and no longer offers paperless billing.
            Intent result = shadowOf(screen).getResultIntent();
            assertNotNull(result);
            // receiveResult feeds the sign-up screen's code and intent to the list's result
            // handling; the offer view found earlier is reused, so the list must hide that same
            // view rather than rebuild it.
            shadowOf(list.get()).receiveResult(open, shadowOf(screen).getResultCode(), result);
            assertEquals(View.GONE, offer.getVisibility());
        }
    }
}
