/*
 * Backs a spinner of payment amounts from a fixed list. The drop-down row shows each label with
 * its amount formatted by CurrencyFormatter, or the configurable empty text when the amount is
 * null. The collapsed view is built from a fresh drop-down row whose amount TextView is detached
 * and returned on its own.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.List;

/**
 * A {@link SpinnerAdapter}-complaint adapter for loading the amounts a patient might be interested in paying.
 */
public class PaymentAmountAdapter extends BaseAdapter implements SpinnerAdapter
{
    ///
    /// Fields
    ///

    private final Activity activity;
    private final List<PaymentAmount> items;
    private String emptyAmountText;

    ///
    /// Constructors
    ///

    public PaymentAmountAdapter(List<PaymentAmount> items, Activity activity)
    {
        this.items = items;
        this.activity = activity;
    }

    ///
    /// Getters
    ///

    @Override
    public int getCount()
    {
        return items.size();
    }

    public PaymentAmount getItemAt(int position)
    {
        return items.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    ///
    /// View Creators
    ///

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        PaymentAmountViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new PaymentAmountViewHolder();
            LayoutInflater viewInflater = activity.getLayoutInflater();
            convertView = viewInflater.inflate(R.layout.wp_bil_payment_amount_list_item, parent, false);
            viewHolder.titleText = (TextView)convertView.findViewById(R.id.PaymentAmountListItem_Title);
            viewHolder.amountText = (TextView)convertView.findViewById(R.id.PaymentAmountListItem_Amount);
            // The holder stored in the tag lets recycled rows skip findViewById.
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (PaymentAmountViewHolder)convertView.getTag();
        }

        PaymentAmount item = items.get(position);

        // A null entry in the list hides both texts instead of failing.
        if (item != null)
        {
            viewHolder.titleText.setVisibility(View.VISIBLE);
            viewHolder.amountText.setVisibility(View.VISIBLE);

            viewHolder.titleText.setText(item.getLabel());

            if (item.getAmount() != null)
            {
                viewHolder.amountText.setText(CurrencyFormatter.format(item.getAmount()));
            }
            else
            {
                // With no empty text set, or an empty one, the amount is set to an empty string,
                // so a recycled row never keeps an older amount.
                String emptyText = TextHelper.isNullOrEmpty(emptyAmountText) ? "" : emptyAmountText;
                viewHolder.amountText.setText(emptyText);
            }
        }
        else
        {
            viewHolder.titleText.setVisibility(View.GONE);
            viewHolder.amountText.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new row is inflated each time. The view returned by the
        // previous call was removed from its row and carries no holder tag of its own.
        View rootView = getDropDownView(position, null, parent);
        PaymentAmountViewHolder viewHolder = (PaymentAmountViewHolder)rootView.getTag();
        ((ViewGroup)viewHolder.amountText.getParent()).removeView(viewHolder.amountText);

        // The amount view is removed from its parent first because a view can have only one
        // parent. The spinner then shows only the amount, without the label.
        return viewHolder.amountText;
    }

    ///
    /// Setters
    ///

    public void setEmptyAmountText(String emptyAmountText) { this.emptyAmountText = emptyAmountText; }

    ///
    /// Internal classes
    ///

    /**
     * Retains all the native elements if each item on an XML list.
     */
    private static class PaymentAmountViewHolder
    {
        TextView titleText;
        TextView amountText;
    }
}
