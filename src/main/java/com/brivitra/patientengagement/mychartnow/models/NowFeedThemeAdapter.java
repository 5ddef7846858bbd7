package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;

/**
 * Defines an adapter for providing programmatically generated themes for MyChart Now Item Feed views.
 */
public class NowFeedThemeAdapter implements IMyChartNowComponentAPI.IMyChartNowItemFeedTheme {
    private final NowContext theme;

    /**
     * An unknown or null type string falls back to NowContext.None, so theme is never null.
     */
    public NowFeedThemeAdapter(String epeType){
        NowContext tempTheme = NowContext.getValueFromString(epeType);
        this.theme = (tempTheme != null) ? tempTheme : NowContext.None;
    }

    /**
     * The getters return values from the theme's image, icon and color accessors; which
     * NowContext value backs each getter is fixed here, so changing the pairing changes the feed's
     * look.
     */
    @Override
    public int getStartBackgroundImage() {
        return theme.getItemFeedStartBackgroundImage();
    }

    @Override
    public int getEndBackgroundImage() {
        return theme.getItemFeedEndBackgroundImage();
    }

    @Override
    public int resolvePrimaryColor(Context context) {
        return theme.getHeaderBackgroundColor(context);
    }

    @Override
    public int resolveSecondaryColor(Context context) {
        return theme.getItemFeedHeaderTextColor(context);
    }

    @Override
    public int getStartDateIcon() {
        return theme.getStartDateIcon();
    }

    @Override
    public int getLocationIcon() {
        return theme.getItemFeedLocationIcon();
    }

    @Override
    public int getEndDateIcon() {
        return theme.getEndDateIcon();
    }

    @Override
    public Drawable getHeaderBackgroundImage(Context context) {
        return theme.getItemFeedHeaderBackgroundImage(context);
    }
}
