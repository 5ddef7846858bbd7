/*
 * Wraps a drawable that is already in memory, given directly or looked up by resource id.
 * ImageLoader returns it as-is, without caching or network access.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Provides an image by just returning a drawable for the image
 */
public class LocalImageDataSource implements IImageDataSource
{
    private BitmapDrawable bitmapDrawable;

    public LocalImageDataSource(BitmapDrawable bitmapDrawable)
    {
        this.bitmapDrawable = bitmapDrawable;
    }

    public LocalImageDataSource(Context context, int drawableId)
    {
        this.bitmapDrawable = UiUtil.getBitmapDrawable(context, drawableId);
    }

    public BitmapDrawable getBitmapDrawable()
    {
        return bitmapDrawable;
    }

    @Override
    public String getImageURL()
    {
        // No URL, so ImageLoader checks and handles this type before any URL logic.
        return null;
    }
}
