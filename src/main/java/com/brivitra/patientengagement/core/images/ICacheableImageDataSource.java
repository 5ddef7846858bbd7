package com.brivitra.patientengagement.core.images;

/**
 * An image data source whose loaded image {@link ImageLoader} keeps in its memory cache, keyed by the
 * current organization and the image's URL (or provider, for provider photos).
 */
public interface ICacheableImageDataSource extends IImageDataSource
{
}
