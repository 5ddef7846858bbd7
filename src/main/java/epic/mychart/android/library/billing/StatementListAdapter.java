package epic.mychart.android.library.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.customviews.ReadIndicatorView;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/**
 * Lists statements by date and balance; unviewed statements are shown in bold with an unread
 * indicator.
 */
public class StatementListAdapter extends BaseViewHolderAdapter<Statement>
{
    private final boolean selectable;

    /**
     * Creates a StatementListAdapter.
     * @param context The context.
     * @param resourceId The layout resource ID.
     * @param items The list of items to be displayed.
     * @param isSelectable Whether the rows can be selected.
     */
    public StatementListAdapter(@NonNull Context context, @LayoutRes int resourceId, @NonNull List<Statement> items, boolean isSelectable)
    {
        super(context, resourceId, items);
        this.selectable = isSelectable;
    }

    @Override
    protected Object createViewHolder(View v)
    {
        //Create view holder for this row
        StatementViewHolder ret = new StatementViewHolder();
        ret.readIndicator = (ReadIndicatorView) v.findViewById(R.id.StatementListItem_ReadIndicator);
        ret.title = (TextView) v.findViewById(R.id.StatementListItem_Title);
        ret.amount = (TextView) v.findViewById(R.id.StatementListItem_Amount);
        ret.itemView = v;

        return ret;
    }

    @Override
    protected void bindViewHolder(int position, Statement item, Object viewHolder, Context context)
    {
        StatementViewHolder holder = (StatementViewHolder) viewHolder;

        // A clickable row view takes the tap itself, so rows that can't be selected never reach
        // the list's item click listener.
        if (!selectable)
        {
            holder.itemView.setClickable(true);
            holder.itemView.setBackgroundResource(0);
        }

        // The read indicator is optional, so a row layout without the
        // StatementListItem_ReadIndicator view still binds.
        if (holder.readIndicator != null)
        {
            holder.readIndicator.setIndicatorStyle(ReadIndicatorView.IndicatorStyle.ENVELOPE);
            holder.readIndicator.setReadStatus(item.isViewed());
        }

        //Format the small date for this item
        String smallDate = DateUtil.formatStyled(getContext(), item.getDate(), DateUtil.DateStyle.MEDIUM);

        holder.title.setText(smallDate);
        // Bold marks unviewed statements; the amount below follows the same rule so both stay
        // consistent on a recycled row.
        holder.title.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
        String contentDescription;
        // The spoken description differs for read and unread statements, because bold text alone
        // is not announced.
        if (item.isViewed())
            contentDescription = getContext().getString(R.string.wp_billing_voiceover_statement_title, smallDate);
        else
            contentDescription = getContext().getString(R.string.wp_billing_voiceover_statement_title_unread, smallDate);
        holder.title.setContentDescription(contentDescription);
        holder.amount.setText(CurrencyFormatter.format(item.getBalance()));

        holder.amount.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
    }

    //region Private Helper Classes

    /**
     * A ViewHolder for this row of the ListView
     */
    private static class StatementViewHolder
    {
        ReadIndicatorView readIndicator;
        TextView title;
        TextView amount;

        View itemView;
    }

    //endregion
}
