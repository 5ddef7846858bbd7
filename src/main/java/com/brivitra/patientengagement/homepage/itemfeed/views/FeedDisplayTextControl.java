/*
 * Shows a feed item's main text, an optional subtext, a main icon with an optional sub icon, and
 * an info icon that opens a popup about the source organization. bind looks up the child views on
 * its first call, clears any earlier subtext, loads both icons and wires the info icon when the
 * item has care-everywhere information. The public text and icon setters work on the looked-up
 * views, so they need bind to have run first. setStyle only changes the control's own background
 * and padding.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedDisplayTextControl extends LinearLayout {
    private TextView displayText;
    private ImageView h2gIcon;
    private ImageLoaderImageView feedIcon;
    private View iconContainer;
    private ImageLoaderImageView subIcon;
    private TextView subDisplayText;
    /**
     * The display text's typeface from the layout, captured on the first bind. It is restored
     * whenever text is set without a typeface or is cleared.
     */
    private Typeface typeface;

    /**
     * NEUTRAL has no case of its own in setStyle; it falls to the default branch, which removes
     * the background.
     */
    public enum BannerTone {
        NEUTRAL,
        SUCCESS,
        WARNING
    }

    public FeedDisplayTextControl(Context context) {
        super(context);
    }

    public FeedDisplayTextControl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedDisplayTextControl(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void bindViews() {
        this.displayText = (TextView) findViewById(R.id.wp_feed_display_string);
        this.subDisplayText = (TextView) findViewById(R.id.wp_feed_sub_display_string);
        this.typeface = this.displayText.getTypeface();
        this.feedIcon = (ImageLoaderImageView) findViewById(R.id.wp_feed_icon);
        this.h2gIcon = (ImageView) findViewById(R.id.wp_feed_h2g);
        this.subIcon = (ImageLoaderImageView) findViewById(R.id.wp_feed_sub_icon);
        this.iconContainer = findViewById(R.id.wp_feed_icon_container);
    }

    /**
     * feedItem must be non-null. Both icons are read from the item on each bind.
     */
    public void bind(final FeedItem feedItem) {
        if (this.displayText == null) {
            bindViews();
        }
        setDisplayText(feedItem.getDisplayText());
        // Clears subtext left from an earlier setDisplayTextWithSubtext call.
        setSubDisplayText(null);
        this.feedIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The main icon must be set before the sub icon, because setSubIconImageView checks the
        // container visibility that setFeedIconImageView sets.
        setFeedIconImageView(feedItem.getIcon(getContext()));
        setSubIconImageView(feedItem.getSubicon(getContext()));
        if (feedItem.getCareEverywhereInformation() != null) {
            this.h2gIcon.setVisibility(View.VISIBLE);
            this.h2gIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The organization info is built from the item when the click happens.
                    FeedDisplayTextControl.this.showH2GPopup(view.getContext(), new PEOrganizationInfo(feedItem.getCareEverywhereInformation()));
                }
            });
        } else {
            this.h2gIcon.setVisibility(View.GONE);
            this.h2gIcon.setOnClickListener(null);
        }
    }

    /**
     * Wraps the single organization in a list for the popup. The popup is shown only when the
     * context is a FragmentActivity; with any other context, nothing is shown.
     */
    public void showH2GPopup(Context context, PEOrganizationInfo organizationInfo) {
        List<PEOrganizationInfo> organizations = new ArrayList<>();
        organizations.add(organizationInfo);
        DialogFragment popup = H2GDataSourceFragment.newInstance(organizations, context.getResources().getString(R.string.wp_home_information_from), true, false);
        FragmentManager supportFragmentManager = null;
        if (context instanceof FragmentActivity) {
            supportFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        }
        if (supportFragmentManager != null) {
            popup.show(supportFragmentManager, "h2g2_pop_up");
        }
    }

    /**
     * With a sub icon but no main icon, the icon container is GONE. In that case the main icon
     * gets a transparent drawable and the container is shown, so the sub icon still has its space.
     * A null source hides only the sub icon.
     */
    private void setSubIconImageView(IImageDataSource iImageDataSource) {
        if (iImageDataSource != null) {
            // Keep the icon area visible with a transparent placeholder so the sub icon has room.
            if (this.iconContainer.getVisibility() == View.GONE) {
                this.feedIcon.setVisibility(View.VISIBLE);
                this.iconContainer.setVisibility(View.VISIBLE);
                this.feedIcon.setImage(new ColorDrawable(getContext().getResources().getColor(R.color.wp_Transparent)));
            }
            this.subIcon.setVisibility(View.VISIBLE);
            this.subIcon.loadImage(iImageDataSource, null, null, null, null);
            return;
        }
        this.subIcon.setVisibility(View.GONE);
    }

    /**
     * Whatever the tone, padding of wp_general_margin is set on all four sides, including for
     * NEUTRAL.
     */
    public void setStyle(BannerTone bannerTone) {
        IPETheme ipeTheme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        switch (bannerTone) {
            case SUCCESS:
                setBackgroundColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BANNER_POSITIVE_BACKGROUND_COLOR));
                break;
            case WARNING:
                setBackgroundColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BANNER_WARNING_BACKGROUND_COLOR));
                break;
            default:
                setBackground(null);
                break;
        }
        int dimensionPixelSize = getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
    }

    /**
     * Passing null as the subtext also hides any subtext already shown.
     */
    public void setSemiBoldText(String text) {
        setDisplayTextWithSubtext(text, null);
    }

    public void setDisplayTextWithSubtext(String text, String subtext) {
        // Creates a medium-weight sans-serif typeface on each call and hides the subtext when
        // subtext is empty.
        applyDisplayText(text, Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setSubDisplayText(subtext);
    }

    /**
     * A null source clears the image and hides both the icon and its container.
     */
    public void setFeedIconImageView(IImageDataSource iImageDataSource) {
        if (iImageDataSource == null) {
            this.feedIcon.setImage(null);
            this.feedIcon.setVisibility(View.GONE);
            this.iconContainer.setVisibility(View.GONE);
            return;
        }
        this.feedIcon.loadImage(iImageDataSource, null, null, null, null);
        this.feedIcon.setVisibility(View.VISIBLE);
        this.iconContainer.setVisibility(View.VISIBLE);
    }

    public void setDisplayText(String text) {
        applyDisplayText(text, null);
    }

    /**
     * A null typeface means the captured default. Empty or null text hides the view and always
     * restores the default typeface. For example, setSemiBoldText("") leaves the display text
     * hidden and in the default typeface.
     */
    private void applyDisplayText(String text, Typeface typeface) {
        if (typeface == null) {
            typeface = this.typeface;
        }
        if (StringUtils.isNullOrEmpty(text)) {
            this.displayText.setText("");
            this.displayText.setVisibility(View.GONE);
            this.displayText.setTypeface(this.typeface);
            return;
        }
        this.displayText.setText(text);
        this.displayText.setVisibility(View.VISIBLE);
        this.displayText.setTypeface(typeface);
    }

    /**
     * Null or empty text clears and hides the subtext.
     */
    private void setSubDisplayText(String text) {
        if (StringUtils.isNullOrEmpty(text)) {
            this.subDisplayText.setText("");
            this.subDisplayText.setVisibility(View.GONE);
            return;
        }
        this.subDisplayText.setText(text);
        this.subDisplayText.setVisibility(View.VISIBLE);
    }

    public TextView getDisplayStringTextView() {
        return this.displayText;
    }

    public TextView getSubtextTextView() {
        return this.subDisplayText;
    }
}
