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
        int borderWidth = 1;
        int backgroundColor = getContext().getResources().getColor(R.color.wp_portrait_default_background);
        // The border colour is the same as the background colour, so the border does not
        // stand out from the background.
        int borderColor = getContext().getResources().getColor(R.color.wp_portrait_default_background);

        loadCircularImage(dataSource, provName, patientContext, backgroundColor, borderColor, borderWidth);

    }

    /**
     * Loads the provider image with the specified background color and border width.
     */
    public void loadImageWithColors(final IProviderImageDataSource dataSource, final String provName, final PatientContext patientContext, final int bgColor, final int borderWidth){
        // The background colour is also the border colour.
        loadCircularImage(dataSource, provName, patientContext, bgColor, bgColor, borderWidth);
    }

    /**
     * Loads the provider image with the specified background and border colors and border width
     */
    public void loadCircularImage(final IProviderImageDataSource dataSource, final String provName, final PatientContext patientContext, final int bgColor, final int borderColor, final int borderWidth){
        Drawable placeholder = createInitialsDrawable(provName, bgColor, borderColor, borderWidth);
        loadImage(dataSource, patientContext, placeholder, null, new ImageLoaderImageView.IImageProcessor() {
            @Override
            public Drawable process(BitmapDrawable bitmapDrawable) {
                // The loaded photo is given a blank initial, so only the bitmap is drawn in the
                // circle.
                return new CircularBitmapDrawable(getContext(), bitmapDrawable.getBitmap(), ' ', bgColor, borderColor, borderWidth);
            }
        });
    }

    public Drawable createInitialsDrawable(String provName, int bgColor, int borderColor, int borderWidth) {
        // A null or empty name gives a blank initial instead of failing on charAt.
        char initial = StringUtils.isNullOrEmpty(provName) ? ' ' : provName.charAt(0);
        return new CircularBitmapDrawable(getContext(), null, initial, bgColor, borderColor, borderWidth);
    }

}
