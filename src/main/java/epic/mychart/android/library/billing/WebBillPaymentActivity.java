/*
 * Runs a BILL_PAYMENT, VISIT_PAYMENT or RX_REFILL payment workflow in a JavaScript web view and
 * reports its end as an activity result. Each of the three static factories stores a PaymentType
 * value under "BillingMode" and a list of query parameters under "ExtraParameters".
 * readIntentExtras turns that value back into billingMode, picks the title and loads the matching
 * web page with those parameters. billingMode then decides what onWorkflowComplete and
 * onWorkflowCompleteAndClose put in the result.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.webapp.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;

public class WebBillPaymentActivity extends JavaScriptWebViewActivity
{
    private BillingUtil.PaymentType billingMode;

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // The menu type is set before the page loads.
        super.menuType = MENU_CLOSE;

        loadingContainer = findViewById(R.id.Loading_Container);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The int stored by a factory through getValue is turned back into the enum here;
            // billingMode then drives the title, the web mode and the result extras.
            billingMode = BillingUtil.PaymentType.valueOf(getIntent().getExtras().getInt("BillingMode"));
        }

        switch (billingMode)
        {
            case BILL_PAYMENT:
                // Bill and visit payments share one title; RX_REFILL takes its title from the
                // branding strings.
                title = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case VISIT_PAYMENT:
                title = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case RX_REFILL:
                title = BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillBillingPaymentTitle);
                break;
            default:
                break;
        }

        ArrayList<Parameter> extraParameters = intent.getParcelableArrayListExtra("ExtraParameters");
        // The page for the mode loads with the parameters its factory built, e.g. "csn" for a
        // visit payment.
        loadWebPage(billingMode.getWebMode(), extraParameters, true);
    }

    @Override
    protected void initWebView()
    {
        // Applies the title chosen in readIntentExtras.
        setTitle(title);
    }

    @Override
    protected void onWorkflowComplete(Uri uri)
    {
        super.onWorkflowComplete(uri);
        // Visit payments report "CopayPaymentMade" through setActivityResult, and bill payments
        // report "AccountPaymentMade" with result code 101; RX_REFILL adds nothing here and
        // reports on close instead.
        if(billingMode == BillingUtil.PaymentType.VISIT_PAYMENT)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("CopayPaymentMade", true);
            setActivityResult(true, resultIntent);
        }
        else if(billingMode == BillingUtil.PaymentType.BILL_PAYMENT)
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("AccountPaymentMade", true);
            setResult(101, resultIntent);
        }
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri endWorkflowUri)
    {
        Set<String> endWorkflowParams = endWorkflowUri.getQueryParameterNames();
        // Only RX_REFILL endings that carry a "success" query parameter set a result; every other
        // ending goes straight to logoutAndExit.
        if(billingMode == BillingUtil.PaymentType.RX_REFILL && endWorkflowParams.contains("success"))
        {
            // "true" in any case counts as success; a success without an "evpid" parameter sets no
            // result at all.
            if(endWorkflowUri.getQueryParameter("success").equalsIgnoreCase("true"))
            {
                //Need to grab the information to send to RxRefill
                if(endWorkflowParams.contains("evpid"))
                {
                    CreditCard selectedCard = new CreditCard();
                    Category c = new Category();
                    c.setIdString(endWorkflowUri.getQueryParameter("brand"));
                    selectedCard.setBrand(c);
                    // The card ID comes back under the same "evpid" key that createRxRefillIntent
                    // sends, and it must be a decimal int for parseInt.
                    selectedCard.setCardId(Integer.parseInt(endWorkflowUri.getQueryParameter("evpid")));
                    selectedCard.setExpirationMonth(endWorkflowUri.getQueryParameter("expmm"));
                    selectedCard.setExpirationYear(endWorkflowUri.getQueryParameter("expyy"));
                    try
                    {
                        // URL-decoded as UTF-8, so a name sent as "Card+Holder" or "Card%20Holder"
                        // becomes "Card Holder".
                        selectedCard.setCardHolderName(java.net.URLDecoder.decode(endWorkflowUri.getQueryParameter("name"), "UTF-8"));
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        showServerError();
                    }

                    //Return the selected card.
                    Intent resultIntent = getIntent();
                    // The launching intent is reused as the result, so its original extras travel
                    // back along with success and the selected card.
                    resultIntent.putExtra("success", true);
                    resultIntent.putExtra("SelectedCard", selectedCard);
                    setResult(RESULT_OK, resultIntent);
                }
            }
            else
            {
                Intent resultIntent = getIntent();
                // A failed workflow still returns RESULT_OK, with success set to false, so the
                // caller must check this extra rather than the result code.
                resultIntent.putExtra("success", false);
                setResult(RESULT_OK, resultIntent);
            }
        }

        // Runs for every ending, after any result has been set.
        logoutAndExit();
    }

    public static Intent createBillPaymentIntent(Context context, BillSummary summary)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtil.PaymentType.BILL_PAYMENT.getValue());

        ArrayList<Parameter> extraParameters = new ArrayList<>();
        extraParameters.add(new Parameter("id", summary.getAccount().getAccountId()));
        // The account type's value is offset by one for the context parameter, e.g. a value
        // of 0 is sent as "1".
        extraParameters.add(new Parameter("context", String.valueOf(summary.getBillingAccountType().getValue() + 1)));
        intent.putParcelableArrayListExtra("ExtraParameters", extraParameters);

        return intent;
    }

    public static Intent createRxRefillIntent(Context context, String rxOrder, String selectedCardId)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtil.PaymentType.RX_REFILL.getValue());

        ArrayList<Parameter> extraParameters = new ArrayList<>();
        // The refill order goes as "deptid" and the chosen card as "evpid"; the close handler
        // reads "evpid" back as the card ID.
        extraParameters.add(new Parameter("deptid", rxOrder));
        extraParameters.add(new Parameter("evpid", selectedCardId));
        intent.putParcelableArrayListExtra("ExtraParameters", extraParameters);

        return intent;
    }

    public static Intent createVisitPaymentIntent(Context context, String csn)
    {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra("BillingMode", BillingUtil.PaymentType.VISIT_PAYMENT.getValue());

        ArrayList<Parameter> extraParameters = new ArrayList<>();
        extraParameters.add(new Parameter("csn", csn));
        intent.putParcelableArrayListExtra("ExtraParameters", extraParameters);

        return intent;
    }

    @Override
    protected boolean handleOutsideWebView(Uri subUri)
    {
        Set<String> queryKeys = subUri.getQueryParameterNames();
        if(queryKeys.contains("mode") && subUri.getQueryParameter("mode") != null)
        {
            // A "mode" of "accountsummary" in any case closes the activity while web billing is
            // disabled and returns false without calling the superclass; every other URL goes to
            // the superclass.
            String mode = subUri.getQueryParameter("mode").toLowerCase();

            //Don't display the summary in a web view if web billing is disabled
            if(!BillingUtil.isWebBillingEnabled() && mode.equalsIgnoreCase("accountsummary"))
            {
                onCloseSelected();
                return false;
            }
        }

        return super.handleOutsideWebView(subUri);
    }
}
