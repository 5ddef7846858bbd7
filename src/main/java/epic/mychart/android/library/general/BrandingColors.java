package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

/**
 * Manages the custom branded colors for the app.
 */
public class BrandingColors
{
    private static BrandingSettings colorScheme;
    private static String keyPrefix;

    /**
     * Loads branding color scheme data.
     *
     * @param keyPrefix String prefix for color key.
     * @param colorPaletteJson Color palette JSON.
     * @param colorPaletteEtag eTag for the color palette.
     */
    public static void load(String keyPrefix, String colorPaletteJson, String colorPaletteEtag) {
        // To start, we want to clear any old data.
        clear();

        if (StringUtils.isNullOrEmpty(colorPaletteJson)) {
            return;
        }

        try {
            colorScheme = BrandingSettings.create(colorPaletteJson, colorPaletteEtag);
            BrandingColors.keyPrefix = keyPrefix;
        }
        catch (Exception e) {
            BrandingColors.clear();
            e.printStackTrace();
        }
    }

    public static void clear() {
        colorScheme = null;
        keyPrefix = null;
    }

    /**
     * Gets the key for the loaded color scheme.
     *
     * @return The key, or null when branding is not active.
     */
    public static String getKey() {
        if (!isActive()) {
            return null;
        }

        // The key combines the prefix and the palette's images path, so different palettes under
        // the same prefix give different keys.
        return keyPrefix + colorScheme.getImagesPath();
    }

    /**
     * Whether or not the app is currently in a state where it is using branding colors.
     */
    public static boolean isActive() {
        // Both a non-empty prefix and a parsed scheme are needed. load sets the prefix only after
        // parsing succeeds, so a failed load leaves branding inactive.
        return !StringUtils.isNullOrEmpty(keyPrefix) && (colorScheme != null);
    }

    /**
     * Gets the color to use as the text color for a person color.
     * @param context Context used for resolving resources.
     * @param personColorNumber The person color number to get a text color for.
     * (i.e. 1 for PERSON_TEXT_COLOR_1, 2 for PERSON_TEXT_COLOR_2, etc.)
     * @return The color to use as the text color.
     */
    public static int getTextColorAt(Context context, int personColorNumber) {
        if (personColorNumber >= 1 && personColorNumber <= 7) {
            // Maps the 1-based number to the 0-based array slot, so 1 reads slot 0 and 7 reads
            // slot 6. Any number outside 1-7 returns 0, which is a fully transparent color and not
            // a resolved one.
            return getPersonTextColors(context)[personColorNumber - 1];
        }

        return 0;
    }

