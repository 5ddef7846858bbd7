/*
 * Robolectric test that opens the billing list through BillingUtil.getBillingIntent with two
 * canned accounts and reads the window text. It checks the first account's name, number and
 * balance, and both amounts of the second account. That second account has an AmountDue override,
 * so it shows its due amount and its full balance.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Test
    public void accountsListShowsEachAccountWithItsAmountDue() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY");
            portal.publish("rest_2012/billing/billsandstatements", "text/xml", "<BillsAndStatementsSummary>"
                    + "<PaperlessStatus>1</PaperlessStatus>"
                    + "<Bills>"
                    + "<BillSummary><OutstandingBalance>120.50</OutstandingBalance><BillingAccountType>0</BillingAccountType>"
                    + "<Account><ID>100200</ID><ServiceAreaName>North Clinic Billing</ServiceAreaName></Account></BillSummary>"
                    + "<BillSummary><OutstandingBalance>80.00</OutstandingBalance><AmountDue>30.00</AmountDue><BillingAccountType>1</BillingAccountType>"
                    + "<Account><ID>300400</ID><ServiceAreaName>South Hospital</ServiceAreaName></Account></BillSummary>"
                    + "</Bills></BillsAndStatementsSummary>");

            // The helper's intent must target BillingActivity before the activity is built from
            // it.
            Intent intent = BillingUtil.getBillingIntent(RuntimeEnvironment.getApplication(), 0);
            assertNotNull(intent);
            assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class, intent).setup();
            // The window text is read only after idle has let the bills reply be loaded.
            CorePortal.idle(60);

            // Reads the text of the whole window; the request log in the message shows whether the
            // bills summary was fetched.
            String shown = CorePortal.texts(controller.get().getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("North Clinic Billing"));
            assertTrue(shown, shown.contains("$120.50"));
            // The account ID appears in the list text.
            assertTrue(shown, shown.contains("100200"));
            // The second account owes its override amount, and shows its full balance beside it.
            assertTrue(shown, shown.contains("$30.00"));
            assertTrue(shown, shown.contains("$80.00"));
        }
    }
}
