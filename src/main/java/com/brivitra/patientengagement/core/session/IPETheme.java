package com.brivitra.patientengagement.core.session;

import android.content.Context;

/**
 * The colors and theme settings of an organization's branding.
 */
public interface IPETheme {
    //region public methods

    /**
     * The named colors of the branding palette. Each resolves to the organization's branded value,
     * or to a default color when the organization does not set one.
     */
    enum BrandedColor {
        /**
         * The order of these constants fixes their ordinals. Add new ones at the end so that any
         * use of an ordinal keeps its meaning.
         */
        UNKNOWN,
        /**
         * Background colors of banners for positive and warning messages.
         */
        BANNER_POSITIVE_BACKGROUND_COLOR,
        BANNER_WARNING_BACKGROUND_COLOR,
        /**
         * The seven PERSON_COLOR_n constants are numbered like the seven PERSON_TEXT_COLOR_n
         * constants below.
         */
        PERSON_COLOR_1,
        PERSON_COLOR_2,
        PERSON_COLOR_3,
        PERSON_COLOR_4,
        PERSON_COLOR_5,
        PERSON_COLOR_6,
        PERSON_COLOR_7,
        PERSON_TEXT_COLOR_1,
        PERSON_TEXT_COLOR_2,
        PERSON_TEXT_COLOR_3,
        PERSON_TEXT_COLOR_4,
        PERSON_TEXT_COLOR_5,
        PERSON_TEXT_COLOR_6,
        PERSON_TEXT_COLOR_7,
        /**
         * BRAND_BACKGROUND, POSITIVE_BRIGHT and THEMED_HEADER share their names with
         * getBrandBackground, getPositiveBright and getThemedHeader below. getBrandedColor takes a
         * Context to resolve them; those getters take none.
         */
        BRAND_BACKGROUND,
        POSITIVE_BRIGHT,
        THEMED_LINK,
        THEMED_HEADER,
        BRAND_PRIMARY,
        THEMED_FADED_CONTAINER_BACK,
        ACTION_BUTTON_DEFAULT_BACK
    }

    /**
     * These color getters take no Context, unlike getBrandedColor and the flags that read branding
     * resources.
     */
    int getServerSenaryColor();

    int getServerAccentColor();

    int getServerTertiaryColor();

    int getServerQuaternaryColor();

    int getServerSecondaryTextColor();

    /**
     * Button colors for positive, negative and inconclusive results. Only the negative button has
     * a text color getter of its own, getNegativeButtonTextColor.
     */
    int getPositiveButtonColor();

    int getNegativeButtonColor();

    int getInconclusiveButtonColor();

    /**
     * This color is separate from the colors of the community refresh banner, which have their own
     * getters below.
     */
    int getInformationBannerColor();

    /**
     * @param context The context used to read the branding resources.
     * @return true if the to-do theme is turned off by the branding.
     */
    boolean isTodoThemeDisabled(Context context);

    /**
     * @param context The context used to read the branding resources.
     * @return true if the homepage onboarding is not shown.
     */
    boolean isHomepageOnboardingSuppressed(Context context);

    /**
     * @param context The context used to resolve the color.
     * @param colorType The color of the palette.
     * @return The ARGB color.
     */
    int getBrandedColor(Context context, BrandedColor colorType);

    /**
     * @return The color behind a screen's content.
     */
    int getBackgroundColor();

    /**
     * @return The color that accents controls and highlighted text.
     */
    int getAccentColor();

    /**
     * @return The color of header text.
     */
    int getHeaderTextColor();

    /**
     * @return The color behind headers.
     */
    int getHeaderBackgroundColor();

    /**
     * @return The color that tints icons.
     */
    int getTintColor();

    /**
     * @return The primary color of the branding.
     */
    int getPrimaryColor();

    /**
     * @return The color of body text.
     */
    int getTextColor();

    /**
     * @return The color of secondary text.
     */
    int getSecondaryTextColor();

    /**
     * @return The color of subtle, low-emphasis text.
     */
    int getSubtleTextColor();

    /**
     * @return The color of title text.
     */
    int getTitleTextColor();

    /**
     * @return The color of titles.
     */
    int getTitleColor();

    /**
     * @return The color behind a section.
     */
    int getSectionBackgroundColor();

    /**
     * @return The color of a section's text.
     */
    int getSectionTextColor();

    /**
     * @return The color that marks something not yet complete.
     */
    int getIncompleteColor();

    /**
     * @return The color that marks something complete.
     */
    int getCompletedColor();

    /**
     * @return The color of button text.
     */
    int getButtonTextColor();

    /**
     * @return The color of the text of a negative button.
     */
    int getNegativeButtonTextColor();

    /**
     * @return The brand's own color.
     */
    int getBrandColor();

    /**
     * @return The color behind branded areas.
     */
    int getBrandBackground();

    /**
     * @return The color of the status bar.
     */
    int getStatusBarColor();

    /**
     * @return The color that tells of a good result.
     */
    int getPositiveColor();

    /**
     * @return The color that tells of a bad result.
     */
    int getNegativeColor();

    /**
     * @return The bright color that tells of a good result.
     */
    int getPositiveBright();

    /**
     * @return The color of dotted divider lines.
     */
    int getDottedLineColor();

    /**
     * @return The color of themed headers.
     */
    int getThemedHeader();

    /**
     * @return The color that highlights selected content.
     */
    int getHighlightColor();

    /**
     * @return The color of links.
     */
    int getLinkColor();

    /**
     * @return The color of link text.
     */
    int getLinkTextColor();

    /**
     * @return The color behind the community refresh banner.
     */
    int getRefreshBannerBackgroundColor();

    /**
     * @return The color of the community refresh banner's text.
     */
    int getRefreshBannerTextColor();

    /**
     * @param context The context used to read the branding resources.
     * @return true if screens are drawn in the organization's theme colors rather than the app's defaults.
     */
    boolean shouldUseThemeColors(Context context);
    //endregion
}
