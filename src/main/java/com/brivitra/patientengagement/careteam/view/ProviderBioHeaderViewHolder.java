/*
 * Fills the header row of a provider bio from EncounterSpecificProviderBioDetails. bind derives
 * one provider color from the details and uses it for the circular photo, the featured pin
 * background, the in-room icon tint, and the name, role and separator. Each optional line (role,
 * member status, last in room) is shown only when its text is non-empty. The no-bio message
 * appears when the caller reports no further bio rows. The constructor only looks up child views,
 * and bind sets their contents and visibility on every call.
 */
package com.brivitra.patientengagement.careteam.view;

import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * View holder responsible for displaying a provider's bio header. It displays a provider's photo,
 * name, role, member status, in-room details and the featured badge.
 */
public class ProviderBioHeaderViewHolder extends RecyclerView.ViewHolder {
    private final ProviderImageView photoView;
    private final TextView nameView;
    private final TextView roleView;
    private final View separatorView;
    private final View featuredView;
    private final ImageView featuredImage;
    private final TextView memberStatusView;
    private final View lastInRoomTimeView;
    private final TextView lastInRoomTimeText;
    private final ImageView lastInRoomTimeImage;
    private final TextView noBioTextView;

    /**
     * Constructor for the ProviderBioHeaderViewHolder.
     *
     * @param itemView The view for the holder
     */
    public ProviderBioHeaderViewHolder(final View itemView) {
        // Child views are looked up once here, so each bind on a recycled holder reuses them.
        super(itemView);
        photoView = (ProviderImageView) itemView.findViewById(R.id.wp_careteam_providerbio_header_image);
        nameView = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_name);
        roleView = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_role);
        separatorView = itemView.findViewById(R.id.wp_careteam_providerbio_header_separator);
        featuredView = itemView.findViewById(R.id.wp_careteam_providerbio_header_featured_view);
        featuredImage = (ImageView) itemView.findViewById(R.id.wp_careteam_providerbio_header_featured_image);
        memberStatusView = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_member_status);
        lastInRoomTimeView = itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_view);
        lastInRoomTimeText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_text);
        lastInRoomTimeImage = (ImageView) itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_image);
        noBioTextView = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_no_bio_text_view);
    }

    /**
     * Binds the view holder to the provider bio header details.
     *
     * @param details        Object representing this provider's bio header details
     * @param isFeatured     whether the given provider is featured
     * @param hasBioDetails  whether the provider has additional information besides name, specialty and badges
     * @param patientContext Current patient's context
     */
    public void bind(final EncounterSpecificProviderBioDetails details, final boolean isFeatured, final boolean hasBioDetails, final PatientContext patientContext) {
        // Resolved once and reused for every colored element below, so they all match.
        int providerColor = details.getColor(photoView.getContext());
        photoView.loadCircularImage(details, details.getName(), patientContext, providerColor, 3, Color.WHITE);
        nameView.setText(details.getName());

        String role = details.getRolesText(roleView.getContext());
        if (!StringUtils.isNullOrEmpty(role)) {
            roleView.setVisibility(View.VISIBLE);
            roleView.setText(role);
        } else {
            roleView.setVisibility(View.GONE);
        }

        //Set featured status
        featuredView.setVisibility(isFeatured ? View.VISIBLE : View.GONE);
        // The pin drawable is rebuilt on every bind, even when the featured view is hidden. It is
        // built from the provider color and white.
        Bitmap pin = BitmapFactory.decodeResource(featuredImage.getResources(), R.drawable.wp_careteam_featured_provider_pin);

        CircularBitmapDrawable featuredDrawable = new CircularBitmapDrawable(featuredImage.getContext(), pin, ' ',
                providerColor, featuredImage.getResources().getColor(R.color.wp_White), 2f);
        featuredImage.setImageDrawable(featuredDrawable);

        // Member status and last-in-room text are both built with the patient context. Null or
        // empty text hides the matching line.
        String memberStatus = details.getMemberSinceText(memberStatusView.getContext(), patientContext);
        if (!StringUtils.isNullOrEmpty(memberStatus)) {
            memberStatusView.setVisibility(View.VISIBLE);
            memberStatusView.setText(memberStatus);
        } else {
            memberStatusView.setVisibility(View.GONE);
        }

        String lastInRoomText = details.getLastInRoomText(lastInRoomTimeText.getContext(), patientContext);
        if (!StringUtils.isNullOrEmpty(lastInRoomText)) {
            lastInRoomTimeView.setVisibility(View.VISIBLE);
            lastInRoomTimeText.setText(lastInRoomText);
            lastInRoomTimeImage.setColorFilter(providerColor);
            // Member status text is set to grey while the last-in-room line is shown.
            memberStatusView.setTextColor(ContextCompat.getColor(memberStatusView.getContext(), R.color.wp_Grey));
        } else {
            lastInRoomTimeView.setVisibility(View.GONE);
        }

        // ProviderBioAdapter passes whether any question rows exist, so the no-bio message shows
        // exactly when the header is the only row.
        if (hasBioDetails) {
            noBioTextView.setVisibility(View.GONE);
        } else {
            noBioTextView.setVisibility(View.VISIBLE);
        }

        // Applied last, after all visibility changes above.
        nameView.setTextColor(providerColor);
        separatorView.setBackgroundColor(providerColor);
        roleView.setTextColor(providerColor);
    }
}
