/*
 * Unit tests for BillSummary parsed from XML and for the BillingUtil helpers that turn it into
 * text and colour. The first test traces how the effective amount is chosen: an explicit AmountDue
 * wins, then a payment plan's amount, then the outstanding balance. The second checks the headline
 * and colour for overdue, due and no-plan accounts, and the account number label.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class BillSummaryTest {

    /**
     * Wraps the fragment in a BillSummary element so each case lists only the fields it sets.
     */
    private static BillSummary parse(String inner) {
        return XmlUtils.parseObject("<BillSummary>" + inner + "</BillSummary>", "BillSummary", BillSummary.class);
    }

    @Test
    public void amountDueFollowsOverrideThenPlanThenBalance() {
        BillSummary plain = parse("<OutstandingBalance>120.50</OutstandingBalance><BillingAccountType>2</BillingAccountType>"
                + "<Account><ID>A1</ID><ServiceAreaName>North</ServiceAreaName></Account>");
        // With no plan and no AmountDue, the effective amount is the balance itself, so both
        // amounts match; account type 2 maps to SBO.
        assertEquals(new BigDecimal("120.50"), plain.getEffectiveAmount());
        assertTrue(plain.hasMatchingAmounts());
        assertTrue(plain.hasPositiveAmount());
        assertEquals(BillSummary.BillingAccountType.SBO, plain.getBillingAccountType());
        assertEquals("A1", plain.getAccount().getAccountId());

        BillSummary onPlan = parse("<OutstandingBalance>100</OutstandingBalance>"
                + "<PaymentPlan><AmountDue>25.00</AmountDue><NextPaymentDueDate>2026-04-01</NextPaymentDueDate><IsOverdue>false</IsOverdue></PaymentPlan>");
        // The plan's 25.00 replaces the balance of 100, so the two amounts no longer match.
        assertEquals(new BigDecimal("25.00"), onPlan.getEffectiveAmount());
        assertFalse(onPlan.hasMatchingAmounts());

        BillSummary overridden = parse("<OutstandingBalance>100</OutstandingBalance><AmountDue>40</AmountDue>"
                + "<PaymentPlan><AmountDue>25.00</AmountDue><NextPaymentDueDate>2026-04-01</NextPaymentDueDate></PaymentPlan>");
        // An AmountDue of 40 wins over both the plan's 25.00 and the balance of 100.
        assertEquals(new BigDecimal("40"), overridden.getEffectiveAmount());

        // A plan without a next due date is no plan; a bad amount leaves the balance unset.
        BillSummary noPlan = parse("<OutstandingBalance>x</OutstandingBalance><PaymentPlan><AmountDue>25.00</AmountDue></PaymentPlan>");
        assertNull(noPlan.getPaymentPlan());
        assertNull(noPlan.getEffectiveAmount());
        // With no usable amount the amounts still count as matching, but a null amount is not
        // positive.
        assertTrue(noPlan.hasMatchingAmounts());
        assertFalse(noPlan.hasPositiveAmount());
        // A zero balance is not positive either, so only amounts above zero count.
        assertFalse(parse("<OutstandingBalance>0</OutstandingBalance>").hasPositiveAmount());
    }

    @Test
    public void accountHeadlineAndColourTellOverdueFromDue() {
        Context context = RuntimeEnvironment.getApplication();
        BillSummary overdue = parse("<OutstandingBalance>100</OutstandingBalance>"
                + "<PaymentPlan><AmountDue>25</AmountDue><NextPaymentDueDate>2026-04-01</NextPaymentDueDate><IsOverdue>true</IsOverdue></PaymentPlan>");
        BillSummary due = parse("<OutstandingBalance>100</OutstandingBalance>"
                + "<PaymentPlan><AmountDue>25</AmountDue><NextPaymentDueDate>2026-04-01</NextPaymentDueDate><IsOverdue>false</IsOverdue></PaymentPlan>");
        BillSummary noPlan = parse("<OutstandingBalance>100</OutstandingBalance>");

        assertEquals(context.getString(R.string.wp_billing_accountsummaryaccountoverdue), BillingUtil.getAccountSummaryText(context, overdue));
        // A plan that is not overdue gives a headline with its next due date in short form.
        assertEquals("Amount due by 4/1/26", BillingUtil.getAccountSummaryText(context, due));
        assertEquals(context.getString(R.string.wp_billing_accountsummaryamountdue), BillingUtil.getAccountSummaryText(context, noPlan));
        // A null bill gives null text rather than an error.
        assertNull(BillingUtil.getAccountSummaryText(context, null));

        assertEquals(context.getColor(R.color.wp_abnormal), BillingUtil.getAccountSummaryColor(context, overdue));
        assertEquals(context.getColor(R.color.wp_Black), BillingUtil.getAccountSummaryColor(context, due));
        // Without this check, equal colours would let the overdue and due assertions above pass
        // without telling the cases apart.
        assertNotEquals(context.getColor(R.color.wp_abnormal), context.getColor(R.color.wp_Black));

        assertEquals("Account #A7", BillingUtil.getAccountNumberText(context,
                parse("<Account><ID>A7</ID></Account>").getAccount()));
    }
}
