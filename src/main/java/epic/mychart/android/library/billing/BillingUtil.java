package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.webapp.WebLoginHelper;

/**
 * Provides utility methods for billing.
 */
public final class BillingUtil
{
    ///
    /// Enums
    ///

    /**
     * Used to indicate on which kind of payment a user is trying to perform.
     */
    public enum PaymentType
    {
        /**
         * These values round-trip through valueOf(int); unknown values fall back to BILL_PAYMENT.
         */
        BILL_PAYMENT(0),
        VISIT_PAYMENT(1),
        RX_REFILL(2);

        int value;

        PaymentType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Overloads Enum.valueOf(String); for example valueOf(7) returns BILL_PAYMENT rather than
         * null.
         */
        public static PaymentType valueOf(int type)
        {
            for(PaymentType t : values())
            {
                if (t.getValue() == type)
                {
                    return t;
                }
            }

            //Must have a default
            return PaymentType.BILL_PAYMENT;
        }

        /**
         * Gets the web mode that is tied to this {@link PaymentType}.
         * @return The web mode tied to this payment type, null if not valid.
         */
        public String getWebMode()
        {
            String mode = null;

            // Goes through valueOf because the switch is on the constant; every current constant
            // maps, so null is returned only for a future one left unlisted.
            switch(valueOf(value))
            {
                case BILL_PAYMENT:
                    mode = "makepayment";
                    break;
                case VISIT_PAYMENT:
                    mode = "visitpayment";
                    break;
                case RX_REFILL:
                    mode = "rxrefillpayment";
                    break;
            }

            return mode;
        }
    }

    ///
    /// Methods
    ///

    /**
     * Gets the resource id of the display text for the given {@link BillSummary.BillingAccountType}.
     * @param type The {@link BillSummary.BillingAccountType} to get the display string id for.
     * @return The resource id of the given {@link BillSummary.BillingAccountType}, 0 if no resource id was
     *          found.
     */
    public static int getAccountTypeStringRes(BillSummary.BillingAccountType type)
    {
        int resId = 0;
        // A null type throws NullPointerException in the switch; account types other than PB and
        // HB give 0.
        switch(type)
        {
            case PB:
                resId = R.string.wp_billing_accounttype_pb;
                break;
            case HB:
                resId = R.string.wp_billing_accounttype_hb;
                break;
            default:
                break;
        }

        return resId;
    }

    /**
     * Gets the resource id of the drawable representing the provided {@code cardType}.
     * @param cardType The card type indicator
     * @return The resource id of the drawable, 0 if no resource id was found.
     */
    public static int getCardTypeDrawable(int cardType)
    {
        int resId = 0;
        // Codes 1 to 5 match getCardBrandStringRes; any other code gives 0, and callers hide the
        // image then.
        switch (cardType)
        {
            case 1:
                resId = R.drawable.wp_card_type_visa;
                break;
            case 2:
                resId = R.drawable.wp_card_type_master_card;
                break;
            case 3:
                resId = R.drawable.wp_card_type_american_express;
                break;
            case 4:
                resId = R.drawable.wp_card_type_discover;
                break;
            case 5:
                resId = R.drawable.wp_card_type_diners_club;
                break;
        }

        return resId;
    }

    /**
     * Gets the resource id of the name of the brand of a credit card.
     * @param brandId The id of the brand of the credit card
     * @return The resource id of the name of the brand of the credit card, 0 if no resource id was
     *          found.
     */
    public static int getCardBrandStringRes(String brandId)
    {
        int resId = 0;

        // Throws NumberFormatException for a non-numeric or null brand id; unknown numbers return
        // 0.
        int brandIdInt = Integer.parseInt(brandId);
        switch (brandIdInt)
        {
            case 1:
                resId = R.string.wp_billing_cardbrandvisa;
                break;
            case 2:
                resId = R.string.wp_billing_cardbrandmastercard;
                break;
            case 3:
                resId = R.string.wp_billing_cardbrandamex;
                break;
            case 4:
                resId = R.string.wp_billing_cardbranddiscover;
                break;
            case 5:
                resId = R.string.wp_billing_cardbranddinersclub;
                break;
        }

        return resId;
    }

