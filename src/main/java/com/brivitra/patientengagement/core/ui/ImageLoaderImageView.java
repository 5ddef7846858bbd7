package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * An ImageView that shows an image loaded through {@link ImageLoader}, with a placeholder while it loads.
 * Only the latest request is shown: a load that finishes after another image was asked for is dropped.
 */
public class ImageLoaderImageView extends ImageView {

    /**
     * Turns a loaded image into the drawable that is shown, for example to tint it or crop it.
     */
    public interface IImageProcessor {
        Drawable process(BitmapDrawable bitmapDrawable);
    }

    /**
     * Counts requests, so a finished load can tell whether it is still the latest.
     */
    private int requestCount = 0;

    public ImageLoaderImageView(Context context) {
        super(context);
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shows the drawable, dropping any load still running.
     */
    public void setImage(Drawable drawable) {
        requestCount++;
        setImageDrawable(drawable);
    }

    /**
     * Loads the image of the data source and shows it.
     * @param imageDataSource The source of the image.
     * @param patientContext The patient the image is loaded for; provider photos kept on blob need it. May be null.
     * @param placeholder Shown until the image has loaded. May be null.
     * @param failureImage Shown if the image cannot be loaded; when null, the placeholder stays.
     * @param processor Turns the loaded image into the drawable shown; when null, the image is shown as it is.
     */
    public void loadImage(IImageDataSource imageDataSource, PatientContext patientContext, Drawable placeholder,
                          final Drawable failureImage, final IImageProcessor processor) {
        final int request = ++requestCount;
        setImageDrawable(placeholder);

        if (imageDataSource == null) {
            if (failureImage != null) {
                setImageDrawable(failureImage);
            }
            return;
        }

        ImageLoader.loadImage(getContext(), imageDataSource, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, IImageDataSource source) {
                if (request != requestCount) {
                    return;
                }
                setImageDrawable(processor != null ? processor.process(image) : image);
            }

            @Override
            public void onImageLoadFailed(IImageDataSource source) {
                if (request != requestCount) {
                    return;
                }
                if (failureImage != null) {
                    setImageDrawable(failureImage);
                }
            }
        }, patientContext);
    }
}
