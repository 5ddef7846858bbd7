package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;

/**
 * Used to draw an actionable row in the menu.
 */
public class MenuRowView extends LinearLayout {
    private TextView titleView;
    private TextView subtitleView;
    private ImageLoaderImageView iconView;
    private View spacerView;

    public MenuRowView(Context context) {
        super(context);
    }

    public MenuRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lookups happen on first bind, not in the constructors, so the row layout must already be
     * inflated and must hold all four ids.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.wp_menu_row_text);
        iconView = (ImageLoaderImageView) findViewById(R.id.wp_menu_row_image);
        spacerView = findViewById(R.id.wp_menu_row_spacer);
        subtitleView = (TextView) findViewById(R.id.wp_menu_row_subtext);
    }

    /**
     * @param rowItem    the data source with row information
     * @param hideSpacer whether the dividing line on the row should be hidden
     * @param person     the person whose color tints the icon
     */
    public void bind(final RowItem rowItem, boolean hideSpacer, final IPEPerson person) {
        if (titleView == null) {
            initViews();
        }

        titleView.setText(rowItem.getTitle());
        // A null or empty subtitle removes the subtitle line from layout instead of leaving a
        // blank gap.
        if (StringUtils.isNullOrEmpty(rowItem.getSubtitle())) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(rowItem.getSubtitle());
        }

        // With no icon the view goes INVISIBLE rather than GONE, so rows with and without icons
        // keep their titles aligned.
        IImageDataSource iconSource = rowItem.getImageSource(iconView.getContext());
        if (iconSource == null) {
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setVisibility(VISIBLE);
            // The processor tints the loaded bitmap in place with the person's color; person must
            // not be null whenever an icon source exists.
            iconView.loadImage(iconSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                @Override
                public Drawable process(BitmapDrawable bitmapDrawable) {
                    UiUtil.tintDrawable(bitmapDrawable, person.getColor(getContext()));
                    return bitmapDrawable;
                }

            });
        }

        // Set on every bind because row views may be reused, and a stale spacer state would
        // otherwise carry over.
        spacerView.setVisibility(hideSpacer ? GONE : VISIBLE);

    }

    /**
     * The interface that should be used as the basis of any data source used in conjunction with this view.
     */
    public interface RowItem {

        /**
         * @return the image source of the icon that will be displayed for this row
         */
        IImageDataSource getImageSource(Context context);

        /**
         * @return the action request for this row
         */
        ActionRequest getActionRequest();

        /**
         * @return the text that will be displayed in this row
         */
        CharSequence getTitle();

        /**
         * @return the text that will be displayed below the title of this row
         */
        CharSequence getSubtitle();
    }

}
