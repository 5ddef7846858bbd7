/*
 * Shows recent payments as list rows through BaseViewHolderAdapter. createViewHolder looks up a
 * row's three text views once and keeps them in a PaymentViewHolder, and bindViewHolder later
 * fills that holder from one RecentPayment. The row layout passed to the constructor must contain
 * the three RecentPaymentListItem view IDs.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class RecentPaymentListAdapter extends BaseViewHolderAdapter<RecentPayment>
{
    public RecentPaymentListAdapter(@NonNull Context context, @LayoutRes int id, @NonNull List<RecentPayment> recentPayments)
    {
        super(context, id, recentPayments);
    }

    @Override
    protected Object createViewHolder(View v)
    {
        //Create view holder for this row
        PaymentViewHolder ret = new PaymentViewHolder();
        ret.title = (TextView) v.findViewById(R.id.RecentPaymentListItem_Title);
        ret.subTitle = (TextView) v.findViewById(R.id.RecentPaymentListItem_SubTitle);
        ret.amount = (TextView) v.findViewById(R.id.RecentPaymentListItem_PaymentAmount);

        return ret;
    }

    @Override
    protected void bindViewHolder(int position, RecentPayment item, Object viewHolder, Context context)
    {
        PaymentViewHolder holder = (PaymentViewHolder) viewHolder;

        // The date is formatted in the DATE style and passed with the payment source as the two
        // format arguments of the title string, so the title's wording and order come from that
        // resource.
        String date = DateUtil.formatStyled(context, item.getDate(), DateUtil.DateStyle.DATE);
        holder.title.setText(getContext().getString(R.string.wp_billing_past_payment_title, date, item.getSource()));
        holder.subTitle.setText(item.getDescription());
        holder.amount.setText(CurrencyFormatter.format(item.getAmount()));
    }


    /**
     * Holds the looked-up views so binding a reused row does not repeat the findViewById calls.
     */
    private static class PaymentViewHolder
    {
        TextView title;
        TextView subTitle;
        TextView amount;
    }
}
