/*
 * A floating button drawn as a tinted circle with an icon, plus a label below it. As progress goes
 * from 0 to 1 it moves between its frame points, shrinks the circle from expandedSize to
 * collapsedSize and narrows the icon margins. Over the first third of that range, the label also
 * slides up into the circle and fades out. setStartBounds and setEndBounds replace the
 * resource-derived sizes with measured ones. setItem binds a QuickLinkItem, tints the circle and
 * loads the icon, and a click on the circle forwards the item to the handler. The More item gets
 * its own content description and, on API 28 and up, a shadow colour that changes with progress.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageMenuHandler;
import com.brivitra.patientengagement.homepage.HomePageMenuItems;
import com.brivitra.patientengagement.homepage.R;

/**
 * A single quick link button that animates from a large, labeled circle to a small circle.
 */
public class QuickLinkButton extends FloatingButton implements View.OnClickListener {
    protected FrameLayout circleLayout;
    protected TextView labelView;
    protected ImageLoaderImageView iconView;

    /**
     * When null, the button shows an empty grey placeholder and clicks do nothing.
     */
    private QuickLinkItem item;
    private HomePageMenuHandler featureSelectionListener;
    private IImageDataSource iconSource;
    /**
     * Set only by setItem and read only by setProgress.
     */
    private boolean isMoreMenuItem;

    // Colors

    private Drawable circleBackground;

    // Dimens

    private int labelWidth;

    /**
     * Circle diameter at progress 0 and at progress 1; setStartBounds and setEndBounds overwrite
     * the resource values.
     */
    private int expandedSize;
    private int collapsedSize;

    /**
     * Added below the label in getStartFrameHeight.
     */
    private int margin;

    private int iconMarginExpanded;
    private int iconMarginCollapsed;

    private int textMargin;

    @Deprecated
    public QuickLinkButton() {
        super();
    }

    public QuickLinkButton(Context context) {
        super(context);
    }

