/*
 * Holds screen dimensions for the home page in pixels, most read from dimension resources or
 * converted from fixed dp values. Two static fields shared by every caller drive the
 * orientation-dependent sizes: setDisplayMetrics stores the height-to-width ratio that
 * selectByOrientation reads, and setWindowInsets stores the top inset that getTopInsetAdjustment
 * reads. Both setters must run before the header getters give their intended values: until then
 * the ratio is 0, so landscape sizes are chosen, and the inset is 0, so no adjustment is added.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowInsets;

import com.brivitra.patientengagement.core.utilities.UiUtil;

public class HomePageDimens {
    /**
     * Height divided by width, so a value of 1 or more means portrait; for example 1920 by 1080
     * gives about 1.78.
     */
    private static float aspectRatio;
    private static int windowTopInset = 0;
    public static int getGeneralMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    public static int getHeaderHeight(Context context) {
        // Portrait uses 140dp and landscape 95dp, then adds the top inset adjustment in pixels.
        return (int)UiUtil.convertDpToPixels(context, selectByOrientation(140f, 95f)) + getTopInsetAdjustment(context);
    }

    public static int getHeaderContentHeight(Context context) {
        // Subtracts 56dp in portrait or 20dp in landscape from the full header height, so it
        // always follows getHeaderHeight's orientation choice.
        return (int)(getHeaderHeight(context) - UiUtil.convertDpToPixels(context, selectByOrientation(56f, 20f)));
    }

    public static int getHeaderImageOverflowWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_background_image_overflow_width);
    }

    public static int getHeaderWidth(Context context) {
        return (int) UiUtil.convertDpToPixels(context, 136f);
    }

    public static int getAdjustedHeaderWidth(Context context) {
        // In portrait this is the 136dp header width; in landscape it is the expanded quick link
        // menu width, and each float is cast down to int.
        return selectByOrientation(getHeaderWidth(context), getQuickLinkMenuExpanded(context));
    }

    public static int getPatientImageSmall(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_patient_image_small);
    }

    public static int getPatientImageCollapsedMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_patient_image_collapsed_right_margin);
    }

    public static int getProxyStackSpacing(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_default_proxy_stack_spacing);
    }

    public static int getProxySelectionPaddingTop(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_proxy_selection_padding_top);
    }

    public static float getQuickLinkMenuSmall(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small);
    }

    public static float getQuickLinkMenuExpanded(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_expanded);
    }

    public static int getContentMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    public static int getTopInsetAdjustment(Context context) {
        // Extra space the status bar takes beyond the action bar, for example a 200px inset with a
        // 168px action bar gives 32; this goes negative when the inset is smaller than the action
        // bar.
        return (windowTopInset > 0) ? (windowTopInset - getActionBarSize(context)) : 0;
    }

    public static void setWindowInsets(WindowInsets windowInsets) {
        windowTopInset = windowInsets.getSystemWindowInsetTop();
    }

    private static int getActionBarSize(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // When the theme does not define the action bar size attribute, the height stays 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }


    public static void setDisplayMetrics(DisplayMetrics displayMetrics) {
        aspectRatio = (float) displayMetrics.heightPixels / (float) displayMetrics.widthPixels;
    }

    private static int selectByOrientation(float portrait, float landscape) {
        // Casts the chosen value to int, so any fractional part of a dp value is dropped before
        // conversion.
        return (aspectRatio >= 1f) ? (int) portrait : (int) landscape;
    }

    public static boolean isPortrait() {
        return aspectRatio >= 1f;
    }

    public static int getProxySelectionItemWidth(Context context) {
        return (int) UiUtil.convertDpToPixels(context, 108.0f);
    }
}
