package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class ProviderImageView extends ImageLoaderImageView {

    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProviderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }




    /**
     * Loads the default provider image and background color along with a default border.
     */
    public void loadDefaultImage(final IProviderImageDataSource dataSource, final String provName, final PatientContext patientContext){
        // This value is passed as the border colour argument, and loadCircularImage uses it as the
        // border size.
        int borderColor = 1;
        int backgroundColor = getContext().getResources().getColor(R.color.wp_portrait_default_background);
        // The text colour is the same as the background colour, so the default initial does not
        // stand out from the background.
        int textColor = getContext().getResources().getColor(R.color.wp_portrait_default_background);

        loadCircularImage(dataSource, provName, patientContext, backgroundColor, textColor, borderColor);

    }

    /**
     * Loads the provider image with the specified background and initial text colors.
     */
    public void loadImageWithColors(final IProviderImageDataSource dataSource, final String provName, final PatientContext patientContext, final int bgColor, final int textColor){
        // The arguments go through in the order bg, border=bgColor, text=textColor.
        loadCircularImage(dataSource, provName, patientContext, bgColor, bgColor, textColor);
    }

    /**
     * Loads the provider image with the specified background, border, and initial colors
     */
    public void loadCircularImage(final IProviderImageDataSource dataSource, final String provName, final PatientContext patientContext, final int bgColor, final int borderColor, final int textColor){
        Drawable placeholder = createInitialsDrawable(provName, bgColor, borderColor, textColor);
        // The value named borderColor is used as the border size in both the placeholder and the
        // loaded image.
        final int borderSize = borderColor;
        loadImage(dataSource, patientContext, placeholder, null, new ImageLoaderImageView.IImageProcessor() {
            @Override
            public Drawable process(BitmapDrawable bitmapDrawable) {
                // The loaded photo is given a blank initial, so only the bitmap is drawn in the
                // circle.
                return new CircularBitmapDrawable(getContext(), bitmapDrawable.getBitmap(), ' ', bgColor, borderSize, textColor);
            }
        });
    }

    public Drawable createInitialsDrawable(String provName, int bgColor, int borderSize, int textColor) {
        // A null or empty name gives a blank initial instead of failing on charAt.
        char initial = StringUtils.isNullOrEmpty(provName) ? ' ' : provName.charAt(0);
        return new CircularBitmapDrawable(getContext(), null, initial, bgColor, borderSize, textColor);
    }

}
