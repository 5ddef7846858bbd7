package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.UiCompat;

/**
 * Class that contains styling information for a particular branding theme.
 */
public class BrandingTheme {
    private int actionBarTint, statusBarTint, loginBackground;
    private int toolbarTint, toolbarStatusTint;
    private int primaryHeaderText, secondaryHeaderText, subtitleColor;
    private int positiveButtonColor, negativeButtonColor, inconclusiveButtonColor;
    private int tabBarBackground, tintColor, tabBarSelectedItem;
    private int informationBannerColor;
    private final ThemeStyle themeStyle = ThemeStyle.LIGHT;

    /**
     * Instantiates a new BrandingTheme from the colors of the given {@link WebServer}.
     * @param context The Context to use.
     * @param webServer The {@link WebServer}.
     */
    public BrandingTheme(Context context, WebServer webServer) {
        //Construct branding based on the tint, if available.
        int loginTint = webServer.getLoginBgColor();
        // A login color from the server drives the derived bar colors. Without one, resource
        // colors are used, with built-in defaults as the fallback.
        if (loginTint != BrandingTheme.unsetColor()) {
            HuslColor hus = ColorConverter.toHusl(loginTint);
            deriveActionBarTint(hus);
            deriveStatusBarTint(hus);
            setLoginBackground(loginTint);
        } else {
            setActionBarTint(getColorOrFallback(context, R.color.Branding_ActionBarTintColor, R.color.wp_actionBarTint));
            setStatusBarTint(getColorOrFallback(context, R.color.Branding_StatusBarTintColor, R.color.wp_actionBarTint));
            setLoginBackground(getColorOrFallback(context, R.color.Branding_LoginBackground, R.color.wp_background));
        }

        //Construct branding based on the theme, if available.
        int themeColor = webServer.getThemeColor();
        // The theme color drives every toolbar, header, tab and banner color through HUSL
        // adjustments. Otherwise each color comes from its resource.
        if (themeColor != BrandingTheme.unsetColor()) {
            HuslColor hus = ColorConverter.toHusl(themeColor);
            deriveToolbarTint(hus);
            deriveToolbarStatusTint(hus);
            derivePrimaryHeaderText(hus);
            deriveSecondaryHeaderText(hus);
            deriveTabBarBackground(hus);
            deriveInformationBannerColor(hus);
            deriveTintColor(hus);
            deriveTabBarSelectedItem(hus);
        } else {
            setToolbarTint(getColorOrFallback(context, R.color.Branding_ActionBarTintColor, R.color.wp_actionBarTint));
            setToolbarStatusTint(getColorOrFallback(context, R.color.Branding_StatusBarTintColor, R.color.wp_statusBarTint));
            setPrimaryHeaderText(getColorOrFallback(context, R.color.Branding_PrimaryHeaderTextColor, R.color.wp_primaryHeaderText));
            setSecondaryHeaderText(getColorOrFallback(context, R.color.Branding_SecondaryHeaderTextColor, R.color.wp_secondaryHeaderText));
            setTabBarBackground(getColorOrFallback(context, R.color.Branding_BackgroundColor, R.color.wp_background));
            setInformationBannerColor(getColorOrFallback(context, R.color.Branding_InformationalBannerColor, R.color.wp_information_banner));
            setTintColor(getColorOrFallback(context, R.color.Branding_TintColor, R.color.wp_tint));
            setTabBarSelectedItem(getColorOrFallback(context, R.color.Branding_TabBarSelectedItemColor, R.color.wp_tabBarSelectedItem));
        }

        // The subtitle and button colors never depend on the server. They always come from
        // resources.
        setSubtitleColor(getColorOrFallback(context, R.color.Branding_SubtitleColor, R.color.wp_subtitle));
        setPositiveButtonColor(getColorOrFallback(context, R.color.Branding_PositiveButtonColor, R.color.wp_button_positive));
        setNegativeButtonColor(getColorOrFallback(context, R.color.Branding_NegativeButtonColor, R.color.wp_button_negative));
        setInconclusiveButtonColor(getColorOrFallback(context, R.color.Branding_InconclusiveButtonColor, R.color.wp_button_inconclusive));
    }

    /**
     * Gets the actionBarTint color.
     * @return The actionBarTint color.
     */
    public int getActionBarTint() {
        return actionBarTint;
    }

    /**
     * Gets the statusBarTint color.
     * @return The statusBarTint color.
     */
    public int getStatusBarTint() {
        return statusBarTint;
    }

