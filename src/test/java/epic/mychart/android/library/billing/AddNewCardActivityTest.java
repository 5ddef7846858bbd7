/*
 * Robolectric test that walks the new-card path of a bill payment. It opens the billing list from
 * canned portal replies, taps pay on the one account, taps add new card on the payment screen, and
 * fills in AddNewCardActivity. The number field is tried with two numbers the screen must refuse,
 * each leaving an error on the field with the activity still open, before a valid number is
 * accepted. The add screen's result is then handed back to the payment screen, and the payment
 * request is checked for the new card's details instead of a stored card ID.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AddNewCardActivityTest {

    @Test
    public void aNewCardIsCheckedFormattedAndUsedForThePayment() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ACCOUNTINQUIRY");
            portal.publish("rest_2012/billing/billsandstatements", "text/xml", "<BillsAndStatementsSummary>"
                    + "<PaperlessStatus>1</PaperlessStatus><Bills>"
                    + "<BillSummary><OutstandingBalance>60.00</OutstandingBalance><AcceptPayment>true</AcceptPayment>"
                    + "<BillingAccountType>1</BillingAccountType><Account><ID>300400</ID></Account></BillSummary>"
                    + "</Bills></BillsAndStatementsSummary>");
            // No stored cards are returned, so the payment needs a new card; only brands 1 and 2
            // are offered, which the brand check below depends on.
            portal.publish("rest_2012/billing/storedcards", "text/xml", "<StoredCardsAndSettingsResponse>"
                    + "<RequireSecurityCode>true</RequireSecurityCode><AllowSavingCards>true</AllowSavingCards>"
                    + "<Brands><Brand><ID>1</ID><Name>Visa</Name></Brand><Brand><ID>2</ID><Name>MasterCard</Name></Brand></Brands>"
                    + "<Cards></Cards></StoredCardsAndSettingsResponse>");
            portal.publish("rest_2012/billing/makebillpayment", "text/xml", "<PaymentResponse><ResultCode>1</ResultCode></PaymentResponse>");

            ActivityController<BillingActivity> list = Robolectric.buildActivity(BillingActivity.class,
                    BillingUtil.getBillingIntent(RuntimeEnvironment.getApplication(), 0)).setup();
            CorePortal.idle(40);
            ListView accounts = list.get().findViewById(R.id.BillingAccounts_AccountsHeaderList);
            // The ListView is measured and laid out by hand so that its rows exist before
            // getChildAt(0) is read.
            accounts.measure(0, 0);
            accounts.layout(0, 0, 1000, 2000);
            accounts.getChildAt(0).findViewById(R.id.BillingListItem_PayBillTextButton).performClick();
            // The intent started by the list is used to build the payment activity directly, since
            // Robolectric does not launch it.
            BillPaymentActivity pay = Robolectric.buildActivity(BillPaymentActivity.class,
                    shadowOf(list.get()).getNextStartedActivity()).setup().get();
            CorePortal.idle(40);

            // With no stored card, the patient adds one.
            pay.findViewById(R.id.wp_billpayment_addnewcardbutton).performClick();
            Intent addIntent = shadowOf(pay).getNextStartedActivity();
            assertNotNull("the add card button opened nothing", addIntent);
            assertEquals(AddNewCardActivity.class.getName(), addIntent.getComponent().getClassName());
            AddNewCardActivity add = Robolectric.buildActivity(AddNewCardActivity.class, addIntent).setup().get();

            ((EditText) add.findViewById(R.id.wp_newcard_txtcardholdername)).setText("Pat Doe");
            EditText number = add.findViewById(R.id.wp_newcard_txtcardnumber);
            Spinner years = add.findViewById(R.id.wp_newcard_expirationyearspinner);
            // The last entry of the year spinner is selected; the test relies on that year being
            // accepted as an expiry.
            years.setSelection(years.getCount() - 1);
            ((EditText) add.findViewById(R.id.wp_newcard_cvv)).setText("321");

            // An American Express number is a valid card, but not one this organization takes.
            number.setText("378282246310005");
            shadowOf(add).setCurrentFocus(number);
            add.findViewById(R.id.wp_newcard_addbutton).performClick();
            assertEquals(add.getString(R.string.wp_billing_newcardinvalidbranderror), String.valueOf(number.getError()));
            // A number that fails the check digit is refused too.
            number.setText("4111111111111112");
            shadowOf(add).setCurrentFocus(number);
            add.findViewById(R.id.wp_newcard_addbutton).performClick();
            assertEquals(add.getString(R.string.wp_billing_newcardinvalidcarderror), String.valueOf(number.getError()));
            assertFalse(add.isFinishing());

            number.setText("4111111111111111");
            // Setting the text reformats it with a dash after every four digits, while the payment
            // body below carries the digits without dashes.
            assertEquals("4111-1111-1111-1111", number.getText().toString());
            shadowOf(add).setCurrentFocus(number);
            add.findViewById(R.id.wp_newcard_addbutton).performClick();
            // An accepted card finishes the add screen with RESULT_OK.
            assertTrue(add.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

            // receiveResult hands the add screen's result intent back to the payment screen, as a
            // real start-for-result would.
            shadowOf(pay).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
            pay.findViewById(R.id.wp_billpayment_makepaymentbutton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CorePortal.idle(40);

            // The payment is expected to be the last request recorded.
            PortalServer.Request payment = portal.getRequests().get(portal.getRequests().size() - 1);
            assertEquals("/rest_2012/billing/makebillpayment", payment.path);
            assertTrue(payment.body, payment.body.contains("<Number>4111111111111111</Number>"));
            // Brand 1 is Visa in the stored-cards reply; Workflow 2 goes with a new-card payment,
            // and there is no CardID because the card is not a stored one.
            assertTrue(payment.body, payment.body.contains("<Brand>1</Brand>"));
            assertTrue(payment.body, payment.body.contains("<Cvv>321</Cvv>"));
            assertTrue(payment.body, payment.body.contains("<Amount>60.00</Amount>"));
            assertTrue(payment.body, payment.body.contains("<Workflow>2</Workflow>"));
            assertFalse(payment.body, payment.body.contains("<CardID>"));
        }
    }
}
