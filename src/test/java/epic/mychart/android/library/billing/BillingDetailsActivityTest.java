/*
 * Robolectric test for the billing path when the summary holds a single account. The list activity
 * starts the details screen without a tap and finishes. The details screen requests details for
 * that account, and its past payment card opens the recent payments list. Canned replies for the
 * bills summary and the account details drive the screens, and the test checks both the text shown
 * and the fields in the details request body.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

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
public class BillingDetailsActivityTest {

    @Test
    public void aSingleAccountOpensStraightIntoItsDetailsAndRecentPayments() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY", "ACCOUNTDETAILS", "ACCOUNTRECENTPAYMENTS");
            portal.publish("rest_2012/billing/billsandstatements", "text/xml", "<BillsAndStatementsSummary>"
                    + "<PaperlessStatus>1</PaperlessStatus><Bills>"
                    + "<BillSummary><OutstandingBalance>120.50</OutstandingBalance><AcceptPayment>true</AcceptPayment><BillingAccountType>0</BillingAccountType>"
                    + "<Account><ID>100200</ID><PatientName>Pat Doe</PatientName><ServiceAreaName>North Clinic Billing</ServiceAreaName></Account></BillSummary>"
                    + "</Bills></BillsAndStatementsSummary>");
            // The details reply has its own AmountDue of 45.00 next to the balance of 120.50, so
            // both can be found on screen; one statement and two recent payments follow.
            portal.publish("rest_2012/billing/accountdetails", "text/xml", "<BillingAccountDetailsResponse>"
                    + "<OutstandingBalance>120.50</OutstandingBalance><AmountDue>45.00</AmountDue><RecentStatementsEnabled>true</RecentStatementsEnabled>"
                    + "<Statements><Statement><Balance>99.99</Balance><Date>2026-02-10</Date><BillNumber>S1</BillNumber></Statement></Statements>"
                    + "<RecentPayments><RecentPayment><Amount>20.00</Amount><Date>2026-01-15</Date><Source>Card</Source><Description>Thank you</Description></RecentPayment>"
                    + "<RecentPayment><Amount>15.25</Amount><Date>2025-12-01</Date><Source>Check</Source><Description>Mailed</Description></RecentPayment></RecentPayments>"
                    + "</BillingAccountDetailsResponse>");

            ActivityController<BillingActivity> list = Robolectric.buildActivity(BillingActivity.class,
                    BillingUtil.getBillingIntent(RuntimeEnvironment.getApplication(), 0)).setup();
            CorePortal.idle(40);
            // No tap is made here: with one account the list starts the details screen by itself.
            Intent details = shadowOf(list.get()).getNextStartedActivity();
            assertNotNull(CorePortal.requests(portal), details);
            assertEquals(BillingDetailsActivity.class.getName(), details.getComponent().getClassName());
            // The list also finishes after starting the details screen.
            assertTrue(list.get().isFinishing());

            ActivityController<BillingDetailsActivity> controller = Robolectric.buildActivity(BillingDetailsActivity.class, details).setup();
            CorePortal.idle(40);
            BillingDetailsActivity screen = controller.get();
            String shown = CorePortal.texts(screen.getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("Pat Doe"));
            assertTrue(shown, shown.contains("North Clinic Billing"));
            assertTrue(shown, shown.contains("$45.00"));
            assertTrue(shown, shown.contains("$120.50"));
            assertTrue(shown, shown.contains("$99.99"));
            assertTrue(shown, shown.contains("$20.00"));
            // The details request is expected to be the last one recorded, and its body must name
            // the account ID and type taken from the summary.
            PortalServer.Request request = portal.getRequests().get(portal.getRequests().size() - 1);
            assertTrue(request.body, request.body.contains("<BillingAccountId>100200</BillingAccountId>"));
            assertTrue(request.body, request.body.contains("<BillingAccountType>0</BillingAccountType>"));

            // No reply is published beyond the details, and both recent payments from that reply
            // are expected in the list this tap opens.
            screen.findViewById(R.id.wp_billingaccountdetails_pastpaymentcard).performClick();
            Intent payments = shadowOf(screen).getNextStartedActivity();
            assertEquals(RecentPaymentsActivity.class.getName(), payments.getComponent().getClassName());
            RecentPaymentsActivity history = Robolectric.buildActivity(RecentPaymentsActivity.class, payments).setup().get();
            ListView rows = history.findViewById(R.id.RecentPayments_HeaderList);
            // The rows are measured and laid out by hand so their text exists to be read.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 2000);
            String paid = CorePortal.texts(rows);
            // Amount and description are checked together for each of the two payments.
            assertTrue(paid, paid.contains("$20.00") && paid.contains("Thank you"));
            assertTrue(paid, paid.contains("$15.25") && paid.contains("Mailed"));
        }
    }
}