    /**
     * Gets the loginBackground color.
     * @return The loginBackground color.
     */
    public int getLoginBackground() {
        return loginBackground;
    }

    /**
     * Gets the toolbarTint color.
     * @return The toolbarTint color.
     */
    public int getToolbarTint() {
        return toolbarTint;
    }

    /**
     * Gets the toolbarStatusTint color.
     * @return The toolbarStatusTint color.
     */
    public int getToolbarStatusTint() {
        return toolbarStatusTint;
    }

    /**
     * Gets the primaryHeaderText color.
     * @return The primaryHeaderText color.
     */
    public int getPrimaryHeaderText() {
        return primaryHeaderText;
    }

    /**
     * Gets the secondaryHeaderText color.
     * @return The secondaryHeaderText color.
     */
    public int getSecondaryHeaderText() {
        return secondaryHeaderText;
    }

    /**
     * Gets the subtitleColor color.
     * @return The subtitleColor color.
     */
    public int getSubtitleColor() {
        return subtitleColor;
    }

    /**
     * Gets the tabBarBackground color.
     * @return The tabBarBackground color.
     */
    public int getTabBarBackground() {
        return tabBarBackground;
    }

    /**
     * Gets the tintColor color.
     * @return The tintColor color.
     */
    public int getTintColor() {
        return tintColor;
    }

    /**
     * Gets the tabBarSelectedItem color.
     * @return The tabBarSelectedItem color.
     */
    public int getTabBarSelectedItem() {
        return tabBarSelectedItem;
    }

    /**
     * Gets the color of the tab bar items that are not selected: the selected item color at 54%
     * opacity.
     * @return The unselected tab bar item color.
     */
    public int getTabBarUnselectedItem() {
        return (tabBarSelectedItem & 0x00FFFFFF) | 0x8A000000;
    }

    /**
     * Gets the positiveButtonColor color.
     * @return The positiveButtonColor color.
     */
    public int getPositiveButtonColor() {
        return positiveButtonColor;
    }

    /**
     * Gets the negativeButtonColor color.
     * @return The negativeButtonColor color.
     */
    public int getNegativeButtonColor() {
        return negativeButtonColor;
    }

    /**
     * Gets the inconclusiveButtonColor color.
     * @return The inconclusiveButtonColor color.
     */
    public int getInconclusiveButtonColor() {
        return inconclusiveButtonColor;
    }

    /**
     * Gets the informationalBannerColor color.
     *
     * @return The informationalBannerColor color.
     */
    public int getInformationBannerColor() { return informationBannerColor; }

    /**
     * Gets if the theme is light or dark.
     * @return The ThemeStyle value representing the theme (i.e. {@link ThemeStyle#LIGHT}).
     */
    public ThemeStyle getTheme() {
        return themeStyle;
    }

    public static int unsetColor() {
        // -1 marks "no color" from the server, so an opaque white value (0xFFFFFFFF) cannot be
        // told apart from unset.
        return -1;
    }

    private void setActionBarTint(int actionBarTint) {
        this.actionBarTint = actionBarTint;
    }

    private void deriveActionBarTint(HuslColor hus) {
        // Lightness is capped at 76, so a very light login color still gives a visible bar. For
        // example, lightness 90 becomes 76.
        double l = Math.min(hus.getLightness(), 76);
        actionBarTint = ColorConverter.toRgbInt(new HuslColor(hus.getHue(), hus.getSaturation(), l));
    }

    private void setStatusBarTint(int statusBarTint) {
        this.statusBarTint = statusBarTint;
    }