    /**
     * Gets the text to display on an account summary as the account headline.  If no bill amount object is present,
     * that is assumed to be there is no bill, and null is returned.
     * @param context The context for string lookup.
     * @param billAmount The {@link BillAmount} to get the headline for.
     * @return The headline (eg 'amount due by ...').
     */
    public static String getAccountSummaryText(Context context, BillAmount billAmount)
    {
        String text = null;

        if (billAmount == null) { return text; } //No bill amount -> no summary

        // With a plan, overdue takes priority over a due date; without a plan, the plain
        // amount-due text is used.
        if (billAmount.getPaymentPlan() != null)
        {
            if (billAmount.getPaymentPlan().isOverdue())
            {
                text = context.getResources().getString(R.string.wp_billing_accountsummaryaccountoverdue);
            }
            else if (billAmount.getPaymentPlan().getNextPaymentDueDate() != null)
            {
                String dueDate = DateUtil.formatStyled(context, billAmount.getPaymentPlan().getNextPaymentDueDate(), DateUtil.DateStyle.DATE);
                text = context.getResources().getString(R.string.wp_billing_accountsummaryamountdueby, dueDate);
            }
            else
            {
                text = context.getResources().getString(R.string.wp_billing_accountsummaryamountdue);
            }
        }
        else
        {
            text = context.getResources().getString(R.string.wp_billing_accountsummaryamountdue);
        }

        return text;
    }

    /**
     * Gets the color to display an account summary in.  An overdue account is shown in the abnormal color.
     * @param context The parent context for lookup.
     * @param billAmount The {@link BillAmount} to use when determining the color to display.
     * @return A hex integer color value.
     */
    public static int getAccountSummaryColor(Context context, BillAmount billAmount)
    {
        int colorVal = UiCompat.getColorFromContext(context, R.color.wp_Black);
        // Black is returned for a null amount and for a plan that is not overdue; without a plan,
        // the theme button text color is used.
        if (billAmount == null) { return colorVal; } //No info -> black can't be inappropriate

        if (billAmount.getPaymentPlan() != null)
        {
            if (billAmount.getPaymentPlan().isOverdue())
            {
                colorVal = UiCompat.getColorFromContext(context, R.color.wp_abnormal);
            }
            else
            {
                colorVal = UiCompat.getColorFromContext(context, R.color.wp_Black);
            }
        }
        else
        {
            colorVal = UiUtil.getColorFromAttribute(context, R.attr.wpTextColorLightButton);
        }

        return colorVal;
    }

    public static String getAccountNumberText(Context context, Account account)
    {
        // Null in means null out, matching getAccountSummaryText.
        if (account == null) { return null; }

        return context.getResources().getString(R.string.wp_billing_accountnumber, account.getAccountId());
    }

    /**
     * Gets the {@code Intent} for the billing handler to be called.
     * <p/>
     * This may be a jumped web workflow or native MyChart billing, depending on server configuration.
     * @param context A context to use in creating the {@code Intent}.
     * @param alert The {@link BaseAlert} that tapped.
     * @return An {@code Intent} for the appropriate billing workflow.
     */
    public static Intent getBillingIntent(Context context, BaseAlert alert)
    {
        return getBillingIntent(context, alert.getPatientIndex());
    }

    /**
     * Gets the {@code Intent} for the billing handler to be called.
     * <p/>
     * This may be a jumped web workflow or native MyChart billing, depending on server configuration.
     * @param context A context to use in creating the {@code Intent}.
     * @param patientIndex The index of the patient to whom this billing message is addressed
     * @return An {@code Intent} for the appropriate billing workflow.
     */
    public static Intent getBillingIntent(Context context, int patientIndex)
    {
        Intent intent;
        // Web billing is checked first, so it wins whenever both web and native checks would pass.
        if (isWebBillingEnabled())
        {
            intent = WebBillingSummaryActivity.createIntent(context, patientIndex);
        }
        else
        {
            intent = BillingActivity.createIntent(context, patientIndex);
        }
        return intent;
    }

    public static boolean isNativeBillingEnabled()
    {
        // Native billing needs the feature on and mobile-optimized web off; this is not the exact
        // opposite of isWebBillingEnabled, which checks the jump setting for proxy or non-proxy
        // users.
        return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_BILLING) && !WebLoginHelper.isMobileOptimizedWebEnabled();
    }

    public static boolean isWebBillingEnabled()
    {
        return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_BILLING) && WebLoginHelper.isMobileOptimizedJumpEnabled(Session.isUserProxy());
    }
}
