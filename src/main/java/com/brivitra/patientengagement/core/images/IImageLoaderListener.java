package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives the result of a request to {@link ImageLoader}: exactly one of its methods is called for each request.
 */
public interface IImageLoaderListener
{
    /**
     * @param image The loaded image
     * @param imageDataSource The image data source the image was loaded from
     */
    void onImageLoaded(BitmapDrawable image, IImageDataSource imageDataSource);

    /**
     * @param imageDataSource The image data source that could not be loaded
     */
    void onImageLoadFailed(IImageDataSource imageDataSource);
}
