/*
 * Binds one provider row of the care team list, with styling chosen by the provider's concrete
 * type. Encounter-specific providers get their own color, a circular photo that is dimmed when
 * they are neither current nor have a last-in-room time, and a pin icon when featured. Outpatient
 * providers get black text, a second role line holding the primary label, and an external badge
 * when external. Because holders are recycled, bind resets the icon and the first role line before
 * branching, and sets the name last for every provider.
 */
package com.brivitra.patientengagement.careteam.view;

import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Care team view holder responsible for displaying a single provider list item within the list of providers
 */
public class ProviderListItemViewHolder extends CareTeamViewHolder {
    private final ProviderImageView photoView;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView roleLine1View;
    private final TextView roleLine2View;
    private final TextView learnMoreButton;

    /**
     * Constructor for the ProviderListItemViewHolder.
     *
     * @param itemView The view to associate with this holder
     */
    public ProviderListItemViewHolder(final View itemView) {
        super(itemView);
        photoView = (ProviderImageView) itemView.findViewById(R.id.wp_careteam_providerlist_item_image);
        iconView = (ImageView) itemView.findViewById(R.id.wp_careteam_providerlist_item_icon);
        nameView = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_item_name);
        roleLine1View = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_item_role_line1);
        roleLine2View = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_item_role_line2);
        learnMoreButton = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_learn_more_button);
    }

    /**
     * Bind method that binds provider details to this view holder
     *
     * @param o Object containing the details of the provider to display.
     */
    @Override
    public void bind(final Object o, final PatientContext patientContext) {
        // Icons are invisible until provider-type specific logic is invoked
        iconView.setVisibility(View.INVISIBLE);

        // Anything that isn't an IListableProvider, including null, stops here after hiding the
        // icon, leaving the rest of the row as it was last bound.
        IListableProvider provider = o instanceof IListableProvider ? (IListableProvider) o : null;

        if (provider == null) {
            return;
        }

        String roleText = provider.getRolesText(roleLine1View.getContext());
        if (!StringUtils.isNullOrEmpty(roleText)) {
            roleLine1View.setText(roleText);
        } else {
            // Cleared rather than skipped, so text from a recycled row doesn't linger. The
            // outpatient branch reads this text to decide which line gets the primary label.
            roleLine1View.setText("");
        }

        if (provider instanceof EncounterSpecificListableProvider) {
            EncounterSpecificListableProvider encounterSpecificProvider = (EncounterSpecificListableProvider) provider;
            int providerColor = encounterSpecificProvider.getColor(photoView.getContext());
            nameView.setTextColor(providerColor);

            // Example: a provider who is not current and has no last-in-room time gets grey role
            // text and a 0.5 alpha photo. A current provider, or one with a last-in-room time,
            // gets black text and full alpha.
            if (!encounterSpecificProvider.isCurrent() && encounterSpecificProvider.getLastInRoom() == null) {
                roleLine1View.setTextColor(roleLine1View.getContext().getResources().getColor(R.color.wp_Grey));
            } else {
                roleLine1View.setTextColor(roleLine1View.getContext().getResources().getColor(R.color.wp_Black));
            }

            // Encounter-specific rows use only the first role line.
            roleLine2View.setVisibility(View.GONE);

            photoView.loadCircularImage(encounterSpecificProvider, encounterSpecificProvider.getName(), patientContext, providerColor, 3, Color.WHITE);

            if (!encounterSpecificProvider.isCurrent() && encounterSpecificProvider.getLastInRoom() == null) {
                photoView.setAlpha(0.5f);
            } else {
                photoView.setAlpha(1.0f);
            }

            // Non-featured encounter-specific providers keep the icon invisible, from the reset at
            // the top of bind.
            if (encounterSpecificProvider.isFeatured()) {
                Bitmap pin = BitmapFactory.decodeResource(iconView.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                CircularBitmapDrawable featuredDrawable = new CircularBitmapDrawable(iconView.getContext(), pin, ' ',
                        providerColor, iconView.getResources().getColor(R.color.wp_White), 2f);
                iconView.setImageDrawable(featuredDrawable);
                iconView.setContentDescription(iconView.getResources().getString(R.string.wp_care_team_member_featured_accessibility));
                iconView.setVisibility(View.VISIBLE);
            }

            // learnMoreButton is null when the layout has no such view, so it is set only when
            // found.
            if (learnMoreButton != null) {
                learnMoreButton.setText(R.string.wp_care_team_item_about_me_label);
                learnMoreButton.setContentDescription(learnMoreButton.getResources().getString(R.string.wp_care_team_member_show_bio_accessibility));
            }
        } else if (provider instanceof OutpatientProvider) {
            OutpatientProvider outpatientProvider = (OutpatientProvider) provider;

            nameView.setTextColor(nameView.getContext().getResources().getColor(R.color.wp_Black));
            roleLine2View.setVisibility(View.VISIBLE);

            String providerInfo = outpatientProvider.getPrimaryLabel();

            if (!StringUtils.isNullOrEmpty(roleLine1View.getText())) {
                roleLine2View.setText(providerInfo);
            } else {
                roleLine1View.setText(providerInfo);
                roleLine2View.setText("");
            }

            photoView.loadDefaultImage(outpatientProvider, outpatientProvider.getName(), patientContext);
            // Alpha is reset to full because a recycled holder may still carry the 0.5 dimming
            // from an encounter-specific row.
            photoView.setAlpha(1.0f);

            if (outpatientProvider.isExternalProvider()) {
                iconView.setImageDrawable(iconView.getResources().getDrawable(com.brivitra.patientengagement.core.R.drawable.wp_external_data_badge));
                iconView.setContentDescription(iconView.getResources().getString(R.string.wp_care_team_member_external_accessibility));
                iconView.setVisibility(View.VISIBLE);
            }

            if (learnMoreButton != null) {
                learnMoreButton.setText(R.string.wp_care_team_item_see_more_label);
            }
        }

        // Other IListableProvider types reach here with only the first role line and the name set.
        nameView.setText(provider.getName());
    }
}
