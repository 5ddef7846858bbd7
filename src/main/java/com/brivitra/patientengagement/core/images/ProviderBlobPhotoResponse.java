/*
 * Holds the photo returned by the blob service and turns it into a drawable.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Model object for response from GetProviderBlobPhoto service
 */
class ProviderBlobPhotoResponse
{
    @SerializedName("ProviderPhotoBase64")
    private String photoBase64;

    @SerializedName("ProviderPhoto")
    private byte[] photoBytes;

    BitmapDrawable toDrawable(Context context)
    {
        byte[] imageData;
        // A non-empty Base64 string takes priority over raw bytes.
        if (!StringUtils.isNullOrEmpty(photoBase64))
        {
            imageData = Base64.decode(photoBase64, Base64.DEFAULT);
        }
        else if (photoBytes != null)
        {
            imageData = photoBytes;
        }
        else
        {
            // With neither field set, null is returned, and loadFromBlob reports that as a failed
            // load.
            return null;
        }

        // decodeByteArray returns null for data that isn't a decodable image, and that also yields
        // null here.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if(bitmap == null)
            return null;
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