    /**
     * Returns the list of PERSON_TEXT_COLORS values.
     * Falls back to the default colors for any person color it can't find branding for.
     * @param context Context used to resolve resources.
     * @return The list of PERSON_TEXT_COLORS values.
     */
    public static int[] getPersonTextColors(Context context) {
        return new int[] {
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_1),
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_2),
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_3),
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_4),
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_5),
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_6),
                resolveColor(context, BrandedColorKey.PERSON_TEXT_COLOR_7)};
    }

    private static int resolveColor(Context context, BrandedColorKey key) {
        int color = -1;
        // A branded value is used only while branding is active and the palette holds this key.
        // Anything else, including an unparsable value, leads to the default.
        if (isActive() && colorScheme != null && colorScheme.getColors() != null &&
                colorScheme.getColors().getColorMap() != null && colorScheme.getColors().getColorMap().containsKey(key._colorKey)) {
            color = parseRgba(colorScheme.getColors().getColorMap().get(key._colorKey));
        }

        // Falls back in two steps: first the key's own default (a provider, a fixed color or a
        // resource), then black, which is used only when the key is UNKNOWN.
        if (color == -1 && key != BrandedColorKey.UNKNOWN) {
            return key.getColor(context);
        }

        //If we couldn't get a color, just use black.
        if (color == -1) {
            return Color.BLACK;
        }
        return color;
    }

    /**
     * Parses an ARGB color.
     * @param colorString The string to parse the color from.
     * @return An ARGB color.
     */
    public static int parseRgba(String colorString) {
        // -1 is the "no color" sentinel that resolveColor checks. An opaque white (0xFFFFFFFF) is
        // also -1, so a parsed opaque white is treated as if no value was found.
        int result = -1;

        try {
            if (!StringUtils.isNullOrEmpty(colorString) && colorString.startsWith("rgba(")) {
                int closeParenIndex = colorString.indexOf(')');
                if (closeParenIndex != -1) {
                    colorString = colorString.substring("rgba(".length(), closeParenIndex);
                    String[] colorComponentStrings = colorString.split(",");
                    if (colorComponentStrings.length == 4) {
                        int[] colorComponents = new int[4];
                        for (int i = 0; i < 4; i++) {
                            float colorComponentFloat = Float.parseFloat(colorComponentStrings[i]);
                            // The first three components are taken as whole 0-255 channel values,
                            // and the fourth is taken as an alpha fraction. For example
                            // "rgba(10,20,30,0.5)" gives alpha (int)(0.5 * 255) = 127, and the
                            // result is 0x7F0A141E.
                            colorComponents[i] = (i == 3) ? (int)(colorComponentFloat * 0xFF) : (int)colorComponentFloat;
                            // If any component falls outside 0-255 after conversion, the whole
                            // string is rejected, and the caller then falls back to a default
                            // color.
                            if (colorComponents[i] < 0 || colorComponents[i] > 0xFF) {
                                return result;
                            }
                        }
                        // The string lists red, green, blue, alpha, but toArgb takes alpha first,
                        // so the components are passed in a different order.
                        result = toArgb(colorComponents[3], colorComponents[0], colorComponents[1], colorComponents[2]);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets the color that a person should display with based on the position of that person with
     * respect to the users other proxied accounts.
     *
     * @param context A Context.
     * @param person The person to get the color for.
     *
     * @return The color that person should display with.
     */
    public static int getPersonColor(Context context, IPEPerson person) {
        // The index comes from the person's position in the current user's person list, so
        // reordering that list changes which color a person gets.
        int index = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()).getSelectablePersons().indexOf(person);
        int[] colors = getPersonColors(context);
        // indexOf returns -1 when the person is not in the list. In Java, -1 % 7 is -1, so the
        // array index here would then be negative.
        return colors[index % colors.length];
    }

    /**
     * Returns the list of PERSON_COLORS values.
     * Falls back to the default colors for any person color it can't find branding for.
     * @param context The context to use to resolve colors.
     * @return The list of PERSON_COLORS values.
     */
    public static int[] getPersonColors(Context context) {
        return new int[] {
                resolveColor(context, BrandedColorKey.PERSON_COLOR_1),
                resolveColor(context, BrandedColorKey.PERSON_COLOR_2),
                resolveColor(context, BrandedColorKey.PERSON_COLOR_3),
                resolveColor(context, BrandedColorKey.PERSON_COLOR_4),
                resolveColor(context, BrandedColorKey.PERSON_COLOR_5),
                resolveColor(context, BrandedColorKey.PERSON_COLOR_6),
                resolveColor(context, BrandedColorKey.PERSON_COLOR_7)};
    }

    /**
     * Gets the person's text color based on their position with respect to the user's other proxied
     * accounts.
     * @param context A context.
     * @param person The person to get the text color for.
     * @return The appropriate text color.
     */
    public static int getPersonTextColor(Context context, IPEPerson person) {
        int index = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()).getSelectablePersons().indexOf(person);
        int[] colors = getPersonTextColors(context);
        // This uses the same position rule as getPersonColor, so a person's text color and
        // background color always come from the same slot.
        return colors[index % colors.length];
    }

    /**
     * Finds which person color number (i.e. object color 1-7) corresponds to the given color.
     * @param context Context used to resolve colors.
     * @param colorToFind The color to find the index for.
     * @return The index of the color. 0 if it can't be found.
     */
    public static int findPersonColorIndex(Context context, int colorToFind) {
        // The loop checks indexes 1 through 7, and the first match wins. When two slots resolve to
        // the same color, the lower number is returned.
        for (int i = 1; i <= 7; i++) {
            if (getPersonColorAt(context, i) == colorToFind) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Gets the person color at the given index, where index is 1-7 (i.e. 1 for PERSON_COLOR_1, 2
     * for PERSON_COLOR_2, etc.).
     * @param context Context used for resolving resources.
     * @param index The index of the person color to get, [1-7].
     * @return An ARGB integer representing the color at the given index.
     */
    public static int getPersonColorAt(Context context, int index) {
        if (index >= 1 && index <= 7) {
            return getPersonColors(context)[index - 1];
        }

        return 0;
    }

    public static int toArgb(int alpha, int red, int green, int blue) {
        return (alpha << 24 | red << 16 | green << 8 | blue);
    }

    /**
     * Gets the color associated with the given BrandedColor, with its lightness capped.
     * @param brandedColor The branded color to get the color for.
     * @return An ARGB color.
     */
    public static int getBrandedColor(BrandedColor brandedColor, Context context) {
        return capLightness(resolveBrandedColor(context, brandedColor));
    }

    /**
     * Limits the lightness of the given color to at most 35.
     * @param color The color to adjust.
     * @return An ARGB color.
     */
    public static int capLightness(int color) {
        HuslColor hus = ColorConverter.toHusl(color);
        // Only lightness changes, and it is clamped to at most 35 on the HUSL scale (0-100). Hue
        // and saturation stay as they were. A color at lightness 60 becomes 35, while one at 20
        // stays 20.
        return ColorConverter.toRgbInt(new HuslColor(hus.getHue(), hus.getSaturation(), Math.min(hus.getLightness(), 35.0)));
    }

    public static int resolveBrandedColor(Context context, BrandedColor brandedColor) {
        BrandedColorKey key = BrandedColorKey.getBrandingColor(brandedColor);
        return resolveColor(context, key);
    }

    private static enum BrandedColorKey
    {
        UNKNOWN("UNKNOWN", BrandedColor.UNKNOWN, R.color.wp_Black),
        /**
         * This entry uses the constructor with a fixed color, so its BrandedColor is UNKNOWN and
         * getBrandingColor never returns it. Its fixed gray takes priority over its resource.
         */
        TEST_OVERRIDE_COLOR("TestOverrideColor", R.color.wp_Blue, toArgb(0xFF, 0x64, 0x64, 0x64)),
        BANNER_POSITIVE_BACKGROUND_COLOR("WPColor-PositiveFaint", BrandedColor.BANNER_POSITIVE_BACKGROUND_COLOR, R.color.wp_positive_faint),
        BANNER_WARNING_BACKGROUND_COLOR("WPColor-VerySoftWarningBack", BrandedColor.BANNER_WARNING_BACKGROUND_COLOR, R.color.wp_softwarningbackground),
        PERSON_COLOR_1("WPColor-ProxyIndicator1", BrandedColor.PERSON_COLOR_1, R.color.wp_default_person_color_1),
        PERSON_COLOR_2("WPColor-ProxyIndicator2", BrandedColor.PERSON_COLOR_2, R.color.wp_default_person_color_2),
        PERSON_COLOR_3("WPColor-ProxyIndicator3", BrandedColor.PERSON_COLOR_3, R.color.wp_default_person_color_3),
        PERSON_COLOR_4("WPColor-ProxyIndicator4", BrandedColor.PERSON_COLOR_4, R.color.wp_default_person_color_4),
        PERSON_COLOR_5("WPColor-ProxyIndicator5", BrandedColor.PERSON_COLOR_5, R.color.wp_default_person_color_5),
        PERSON_COLOR_6("WPColor-ProxyIndicator6", BrandedColor.PERSON_COLOR_6, R.color.wp_default_person_color_6),
        PERSON_COLOR_7("WPColor-ProxyIndicator7", BrandedColor.PERSON_COLOR_7, R.color.wp_default_person_color_7),
        PERSON_TEXT_COLOR_1("WPColor-ProxyTextIndicator1", BrandedColor.PERSON_TEXT_COLOR_1, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                // The default text color is the matching person color with its lightness capped,
                // which keeps the text darker than or equal to the indicator color.
                return getBrandedColor(BrandedColor.PERSON_COLOR_1, context);
            }
        }),
        PERSON_TEXT_COLOR_2("WPColor-ProxyTextIndicator2", BrandedColor.PERSON_TEXT_COLOR_2, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return getBrandedColor(BrandedColor.PERSON_COLOR_2, context);
            }
        }),
        PERSON_TEXT_COLOR_3("WPColor-ProxyTextIndicator3", BrandedColor.PERSON_TEXT_COLOR_3, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return getBrandedColor(BrandedColor.PERSON_COLOR_3, context);
            }
        }),
        PERSON_TEXT_COLOR_4("WPColor-ProxyTextIndicator4", BrandedColor.PERSON_TEXT_COLOR_4, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return getBrandedColor(BrandedColor.PERSON_COLOR_4, context);
            }
        }),
        PERSON_TEXT_COLOR_5("WPColor-ProxyTextIndicator5", BrandedColor.PERSON_TEXT_COLOR_5, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return getBrandedColor(BrandedColor.PERSON_COLOR_5, context);
            }
        }),
        PERSON_TEXT_COLOR_6("WPColor-ProxyTextIndicator6", BrandedColor.PERSON_TEXT_COLOR_6, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return getBrandedColor(BrandedColor.PERSON_COLOR_6, context);
            }
        }),
        PERSON_TEXT_COLOR_7("WPColor-ProxyTextIndicator7", BrandedColor.PERSON_TEXT_COLOR_7, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return getBrandedColor(BrandedColor.PERSON_COLOR_7, context);
            }
        }),
        BRAND_BACKGROUND("WPColor-BrandBackground", BrandedColor.BRAND_BACKGROUND, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandBackground();
            }
        }),
        POSITIVE_BRIGHT("WPColor-PositiveBright", BrandedColor.POSITIVE_BRIGHT, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getPositiveBright();
            }
        }),
        THEMED_LINK("WPColor-ThemedLink", BrandedColor.THEMED_LINK, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return context.getResources().getColor(R.color.wp_feed_tertiary_color);
            }
        }),
        THEMED_HEADER("WPColor-ThemedHeader", BrandedColor.THEMED_HEADER, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getThemedHeader();
            }
        }),
        BRAND_PRIMARY("WPColor-BrandPrimary", BrandedColor.BRAND_PRIMARY, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return Session.getServer().getThemeColor();
            }
        }),
        THEMED_FADED_CONTAINER_BACK("WPColor-ThemedFadedContainerBack", BrandedColor.THEMED_FADED_CONTAINER_BACK, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return context.getResources().getColor(R.color.wp_faded_container_back);
            }
        }),
        ACTION_BUTTON_DEFAULT_BACK("WPColor-ActionButtonDefaultBack", BrandedColor.ACTION_BUTTON_DEFAULT_BACK, new ColorProvider() {
            @Override
            public int getColor(Context context) {
                return context.getResources().getColor(R.color.wp_feed_tertiary_color);
            }
        });

        private final String _colorKey;
        private final BrandedColor _brandedColor;
        private final int _defaultRes;
        private final int _defaultColor;
        private final ColorProvider _colorProvider;

        BrandedColorKey(String colorKey, int defaultRes, int defaultColor) {
            _colorKey = colorKey;
            _brandedColor = BrandedColor.UNKNOWN;
            _defaultRes = defaultRes;
            _defaultColor = defaultColor;
            _colorProvider = null;
        }

        BrandedColorKey(String colorKey, BrandedColor brandedColor, int defaultRes) {
            _colorKey = colorKey;
            _brandedColor = brandedColor;
            _defaultRes = defaultRes;
            _defaultColor = -1;
            _colorProvider = null;
        }

        BrandedColorKey(String colorKey, BrandedColor brandedColor, ColorProvider colorProvider) {
            _colorKey = colorKey;
            _brandedColor = brandedColor;
            _defaultRes = -1;
            _defaultColor = -1;
            _colorProvider = colorProvider;
        }

        public static BrandedColorKey getBrandingColor(BrandedColor brandedColor) {
            for (BrandedColorKey key : BrandedColorKey.values()) {
                // This is a linear scan in declaration order. UNKNOWN is declared first, so asking
                // for BrandedColor.UNKNOWN returns UNKNOWN.
                if (key._brandedColor.equals(brandedColor)) {
                    return key;
                }
            }
            return BrandedColorKey.UNKNOWN;
        }

        /**
         * The order of precedence is: provider, then fixed color, then resource. -1 marks a fixed
         * color as unset, so a fixed color of -1 would be skipped.
         */
        public int getColor(Context context) {
            if (_colorProvider != null) {
                return _colorProvider.getColor(context);
            } else if (_defaultColor != -1) {
                return _defaultColor;
            } else {
                return context.getResources().getColor(_defaultRes);
            }
        }

        private interface ColorProvider {
            int getColor(Context context);
        }
    }
}
