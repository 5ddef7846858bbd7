/*
 * Robolectric tests for the bill payment screen when the patient has one stored card, shared
 * through STORED_CARD. The first test follows the whole path from the billing list's pay button to
 * the payment screen. It then pays the amount due with the stored card after confirming the
 * dialog, and checks both the request body and the hand-off to the confirmation screen. The second
 * test builds the payment intent itself from a parsed BillSummary and only checks the text of the
 * closed amount picker.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class BillPaymentActivityTest {

    /**
     * One Visa card, ID 55, shown by its last four digits 4242; RequireSecurityCode is true, so
     * both tests have a CVV field to fill before paying.
     */
    private static final String STORED_CARD = "<StoredCardsAndSettingsResponse>"
            + "<RequireSecurityCode>true</RequireSecurityCode><AllowSavingCards>true</AllowSavingCards>"
            + "<Brands><Brand><ID>1</ID><Name>Visa</Name></Brand></Brands>"
            + "<Cards><Card><PaymentCardID>55</PaymentCardID><LastFourDigits>4242</LastFourDigits>"
            + "<Brand><ID>1</ID><Name>Visa</Name></Brand><ExpirationYear>2030</ExpirationYear><ExpirationMonth>4</ExpirationMonth>"
            + "<CardHolderName>Pat Doe</CardHolderName></Card></Cards></StoredCardsAndSettingsResponse>";

    @Test
    public void payingTheAmountDueWithAStoredCardSendsThePaymentAndShowsTheConfirmation() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY");
            portal.publish("rest_2012/billing/billsandstatements", "text/xml", "<BillsAndStatementsSummary>"
                    + "<PaperlessStatus>1</PaperlessStatus><Bills>"
                    + "<BillSummary><OutstandingBalance>120.50</OutstandingBalance><AcceptPayment>true</AcceptPayment>"
                    + "<BillingAccountType>0</BillingAccountType>"
                    + "<Account><ID>100200</ID><ServiceAreaName>North Clinic Billing</ServiceAreaName></Account></BillSummary>"
                    + "</Bills></BillsAndStatementsSummary>");
            portal.publish("rest_2012/billing/storedcards", "text/xml", STORED_CARD);
            portal.publish("rest_2012/billing/makebillpayment", "text/xml", "<PaymentResponse><Amount>120.50</Amount>"
                    + "<AuthorizationCode>AUTH9</AuthorizationCode><TransactionID>TX1</TransactionID><ResultCode>1</ResultCode></PaymentResponse>");

            // The pay button of the account in the list opens the payment screen for that account.
            ActivityController<BillingActivity> list = Robolectric.buildActivity(BillingActivity.class,
                    BillingUtil.getBillingIntent(RuntimeEnvironment.getApplication(), 0)).setup();
            CorePortal.idle(40);
            ListView accounts = list.get().findViewById(R.id.BillingAccounts_AccountsHeaderList);
            // The list is measured and laid out by hand so its first row exists to be clicked.
            accounts.measure(0, 0);
            accounts.layout(0, 0, 1000, 2000);
            accounts.getChildAt(0).findViewById(R.id.BillingListItem_PayBillTextButton).performClick();
            // getNextStartedActivity gives null if the pay button started nothing, so the intent
            // is checked before it is used.
            Intent payIntent = shadowOf(list.get()).getNextStartedActivity();
            assertNotNull("the pay button opened nothing", payIntent);
            assertEquals(BillPaymentActivity.class.getName(), payIntent.getComponent().getClassName());

            ActivityController<BillPaymentActivity> pay = Robolectric.buildActivity(BillPaymentActivity.class, payIntent).setup();
            CorePortal.idle(40);
            BillPaymentActivity screen = pay.get();
            // Collects the visible text of the whole window; the request log is added to the
            // message so a failed load can be told from a wrong layout.
            String shown = CorePortal.texts(screen.getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains("4242"));
            // The balance of 120.50 must appear as a dollar amount on the payment screen.
            assertTrue(shown, shown.contains("$120.50"));

            ((EditText) screen.findViewById(R.id.wp_billpayment_txtcvv)).setText("123");
            screen.findViewById(R.id.wp_billpayment_makepaymentbutton).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(confirm);
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CorePortal.idle(40);

            // The loop keeps the last matching request, so if the payment were sent twice, the
            // later one would be checked.
            PortalServer.Request payment = null;
            for (PortalServer.Request request : portal.getRequests()) {
                if (request.path.endsWith("billing/makebillpayment")) {
                    payment = request;
                }
            }
            assertNotNull(CorePortal.requests(portal), payment);
            assertTrue(payment.body, payment.body.contains("<BillingAccountID>100200</BillingAccountID>"));
            assertTrue(payment.body, payment.body.contains("<Amount>120.50</Amount>"));
            assertTrue(payment.body, payment.body.contains("<CardID>55</CardID>"));
            assertTrue(payment.body, payment.body.contains("<Cvv>123</Cvv>"));
            // Workflow 1 together with CardID 55 marks a stored-card payment, against Workflow 2
            // and no CardID in the new-card test.
            assertTrue(payment.body, payment.body.contains("<Workflow>1</Workflow>"));

            Intent confirmation = shadowOf(screen).getNextStartedActivity();
            assertNotNull(confirmation);
            assertEquals(PaymentConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
            // The screen must set result code 101 and finish after starting the confirmation
            // activity.
            assertEquals(101, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theClosedAmountPickerShowsTheAmountDue() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY");
            portal.publish("rest_2012/billing/storedcards", "text/xml", STORED_CARD);
            // The bill is parsed directly, so this test needs neither the billing list nor a
            // billsandstatements reply.
            BillSummary bill = XmlUtils.parseObject("<BillSummary><OutstandingBalance>120.50</OutstandingBalance><AcceptPayment>true</AcceptPayment>"
                    + "<BillingAccountType>0</BillingAccountType><Account><ID>100200</ID></Account></BillSummary>", "BillSummary", BillSummary.class);
            // The extra keys and the PaymentType ordinal must match what BillPaymentActivity reads
            // from its intent.
            Intent payIntent = new Intent(RuntimeEnvironment.getApplication(), BillPaymentActivity.class)
                    .putExtra("PaymentContext", BillingUtil.PaymentType.BILL_PAYMENT.ordinal())
                    .putExtra("SelectBill", bill);

            BillPaymentActivity screen = Robolectric.buildActivity(BillPaymentActivity.class, payIntent).setup().get();
            CorePortal.idle(40);
            Spinner amounts = screen.findViewById(R.id.wp_billpayment_paymentamountselection);
            // The spinner is measured at most 1000 wide with an unspecified height and then laid
            // out, so that its closed view is built and its text can be read.
            amounts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            amounts.layout(0, 0, 1000, 200);
            String shown = CorePortal.texts(amounts);
            assertTrue(shown, shown.contains("$120.50"));
        }
    }
}