    public QuickLinkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickLinkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_hmp_quicklink;
    }

    @Override
    protected void bindViews(View layoutView) {
        iconView = (ImageLoaderImageView) layoutView.findViewById(R.id.wp_quicklink_icon);
        labelView = (TextView) layoutView.findViewById(R.id.wp_quicklink_text);
        circleLayout = (FrameLayout) layoutView.findViewById(R.id.wp_quicklink_circle);

        circleBackground = getResources().getDrawable(R.drawable.wp_menu_circle_background);
        // White is only the first tint; setItem and clear re-tint this same drawable.
        UiUtil.tintDrawable(circleBackground, getResources().getColor(R.color.wp_White));

        labelWidth = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_width);

        expandedSize = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_expanded);
        collapsedSize = getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small);

        margin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);

        iconMarginExpanded = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        iconMarginCollapsed = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);

        textMargin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half);
    }

    @Override
    protected void updateLayout() {
        // Calls the superclass first so that the frame position and child sizes are updated before
        // the content is refreshed.
        super.updateLayout();

        if (item != null && item.getMenuItem() != null) {
            labelView.setText(item.getMenuItem().getTitle());
        } else {
            labelView.setText("");
        }

        if (iconSource != null) {
            // The processor reads item when the image arrives, so the icon takes the tint of
            // whichever item is bound at that moment.
            iconView.loadImage(iconSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                @Override
                public Drawable process(BitmapDrawable drawable) {
                    if (item != null && drawable != null) {
                        UiUtil.tintDrawable(drawable, item.getIconTint());
                    }
                    return drawable;
                }
            });
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }

        circleLayout.setBackground(circleBackground);
        // The id is compared, ignoring case, against a newly created More item.
        if (item!=null && item.getMenuItem().getId().equalsIgnoreCase(HomePageMenuItems.createMoreMenuItem(getContext()).getId())) {
            circleLayout.setContentDescription(getResources().getString(R.string.wp_homepage_accessibility_view_all_menu_options));
        } else {
            circleLayout.setContentDescription(labelView.getText());
        }

    }

    @Override
    protected void applyProgress(float progress) {
        super.applyProgress(progress);

        int size = interpolate(progress, expandedSize, collapsedSize);

        // Circle size
        LayoutParams circleParams = (LayoutParams) circleLayout.getLayoutParams();

        circleParams.height = size;
        circleParams.width = size;

        circleLayout.setLayoutParams(circleParams);

        // Icon margins
        int iconMargin = interpolate(progress, iconMarginExpanded, iconMarginCollapsed);
        LayoutParams layout = (LayoutParams) iconView.getLayoutParams();
        layout.setMargins(iconMargin, iconMargin, iconMargin, iconMargin);
        iconView.setLayoutParams(layout);

        // Scaling by three makes the label finish moving and fading at progress 1/3; for example,
        // progress 0.2 gives 0.6, which means label alpha 0.4.
        float textProgress = progress * 3;
        textProgress = textProgress > 1 ? 1 : textProgress;

        // Text position and alpha
        layout = (LayoutParams) labelView.getLayoutParams();

        // Both label end points follow the current circle size. With topMargin 0, size 100 and
        // textMargin 8, the label top moves from 108 to 92.
        int translatedY = circleParams.topMargin + size - textMargin;
        layout.width = labelWidth;

        translatedY = interpolate(textProgress, circleParams.topMargin + size + textMargin, translatedY);

        layout.setMargins(layout.leftMargin, translatedY, layout.rightMargin, layout.bottomMargin);

        labelView.setLayoutParams(layout);
        labelView.setAlpha(1 - textProgress);
    }

    public void setFeatureSelectionListener(HomePageMenuHandler featureSelectionListener) {
        this.featureSelectionListener = featureSelectionListener;
    }

    /**
     * Binds or unbinds the model. The background tint and icon source come from the item, or grey
     * and none when it is null, and the click listener is attached only when an item is present.
     * updateLayout then refreshes the label, icon and description.
     */
    public void setItem(QuickLinkItem item) {
        // A null item is never the More item.
        isMoreMenuItem = item != null && item.getMenuItem().getId().equals(HomePageMenuItems.createMoreMenuItem(getContext()).getId());

        this.item = item;
        if (this.item != null) {
            UiUtil.tintDrawable(circleBackground, item.getBackgroundColor());
            iconSource = this.item.getMenuItem().getImageDataSource(getContext());
            circleLayout.setOnClickListener(this);
        } else {
            iconSource = null;
            UiUtil.tintDrawable(circleBackground, getContext().getResources().getColor(R.color.wp_Grey));
            circleLayout.setOnClickListener(null);
        }

        updateLayout();
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until both a handler and an item are set; the handler receives null
        // as its second argument.
        if (featureSelectionListener != null && item != null) {
            if (item.getMenuItem() != null) {
                featureSelectionListener.handleMenuItem(view.getContext(), null, item.getMenuItem());
            }
        }
    }

    /**
     * size is the full label-wide frame width, and the circle is that width less the text padding
     * on both sides: 120 with padding 10 gives 100. setStartLocation has already applied the
     * layout, so the new expandedSize shows on the next update.
     */
    public void setStartBounds(float x, float y, float size) {
        labelWidth = (int) size;

        setStartLocation((int) x, (int) y);
        // may be different than expanded size
        expandedSize = labelWidth - getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_padding) * 2;
    }

    public void setEndBounds(float x, float y, float size) {
        // Must follow setStartBounds, because it reads labelWidth. With x 200, labelWidth 120 and
        // size 45, the integer division gives an offset of 37 and an x of 163; y is raised by half
        // the size. collapsedSize, set afterwards, shows on the next update.
        setEndLocation((int) x - (int) (labelWidth - size) / 2, (int) y - (int) size / 2);
        // may be different than small size
        collapsedSize = (int) size;
    }

    public float getStartFrameHeight() {
        // The label height is 0 until the label has been laid out.
        return expandedSize + labelView.getHeight() + margin;
    }

    public float getStartFrameBottom() {
        return getStartLocationFrameY() + getStartFrameHeight();
    }

    /**
     * Resets the item, label and icon source and tints the circle light grey, but does not call
     * updateLayout. The icon visibility, click listener and More flag stay as they were; with no
     * item, clicks do nothing.
     */
    public void clear() {
        item = null;
        labelView.setText("");
        iconSource = null;
        UiUtil.tintDrawable(circleBackground, Color.LTGRAY);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        // The setOutline*ShadowColor methods need API 28. ArgbEvaluator blends from dark grey at
        // progress 0 to white at 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isMoreMenuItem) {
            int shadowColor = (int) new ArgbEvaluator().evaluate(progress, Color.DKGRAY, Color.WHITE);
            circleLayout.setOutlineAmbientShadowColor(shadowColor);
            circleLayout.setOutlineSpotShadowColor(shadowColor);
        }
    }

}
