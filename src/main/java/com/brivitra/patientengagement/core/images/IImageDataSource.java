package com.brivitra.patientengagement.core.images;

/**
 * A source that {@link ImageLoader} can load an image from.
 */
public interface IImageDataSource
{
    /**
     * @return The URL the image is loaded from, or null when the image does not come from a URL
     */
    String getImageURL();
}
