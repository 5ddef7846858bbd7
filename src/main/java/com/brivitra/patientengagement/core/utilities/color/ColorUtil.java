package com.brivitra.patientengagement.core.utilities.color;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.R;

/**
 * Utility class for colors
 */
public class ColorUtil
{
    /**
     * Given a background color, return the text color that should be overlaid upon it.
     * @param context The context
     * @param backgroundColor The background color.
     * @return The text color to display.
     */
    public static int getContrastingTextColor(Context context, @ColorInt int backgroundColor)
    {
        // Both candidates come from app resources, so the choice follows the themed white and
        // black.
        @ColorInt int white = context.getResources().getColor(R.color.wp_White);
        @ColorInt int black = context.getResources().getColor(R.color.wp_Black);
        //Decide whether to use black or white text
        double luminance =  ColorUtils.calculateContrast(white, ColorUtils.setAlphaComponent(backgroundColor, 255));
        @ColorInt int textColor;
        // 4.5 is the WCAG AA minimum for normal text. White is kept whenever it reaches that
        // ratio; otherwise black is used.
        if(luminance < 4.5)
        {
            textColor = black;
        }
        else
        {
            textColor = white;
        }
        return textColor;
    }
}
