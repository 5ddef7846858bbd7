/*
 * Shows a provider's message preview as a chat bubble, with a photo, a name, the preview text, and
 * a bubble body and tail. bind looks up the child views on its first call. It then sets the texts,
 * loads a circular photo using two theme colors and a 1 dp size, and tints the tail and the bubble
 * background with the theme's faded container color.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

public class ProviderTextBubbleControl extends LinearLayout {
    private View messageBackground;
    private TextView messagePreview;
    private ImageView messageTail;
    private TextView nameText;
    private ProviderImageView photo;

    public ProviderTextBubbleControl(Context context) {
        super(context);
    }

    public ProviderTextBubbleControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ProviderTextBubbleControl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void bindViews() {
        this.photo = (ProviderImageView) findViewById(R.id.wp_person_photo);
        this.nameText = (TextView) findViewById(R.id.wp_person_name);
        this.messagePreview = (TextView) findViewById(R.id.wp_message_preview);
        this.messageTail = (ImageView) findViewById(R.id.wp_message_tail);
        this.messageBackground = findViewById(R.id.wp_message_background);
    }

    public void bind(ProviderTextBubbleViewModel providerTextBubbleViewModel) {
        if (this.nameText == null) {
            bindViews();
        }
        IPETheme ipeTheme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        this.nameText.setText(providerTextBubbleViewModel.getPersonName());
        this.messagePreview.setText(providerTextBubbleViewModel.getMessagePreview());
        // The preview is italic when the model reports no preview and normal otherwise; a null
        // typeface keeps the current font family with that style.
        this.messagePreview.setTypeface(null, providerTextBubbleViewModel.hasNoPreview() ? Typeface.ITALIC : Typeface.NORMAL);
        // The 1 dp size is converted to pixels and cast to int, which truncates: at a density of
        // 2.625 it becomes 2 px.
        this.photo.loadCircularImage(providerTextBubbleViewModel.getPersonImage(), providerTextBubbleViewModel.getPersonName(), providerTextBubbleViewModel.getPatientContext(), ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.THEMED_FADED_CONTAINER_BACK), ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BRAND_PRIMARY), (int) UiUtil.convertDpToPixels(getContext(), 1.0f));
        int bubbleColor = ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.THEMED_FADED_CONTAINER_BACK);
        // Loads the tail drawable from resources on each bind, then tints it with the bubble color
        // before setting it.
        Drawable drawable = getResources().getDrawable(R.drawable.wp_message_tail);
        UiUtil.setDrawableColor(drawable, bubbleColor);
        this.messageTail.setImageDrawable(drawable);
        // SRC_ATOP colors only the drawn pixels of the background and keeps its shape. The
        // layout's background view must have a background; a null background throws here.
        this.messageBackground.getBackground().setColorFilter(bubbleColor, PorterDuff.Mode.SRC_ATOP);
    }
}
