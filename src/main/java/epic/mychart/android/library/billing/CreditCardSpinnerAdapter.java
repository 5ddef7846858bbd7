/*
 * Feeds a spinner with the account's stored cards, followed by one extra row for adding a new
 * card. getCount is therefore the card count plus one, and the last position maps to no card. Each
 * row reuses a recycled view and a holder cached in its tag. bindCard or bindAddCardRow then sets
 * every child's visibility explicitly, because a recycled row may last have shown the other kind.
 * Only the drop-down list marks the card at m_selectedIndex, with a checkbox tinted in the server
 * accent color.
 */
package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * A {@link SpinnerAdapter}-complaint adapter for loading the cards stored on an account.
 */
public class CreditCardSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    ///
    /// Fields
    ///

    private List<CreditCard> m_cards;
    /**
     * Position whose drop-down row shows the checkbox. It defaults to 0, the first card, until
     * setSelectedIndex is called.
     */
    private int m_selectedIndex;
    private Activity m_activity;

    ///
    /// Internal Helper Classes
    ///

    private static class CreditCardViewHolder
    {
        final View itemView;
        final TextView titleText;
        final TextView last4Text;
        final TextView expirationText;
        final TextView addCardLabel;
        final TextView selectedCheckbox;
        final ImageView brandImage;

        public CreditCardViewHolder(View view)
        {
            itemView = view;

            brandImage = (ImageView)view.findViewById(R.id.CreditCardListItem_Brand);
            titleText = (TextView)view.findViewById(R.id.CreditCardListItem_Title);
            last4Text = (TextView)view.findViewById(R.id.CreditCardListItem_Last4Digits);
            expirationText = (TextView)view.findViewById(R.id.CreditCardListItem_ExpirationDate);
            selectedCheckbox = (TextView)view.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox);
            addCardLabel = (TextView)view.findViewById(R.id.CreditCardListItem_AddCardLabel);

        }
    }

    ///
    /// Constructors
    ///

    public CreditCardSpinnerAdapter(List<CreditCard> cards, Activity activity)
    {
        m_cards = cards;
        m_activity = activity;
    }

    ///
    /// Getters
    ///

    @Override
    public int getCount()
    {
        // Example: two cards give a count of 3, with positions 0 and 1 as cards and position 2 as
        // the add-card row.
        return m_cards.size()+1;
    }

    public CreditCard getCard(int position)
    {
        // The add-card position, equal to the list size, returns null instead of indexing past the
        // end.
        if (position < m_cards.size()) {
            return m_cards.get(position);
        }

        return null;
    }

    @Override
    public Object getItem(final int position)
    {
        return getCard(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    ///
    /// Getters
    ///

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        //The none exists option should not be selected
        boolean isSelected = !isAddCardPosition(position) && (position == m_selectedIndex);
        // isSelected above excludes the add-card row, even when m_selectedIndex equals its
        // position.
        return getRowView(position, convertView, parent, isSelected);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // The collapsed spinner always shows the row without the checkbox.
        return getRowView(position, convertView, parent, false);
    }

    /**
     * Inflates the view for the given row, using a selected state if isSelected is set.
     */
    public View getRowView(int position, View convertView, ViewGroup parent, boolean isSelected)
    {
        View rowView = inflateRowIfNeeded(convertView, parent);
        CreditCardViewHolder holder = getHolder(rowView);

        if (isAddCardPosition(position))
        {
            bindAddCardRow(holder);
        }
        else
        {
            // Any position other than the add-card row is a valid index into m_cards here.
            CreditCard card = m_cards.get(position);
            bindCard(holder, card, isSelected);
        }

        return rowView;
    }

    ///
    /// View Helpers
    ///


    private void bindCard(CreditCardViewHolder holder, CreditCard card, boolean isSelected)
    {
        if (card != null)
        {
            holder.titleText.setText(card.getBrand().getName());
            holder.expirationText.setText(m_activity.getString(R.string.wp_billing_creditcardexpirationdate,
                    card.getExpirationMonth(), card.getExpirationYear()));
            holder.last4Text.setText(m_activity.getString(R.string.wp_billing_creditcardlastfour, card.getLastFourDigits()));

            String cardBrand = card.getBrand().getIdString();
            // The brand id string must parse as an integer. Ids without a drawable, meaning
            // anything outside 1 to 5, return 0 and hide the image.
            int resId = BillingUtil.getCardTypeDrawable(Integer.parseInt(cardBrand));
            if (resId != 0)
            {
                holder.brandImage.setVisibility(View.VISIBLE);
                holder.brandImage.setImageResource(resId);
            }
            else
            {
                holder.brandImage.setVisibility(View.GONE);
            }

            if (isSelected)
            {
                holder.selectedCheckbox.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.selectedCheckbox.setVisibility(View.GONE);
            }

            // Resets every field an earlier add-card binding may have hidden. The add-card label
            // is made INVISIBLE rather than GONE, so it still keeps its space.
            holder.itemView.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.expirationText.setVisibility(View.VISIBLE);
            holder.last4Text.setVisibility(View.VISIBLE);
            holder.addCardLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            // A null card hides the whole row, but as INVISIBLE it still takes up space in the
            // list.
            holder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the holder to understand that the view is for adding a new card.
     */
    public void bindAddCardRow(CreditCardViewHolder holder)
    {
        // Mirrors bindCard: the card fields are GONE and only the label shows, so this row never
        // displays the checkbox.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.brandImage.setVisibility(View.GONE);
        holder.selectedCheckbox.setVisibility(View.GONE);
        holder.titleText.setVisibility(View.GONE);
        holder.expirationText.setVisibility(View.GONE);
        holder.last4Text.setVisibility(View.GONE);
        holder.addCardLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates {@code convertView} if required.
     */
    public View inflateRowIfNeeded(View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = m_activity.getLayoutInflater();
            // Inflated against parent without attaching, so the layout params come from the
            // spinner's list.
            convertView = inflater.inflate(R.layout.wp_bil_credit_card_list_item, parent, false);
        }

        return convertView;
    }

    /**
     * Gets the associated holder for the given row.
     */
    public CreditCardViewHolder getHolder(View rowView)
    {
        // The holder is cached in the view's tag, so findViewById and the checkbox styling run
        // once per inflated row, not on every bind.
        CreditCardViewHolder holder = (CreditCardViewHolder)rowView.getTag();

        if (holder == null)
        {
            holder = new CreditCardViewHolder(rowView);
            styleSelectedCheckbox(holder);
            rowView.setTag(holder);
        }

        return holder;
    }

    ///
    /// Styling
    ///

    private void styleSelectedCheckbox(CreditCardViewHolder holder)
    {
        // The checkbox text color follows the server accent color, read from Session when the
        // holder is created.
        holder.selectedCheckbox.setTextColor(Session.getServerAccentColor());
    }

    ///
    /// Setters
    ///

    public void setSelectedIndex(int selectedIndex) { this.m_selectedIndex = selectedIndex; }

    ///
    /// Inline getters
    ///

    public boolean isAddCardPosition(int position) { return position == m_cards.size(); }
}
