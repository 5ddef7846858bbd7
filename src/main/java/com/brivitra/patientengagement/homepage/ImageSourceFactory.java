/*
 * Turns an image name from feed data into an image source, choosing among three forms. A name
 * starting with "http" in any case becomes a cacheable source for that URL. A name starting with
 * "~/" is resolved against the current organization's base URL, read from the ContextProvider
 * singleton. Any other name is looked up as a drawable resource in this app's package. In each URL
 * case ".png" is appended unless the name already ends with it in any case, and null is returned
 * whenever no source can be built.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class ImageSourceFactory {
    public static IImageDataSource loadImageDataSource(Context context, String imageName) {
        if (StringUtils.isNullOrEmpty(imageName)) {
            return null;
        }
        
        // Check if the image name is actually a URL
        if (imageName.length() > 4 && imageName.substring(0,4).equalsIgnoreCase("http")) {
            if (!imageName.substring(imageName.length() - 4, imageName.length()).equalsIgnoreCase(".png")){
                imageName += ".png";
            }
            final String finalUrl = imageName;
            return new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return finalUrl;
                }
            };

        }
        //if its a relative URL
        else if (imageName.length() > 2 && imageName.substring(0,2).equalsIgnoreCase("~/")) {
            // Without an organization context or organization, a relative path cannot be resolved,
            // so null is returned.
            if(ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                final String finalUrl;
                String baseUrl = ContextProvider.getInstance().getOrganizationContext().getOrganization().getBaseUrl();
                if(baseUrl == null){
                    return null;
                }
                if (!imageName.substring(imageName.length() - 4, imageName.length()).equalsIgnoreCase(".png")){
                    // Drops the "~/" prefix before joining, so base "X/" and "~/img/a" give
                    // "X/img/a.png".
                    finalUrl = baseUrl.concat(imageName.substring(2)) + ".png";
                }
                else{
                    finalUrl = baseUrl.concat((imageName.substring(2)));
                }
                return new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return finalUrl;
                    }
                };
            } else{
                return null;
            }
        } else {
            // Check if the image name is the resource name
            BitmapDrawable drawableImg = getDrawableByName(context, imageName);
            if (drawableImg != null) {
                return new LocalImageDataSource(drawableImg);
            }
        }
        return null;
    }
    
    public static BitmapDrawable getDrawableByName(Context context, String drawableName) {
        if (StringUtils.isNullOrEmpty(drawableName) || context == null) {
            return null;
        }
        else {
            // getIdentifier returns 0 when no drawable of that name exists, which yields null
            // here.
            int identifier = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (identifier != 0) {
                return UiUtil.getBitmapDrawable(context, identifier);
            }
            else {
                return null;
            }
        }
    }
}
