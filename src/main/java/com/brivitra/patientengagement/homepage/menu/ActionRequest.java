package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;

/**
 * Defines an object that represents an action shortcut shown as an icon in the menu
 */
public interface ActionRequest {
    /**
     * @return A string that can identify this icon
     */
    String getId();

    /**
     * @return The label or title for this icon
     */
    CharSequence getTitle();

    /**
     * @return The deep link opened when this icon is chosen
     */
    String getDeepLink();

    /**
     * @return An object that can load the image for this icon
     */
    IImageDataSource getImageDataSource(Context context);

    /**
     * @return Additional strings that the menu search matches against
     */
    String[] getKeywords();
}