    private void deriveStatusBarTint(HuslColor hus) {
        // The status bar is 15 lighter-units darker than the source, capped at 61. Lightness 50
        // gives 35, and 90 gives 61.
        double l = Math.min(hus.getLightness() - 15, 61);
        setStatusBarTint(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), hus.getSaturation(), l)));
    }

    private void setLoginBackground(int loginBackground) {
        this.loginBackground = loginBackground;
    }

    private void deriveToolbarTint(HuslColor hus) {
        double lightness = Math.min(hus.getLightness(), 76);
        setToolbarTint(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), hus.getSaturation(), lightness)));
    }

    private void setToolbarTint(int toolbarTint) {
        this.toolbarTint = toolbarTint;
    }

    private void deriveToolbarStatusTint(HuslColor hus) {
        double l = Math.min(hus.getLightness() - 15, 61);
        setToolbarStatusTint(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), hus.getSaturation(), l)));
    }

    private void setToolbarStatusTint(int toolbarStatusTint) {
        this.toolbarStatusTint = toolbarStatusTint;
    }

    private void derivePrimaryHeaderText(HuslColor hus) {
        double s = Math.min(hus.getSaturation(), 60);
        // The header text is kept readable: lightness is the source minus 10, clamped to 20-45,
        // and saturation is capped at 60. Source lightness 80 gives 45, and 25 gives 20.
        double l = Math.min(Math.max(hus.getLightness() - 10, 20), 45);

        setPrimaryHeaderText(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), s, l)));
    }

    private void setPrimaryHeaderText(int primaryHeaderText) {
        this.primaryHeaderText = primaryHeaderText;
    }

    private void deriveSecondaryHeaderText(HuslColor hus) {
        double s = Math.min(hus.getSaturation(), 60);
        double l = Math.min(Math.max(hus.getLightness() - 10, 20), 45);

        setSecondaryHeaderText(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), s, l)));
    }

    private void setSecondaryHeaderText(int secondaryHeaderText) {
        this.secondaryHeaderText = secondaryHeaderText;
    }

    private void setSubtitleColor(int subtitleColor) {
        this.subtitleColor = subtitleColor;
    }

    private void setTabBarBackground(int tabBarBackground) {
        this.tabBarBackground = tabBarBackground;
    }

    private void deriveTabBarBackground(HuslColor hus) {
        // Saturation is raised to at least 75 and lightness is fixed at 96 for a faint pastel tab
        // background. Only the hue really follows the theme color.
        double s = Math.max(hus.getSaturation(), 75);
        double l = 96;

        setTabBarBackground(ColorConverter.toPastelRgbInt(new HuslColor(hus.getHue(), s, l)));
    }

    private void setInformationBannerColor(int informationBannerColor) {
        this.informationBannerColor = informationBannerColor;
    }

    private void deriveInformationBannerColor(HuslColor hus) {
        double s = Math.max(hus.getSaturation(), 75);
        // This matches the tab background, but with lightness 90, so the banner is a little darker
        // than the tab bar.
        double l = 90;

        setInformationBannerColor(ColorConverter.toPastelRgbInt(new HuslColor(hus.getHue(), s,l)));
    }

    private void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }

    private void deriveTintColor(HuslColor hus) {
        double s = Math.max(hus.getSaturation(), 75);
        // The tint lightness is the source minus 10, clamped to 30-60, and saturation is at least
        // 75. Source lightness 95 gives 60, and 35 gives 30.
        double l = Math.min(Math.max(hus.getLightness() - 10, 30), 60);

        setTintColor(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), s, l)));
    }

    private void setTabBarSelectedItem(int tabBarSelectedItem) {
        this.tabBarSelectedItem = tabBarSelectedItem;
    }

    private void deriveTabBarSelectedItem(HuslColor hus) {
        double s = Math.max(hus.getSaturation(), 75);
        double l = Math.min(Math.max(hus.getLightness() - 10, 30), 60);

        setTabBarSelectedItem(ColorConverter.toRgbInt(new HuslColor(hus.getHue(), s, l)));
    }

    private void setPositiveButtonColor(int positiveButtonColor) {
        this.positiveButtonColor = positiveButtonColor;
    }

    private void setNegativeButtonColor(int negativeButtonColor) {
        this.negativeButtonColor = negativeButtonColor;
    }

    private void setInconclusiveButtonColor(int inconclusiveButtonColor) {
        this.inconclusiveButtonColor = inconclusiveButtonColor;
    }

    /**
     * Determines the style of the theme. A theme is either light or dark.
     */
    public enum ThemeStyle
    {
        LIGHT() {
            @Override
            public int getThemeResource() {
                return R.style.MyChartTheme_Light;
            }
        };

        public abstract int getThemeResource();
    }

    private static int getColorOrFallback(Context context, int primaryOverrideResId, int secondaryDefaultResId) {
        int color;
        try {
            // A missing override resource throws NotFoundException, and then the library default
            // is used instead.
            color = UiCompat.getColorFromContext(context, primaryOverrideResId);
        }
        catch (Resources.NotFoundException e) {
            color = UiCompat.getColorFromContext(context, secondaryDefaultResId);
        }
        return color;
    }
}
