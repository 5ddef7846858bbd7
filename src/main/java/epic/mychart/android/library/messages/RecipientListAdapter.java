/*
 * Shows message recipients in a single-choice list, one row per recipient with a checked text view
 * for the display name and, when the provider photo feature is on, the recipient's photo.
 * BaseViewHolderAdapter drives the row life cycle by asking createViewHolder for a holder for each
 * row view and then calling bindViewHolder with the recipient at that position.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderPhotoFeature;

import java.util.List;

/**
 * A list adapter for message recipients.
 */
public class RecipientListAdapter extends BaseViewHolderAdapter<MessageRecipient>
{
    public RecipientListAdapter(Context context, List<MessageRecipient> objects)
    {
        // Every row uses the single-choice provider item layout, which holds the photo view and
        // the checked text view.
        super(context, R.layout.wp_single_choice_list_provider_item, objects);
    }

    @Override
    protected Object createViewHolder(View viewItem)
    {
        // Reuses a holder already stored as the view's tag when there is one; otherwise a new
        // holder is built by looking up the two child views.
        RecipientViewHolder holder = (RecipientViewHolder) viewItem.getTag();
        if (holder == null)
        {
            holder = new RecipientViewHolder();
            holder.providerImage = (ProviderImageView) viewItem.findViewById(R.id.wp_provider_image);
            holder.nameView = (CheckedTextView) viewItem.findViewById(R.id.wp_checked_textview);
        }

        return holder;
    }

    @Override
    protected void bindViewHolder(int position, MessageRecipient recipient, Object viewHolder, Context context)
    {
        RecipientViewHolder holder = (RecipientViewHolder) viewHolder;
        holder.nameView.setText(recipient.getDisplayName());
        // When the provider photo feature is off, the image is hidden with GONE so the name takes
        // the full row width.
        if (ProviderPhotoFeature.isEnabled())
        {
            holder.providerImage.setVisibility(View.VISIBLE);
            holder.providerImage.loadImage(recipient, recipient.getDisplayName());
        }
        else
        {
            holder.providerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the two row views so binding does not look them up again.
     */
    private class RecipientViewHolder
    {
        public ProviderImageView providerImage;
        public CheckedTextView nameView;
    }
}
