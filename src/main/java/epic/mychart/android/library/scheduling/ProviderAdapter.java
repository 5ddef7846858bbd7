package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.sharedmodel.Provider;

import java.util.List;

/**
 * A derivation of {@link BaseViewHolderAdapter} for formatting {@link Provider}s.
 */
public class ProviderAdapter extends BaseViewHolderAdapter<Provider>
{
    private class ProviderViewHolder
    {
        /**
         * The {@link ProviderImageView} for managing images in the view.
         */
        public ProviderImageView image;

        /**
         * The {@link CheckedTextView} display.
         */
        public CheckedTextView label;
    }

    /**
     * Creates a new instance of the {@link epic.mychart.android.library.scheduling.ProviderAdapter} class.
     *
     * @param context The context in which the adapter is being used.
     * @param items   The list of {@link Provider}s to display.
     */
    public ProviderAdapter(Context context, List<Provider> items)
    {
        super(context, R.layout.wp_single_choice_list_provider_item, items);
    }

    /**
     * Creates a new View Holder object for keeping track of the {@link CheckedTextView} resource.
     *
     * @param convertView The view that will be used as the source for the View Holder.
     * @return A View Holder containing a {@link CheckedTextView} resource.
     */
    @Override
    protected Object createViewHolder(View convertView)
    {
        // A holder stored in the view's tag is reused; a fresh one is built only for a view
        // without one.
        ProviderViewHolder viewHolder = (ProviderViewHolder) convertView.getTag();
        if (viewHolder == null)
        {
            viewHolder = new ProviderViewHolder();
            viewHolder.image = (ProviderImageView) convertView.findViewById(R.id.wp_provider_image);
            viewHolder.label = (CheckedTextView) convertView.findViewById(R.id.wp_checked_textview);
        }
        return viewHolder;
    }

    /**
     * Formats a {@link Provider} into the {@link CheckedTextView} resource.
     *
     * @param position The position of the item within the adapter's data set whose view is being returned.
     * @param provider The {@link Provider}.
     * @param holder   The {@link ProviderViewHolder}.
     * @param context  The {@link Context}.
     */
    @Override
    protected void bindViewHolder(int position, Provider provider, Object holder, Context context)
    {
        ProviderViewHolder viewHolder = (ProviderViewHolder) holder;
        String label = provider.getName();
        // Primary care providers get the branded PCP indicator merged into the label through a
        // string template.
        if (provider.isPcp())
        {
            String pcpIndicator = BrandingStrings.getString(getContext(), BrandingStrings.BrandingStringType.PCPIndicator);
            label = context.getString(R.string.wp_compose_templatepcp, label, pcpIndicator);
        }
        viewHolder.label.setText(label);

        // With provider photos disabled the image view is GONE, so the label takes its space.
        if(ProviderPhotoFeature.isEnabled())
        {
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.image.loadImage(provider, provider.getName());
        }
        else
        {
            viewHolder.image.setVisibility(View.GONE);
        }
    }
}
