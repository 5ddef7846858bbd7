/*
 * Fills one billing list row for each BillSummary. createViewHolder looks up the row's child views
 * once, and bindViewHolder writes a summary's data into those cached views. Whether the row is
 * enabled depends on the account type and on the patient's security flag for that type. The title
 * shows the effective amount to pay, and a second section shows the original amount only when the
 * two differ. The pay button appears only when the summary accepts payment, and it carries the
 * summary as its tag.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.List;

/**
 * Adapter that displays the BillSummary objects in a listView. Gets
 * initialized with a set of BillSummary objects which get displayed as a list. 
 *
 */
public class BillingListAdapter extends BaseViewHolderAdapter<BillSummary> {

    /**
     * Holds the row's views so that binding a reused row does not repeat the findViewById lookups.
     */
    private static class ViewHolder{
        TextView title;
        TextView serviceArea;
        TextView serviceType;
        TextView accountNumber;
        TextView dueBy;
        TextView outstandingAmount;
        TextView outstandingSubtitle;
        TextView payBillText;

        LinearLayout payBillButton;

        ImageView payBillIcon;

        View outstandingLayout;
        View rootView;
    }

    public BillingListAdapter(Context context, List<BillSummary> billSummaries) {
        super(context, R.layout.wp_bil_list_item, billSummaries);
    }


    @Override
    protected Object createViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView)view.findViewById(R.id.BillingListItem_Title);
        viewHolder.serviceArea = (TextView)view.findViewById(R.id.BillingListItem_ServiceArea);
        viewHolder.serviceType = (TextView)view.findViewById(R.id.BillingListItem_ServiceType);
        viewHolder.accountNumber = (TextView)view.findViewById(R.id.BillingListItem_AccountNumber);
        viewHolder.dueBy = (TextView)view.findViewById(R.id.BillingListItem_DueBy);
        viewHolder.outstandingLayout = view.findViewById(R.id.BillingListItem_OutstandingBalance);
        // The amount and subtitle are found inside the outstanding balance layout, not the whole
        // row, so that layout must contain both ids.
        viewHolder.outstandingAmount = (TextView)viewHolder.outstandingLayout.findViewById(R.id.BillingListItem_OutstandingBalanceAmount);
        viewHolder.outstandingSubtitle = (TextView)viewHolder.outstandingLayout.findViewById(R.id.BillingListItem_OutstandingBalanceSubTitle);
        viewHolder.payBillButton = (LinearLayout) view.findViewById(R.id.BillingListItem_PayBillTextButton);
        viewHolder.payBillIcon = (ImageView) view.findViewById(R.id.wp_billingListItem_buttonicon);
        // The pay text is looked up inside the pay button, so the button layout must contain that
        // id.
        viewHolder.payBillText = (TextView) viewHolder.payBillButton.findViewById(R.id.BillingListItem_PayBillText);
        viewHolder.rootView = view;
        return viewHolder;
    }

    @Override
    protected void bindViewHolder(int position, BillSummary data, Object holder, Context context) {
        final BillSummary billingSummary = data;
        final ViewHolder viewHolder = (ViewHolder)holder;

        // PB, HB and SBO accounts each check their own account-detail security point, and any
        // other account type is always disabled.
        switch(billingSummary.getBillingAccountType()){
            case PB:
                setupRowEnabled(viewHolder, "ACCOUNTDETAILS");
                break;
            case HB:
                setupRowEnabled(viewHolder, "HBACCOUNTDETAILS");
                break;
            case SBO:
                setupRowEnabled(viewHolder, "SBOACCOUNTDETAILS");
                break;
            default:
                // Same clickable-but-disabled state that setupRowEnabled sets when the patient
                // lacks the flag.
                viewHolder.rootView.setClickable(true);
                viewHolder.rootView.setEnabled(false);
        }

        viewHolder.title.setVisibility(View.VISIBLE);
        // Shows the amount to pay now. For example, an amount of 100 with an override of 80 gives
        // a title of 80, while the outstanding section below shows 100.
        final String titleText = CurrencyFormatter.format(billingSummary.getEffectiveAmount());
        viewHolder.title.setText(titleText);

        final int accountSummaryColor = BillingUtil.getAccountSummaryColor(getContext(), billingSummary);
        viewHolder.title.setTextColor(accountSummaryColor);

        final String accountSummaryText = BillingUtil.getAccountSummaryText(getContext(), billingSummary);
        viewHolder.dueBy.setText(accountSummaryText);

        viewHolder.serviceArea.setVisibility(View.VISIBLE);
        viewHolder.serviceArea.setText(billingSummary.getAccount().getServiceAreaName());
        // SBO rows hide the service type. Because holders are reused, both branches set visibility
        // so a row does not keep the previous item's state.
        if(billingSummary.getBillingAccountType() != BillSummary.BillingAccountType.SBO) {
            viewHolder.serviceType.setVisibility(View.VISIBLE);
            final int accountTypeDescription = BillingUtil.getAccountTypeStringRes(billingSummary.getBillingAccountType());
            viewHolder.serviceType.setText(accountTypeDescription);
        } else {
            viewHolder.serviceType.setVisibility(View.GONE);
        }
        viewHolder.serviceArea.setTextColor(Session.getServerAccentColor());
        viewHolder.serviceType.setTextColor(Session.getServerAccentColor());

        final String accountNumberText = BillingUtil.getAccountNumberText(getContext(), billingSummary.getAccount());
        viewHolder.accountNumber.setText(accountNumberText);

        // For example, an amount of 100 and a payment plan due of 25 with no override do not
        // match, so the 100 is shown here. If both amounts are null they match and the section is
        // hidden.
        if(!billingSummary.hasMatchingAmounts()){
            viewHolder.outstandingLayout.setVisibility(View.VISIBLE);
            viewHolder.outstandingAmount.setText(CurrencyFormatter.format(billingSummary.getAmount()));
        } else {
            viewHolder.outstandingLayout.setVisibility(View.GONE);
        }

        if (billingSummary.getAcceptPayment()) {
            // The USA locale gets a different pay icon than other locales.
            int drawableResource = LocaleUtil.isUsaLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world;
            Drawable payCardIconDrawable = ContextCompat.getDrawable(getContext(), drawableResource);
            // The dimension is read as a float and truncated to whole pixels, and it sets a square
            // bound for the icon.
            int size = (int) context.getResources().getDimension(R.dimen.wp_card_button);
            payCardIconDrawable.setBounds(0, 0, size, size);
            ViewUtil.tintDrawableWithBrand(payCardIconDrawable);

            viewHolder.payBillText.setTextColor(Session.getServerAccentColor());
            viewHolder.payBillIcon.setImageDrawable(payCardIconDrawable);
            viewHolder.payBillButton.setVisibility(View.VISIBLE);
            // The tag lets whatever handles the button tell which summary the row belongs to.
            viewHolder.payBillButton.setTag(billingSummary);
        }
        else{
            viewHolder.payBillButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the row's clickable and enabled state depending on whether the patient
     * has the security point for the given account detail mode.
     *
     * @param viewHolder
     * @param securityPoint  account detail security point to check
     */
    private void setupRowEnabled(final ViewHolder viewHolder, final String securityPoint) {
        // With the flag, the row is enabled and not clickable. Without it, the row is disabled but
        // still clickable.
        if (Session.hasPatientFlag(securityPoint, Session.getPatient())) {
            viewHolder.rootView.setClickable(false);
            viewHolder.rootView.setEnabled(true);
        } else {
            viewHolder.rootView.setClickable(true);
            viewHolder.rootView.setEnabled(false);
        }
    }
}
