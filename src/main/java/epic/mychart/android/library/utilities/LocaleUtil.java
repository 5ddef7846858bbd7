/*
 * Keeps process-wide locale settings in static fields: a default language, a string of allowed
 * languages, a format locale tag and a flag saying whether these were set. The values come from
 * app preferences through loadPreferences, or from a server's options through loadFromServer,
 * which also writes them back to preferences. getCurrentLocale combines the device language, if it
 * is allowed, with the country taken from the format tag. getFormatterLocale builds the locale
 * used for numbers and dates. Either result can be replaced by an override from MyChartManager.
 * resetCachedLocales clears the cached locales, the number format and the decimal separator
 * whenever the settings change. The class also maps country codes to display names and flag
 * drawables.
 */
package epic.mychart.android.library.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public final class LocaleUtil {
    /**
     * Device default locale, recorded so that getCurrentLocale can notice when the device locale
     * changes.
     */
    private static Locale systemLocale;
    private static Locale formatterLocale;
    private static Locale overrideLocale;
    private static String defaultLanguage;
    private static String allowedLanguages;
    private static String formatLocaleTag;
    /**
     * It starts as false rather than null, so loadPreferences reads the stored flag only after
     * something has set this field to null. Within this class, only loadFromServer sets it to
     * true.
     */
    private static Boolean localeSet = false;
    private static Locale currentLocale;
    private static NumberFormat numberFormat;
    private static Character decimalSeparator;

    /**
     * Initializes all of the locale util static logic from the given context.
     */
    public static void initFromContext(Context context) {
        Resources resources = context.getResources();

        // The configured locale of the resources becomes the override and is applied back to the
        // configuration. Preferences are then loaded, and the current locale is computed and
        // applied.
        LocaleUtil.setOverrideLocale(resources.getConfiguration().locale);
        LocaleUtil.applyOverrideLocale(resources);

        LocaleUtil.initFromResources(resources);
    }

    public static void initFromResources(Resources resources) {
        loadPreferences(resources, false);
    }

    public static void loadPreferences(Resources resources, boolean loadedFromApp) {
        // Values are read from preferences only while they are unset. After that they stay until
        // loadFromServer replaces them.
        if (defaultLanguage == null || allowedLanguages == null) {
            defaultLanguage = AppPreferences.getStringOrDefault("Preference_Default_Lang", "en");
            allowedLanguages = AppPreferences.getStringOrDefault("Preference_Allowed_Langs", defaultLanguage);
            currentLocale = null; // Invalidate cached locale.
        }
        if (formatLocaleTag == null) {
            // When loadedFromApp is true the fallback is null, which makes getCurrentLocale take
            // the country from the system locale instead of from a tag.
            formatLocaleTag = AppPreferences.getStringOrDefault("Preference_Format_Locale", (loadedFromApp) ? null : "en-US");
            // Invalidate all cached locales.
            resetCachedLocales();
        }
        if (localeSet == null) {
            localeSet = AppPreferences.getBooleanPref("Preference_Locale_Set");
        }

        applyCurrentLocale(resources);
    }

    /**
     * Each option missing from the server map falls back to a fixed value: en, the default
     * language, and en-US. localeSet ends up true if at least one of the three options is present.
     * The new values are then applied to res and saved.
     */
    public static void loadFromServer(WebServer webServer, Resources res) {
        localeSet = false;
        HashMap<String, String> serverMap = webServer.getOptions();

        if (serverMap.containsKey("DEFAULTLANGUAGE")) {
            localeSet = true;
            defaultLanguage = serverMap.get("DEFAULTLANGUAGE");
        } else {
            defaultLanguage = "en";
        }

        if (serverMap.containsKey("ALLOWEDLANGUAGES")) {
            localeSet = true;
            allowedLanguages = serverMap.get("ALLOWEDLANGUAGES");
        } else {
            allowedLanguages = defaultLanguage;
        }

        if (serverMap.containsKey("FORMATTERLOCALE")) {
            localeSet = true;
            formatLocaleTag = serverMap.get("FORMATTERLOCALE");
        } else {
            formatLocaleTag = "en-US";
        }

        resetCachedLocales();
        applyCurrentLocale(res);
        savePreferences();
    }

    /**
     * Applies the current locale to the configuration of the given resources.
     *
     * @param res The resources of the current application.
     */
    public static void applyCurrentLocale(Resources res) {
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        config.locale = getCurrentLocale();
        // Layout direction follows the same locale, so a right-to-left language flips the layout.
        config.setLayoutDirection(getCurrentLocale());

        res.updateConfiguration(config, dm);
    }

    public static void applyOverrideLocale(Resources res) {
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        config.locale = overrideLocale != null ? overrideLocale : Locale.getDefault();
        res.updateConfiguration(config, dm);
        // Caches are cleared because the configuration locale has just changed.
        resetCachedLocales();
    }

    public static void savePreferences() {
        AppPreferences.setString("Preference_Allowed_Langs", allowedLanguages);
        AppPreferences.setString("Preference_Default_Lang", defaultLanguage);
        AppPreferences.setString("Preference_Format_Locale", formatLocaleTag);
        AppPreferences.setBoolean("Preference_Locale_Set", localeSet);
    }

    /**
     * Returns the current locale as specified by the language from the device and the country from the server.
     *
     * @return The current locale
     */
    public static Locale getCurrentLocale() {
        // If system locale changes, invalidate our cached locales.
        if (systemLocale == null || !systemLocale.equals(Locale.getDefault())) {
            refreshSystemLocale();
            currentLocale = null;
        }
        if (currentLocale == null) {
            // Example: device fr-CA, tag "en-GB", allowed "en,fr", default "en". Language fr is
            // allowed and the country is GB, giving fr_GB. With device language de the result is
            // en_GB. contains is a substring test on the allowed string.
            String language = systemLocale.getLanguage();
            String country;
            if (!TextHelper.isNullOrEmpty(formatLocaleTag)) {
                // Everything after the first hyphen becomes the country, so "en-US" gives "US". A
                // tag with no hyphen has indexOf -1, so the whole tag becomes the country.
                country = formatLocaleTag.substring(formatLocaleTag.indexOf('-') + 1);
            } else {
                country = systemLocale.getCountry();
            }

            if (!allowedLanguages.contains(language)) {
                currentLocale = new Locale(defaultLanguage, country);
            } else {
                currentLocale = new Locale(language, country);
            }
        }

        Locale locale;
        try {
            // The override is checked on every call and written into the cache. If it later
            // becomes null, the cached override stays until the caches are reset.
            locale = MyChartManager.getMyChartManager().getLanguageLocaleOverrideInternal();
        } catch (Exception exception) {
            exception.printStackTrace();
            locale = null;
        }

        if (locale != null) {
            currentLocale = locale;
        }

        return currentLocale;
    }

    /**
     * Returns the current locale tag (i.e. "en-US", "en-GB", etc.) built from getCurrentLocale(), or an empty string
     * if no locale was set.
     *
     * @return The current locale tag as specified by getCurrentLocale
     */
    public static String getLocaleTag() {
        // Example: with localeSet true and a current locale of fr_GB, the result is "fr-GB".
        if (localeSet)
            return localeToTag(getCurrentLocale());
        else
            return "";
    }

    public static String localeToTag(Locale locale) {
        return locale.getLanguage() + "-" + locale.getCountry();
    }


    public static boolean isLocaleSet() {
        return localeSet;
    }

    /**
     * Returns the formatter locale tag.
     *
     * @return The tag for the formatter locale
     */
    public static String getFormatLocaleTag() {
        // The tag is loaded lazily and falls back to en-US when preferences are not initialized
        // yet.
        if (formatLocaleTag == null) {
            if (AppPreferences.isInitialized())
                formatLocaleTag = AppPreferences.getStringOrDefault("Preference_Format_Locale", "en-US");
            else
                formatLocaleTag = "en-US";
        }

        return formatLocaleTag;
    }

    /**
     * Returns the formatter locale.
     *
     * @return The formatter locale
     */
    public static Locale getFormatterLocale() {
        // Called only to fill formatLocaleTag. The locale is rebuilt on each call, not reused.
        // When currentLocale is not cached yet, the device default is returned and the override is
        // skipped.
        getFormatLocaleTag();

        if (currentLocale != null && formatLocaleTag != null) {
            // Take language from the current locale
            String language = currentLocale.getLanguage();
            // Take country (region) from the formatter locale
            String country = formatLocaleTag.substring(formatLocaleTag.indexOf('-') + 1);

            formatterLocale = new Locale(language, country);
            // Example: current fr_CA with tag "de-CH" tries fr_CH first, and falls back to de_CH
            // if fr_CH is not among the available locales.
            if (!isFormatterLocaleAvailable()) {
                // If the language-country combination doesn't exist, just take language from the formatter locale
                language = formatLocaleTag.indexOf('-') >= 0 ? formatLocaleTag.substring(0, formatLocaleTag.indexOf('-')) : language;
                formatterLocale = new Locale(language, country);
            }

            // Middle Eastern locales always use the en-GB format.
            if (isMiddleEasternLocale()) {
                formatterLocale = new Locale("en", "GB");
            }
        } else {
            return Locale.getDefault();
        }

        Locale locale;
        try {
            locale = MyChartManager.getMyChartManager().getFormatterLocaleOverrideInternal();
        } catch (Exception exception) {
            exception.printStackTrace();
            locale = null;
        }

        if (locale != null) {
            formatterLocale = locale;
        }


        return formatterLocale;
    }

    private static boolean isFormatterLocaleAvailable() {
        if (formatterLocale == null) {
            return false;
        }

        // A linear scan over every available locale runs on each getFormatterLocale call.
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale availableLocale : availableLocales) {
            if (availableLocale.equals(formatterLocale)) {
                return true;
            }
        }

        return false;
    }

    public static void refreshSystemLocale() {
        systemLocale = Locale.getDefault();

        // The override is filled only the first time. Later device changes update systemLocale but
        // leave the override as it was.
        if (overrideLocale == null) {
            setOverrideLocale(systemLocale);
        }
    }

    private static void setOverrideLocale(Locale overrideLocale) {
        LocaleUtil.overrideLocale = overrideLocale;
    }

    /**
     * Number format, cached on first use.
     */
    public static NumberFormat getNumberFormat() {
        // Cached until resetCachedLocales runs. Up to ten fraction digits are allowed so that
        // values are not cut to the default of three.
        if (numberFormat == null) {
            numberFormat = NumberFormat.getNumberInstance(getFormatterLocale());
            numberFormat.setMaximumFractionDigits(10);
        }
        return numberFormat;
    }

    /**
     * Parses a number according to the current formatter locale.
     */
    public static double parseNumber(String numStr) throws ParseException {
        // Grouping and decimal symbols follow the formatter locale, so with en-US "1,234.5" parses
        // to 1234.5. Unparseable text throws ParseException.
        return getNumberFormat().parse(numStr).doubleValue();
    }

    public static char getDecimalSeparator() {
        if (decimalSeparator == null) {
            decimalSeparator = DecimalFormatSymbols.getInstance(getFormatterLocale()).getDecimalSeparator();
        }
        return decimalSeparator;
    }

    public static boolean isUsaLocale() {
        return getFormatterLocale().getISO3Country().equalsIgnoreCase("USA");
    }

    public static boolean isMonthFirst() {
        // The answer depends on the first letter of the short month-date pattern: "M/d" gives true
        // and "d/M" gives false. Any other first letter, or a format that is not a
        // SimpleDateFormat, gives true.
        DateFormat format = DateUtil.getFormat(DateUtil.DatePattern.MONTH_DATE_SHORT);
        if (format != null && format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) format).toPattern();
            if (!StringUtils.isNullOrEmpty(pattern)) {
                switch (pattern.substring(0, 1).toLowerCase()) {
                    case "m":
                        return true;
                    case "d":
                        return false;
                }
            }
        }
        return true;
    }

    public static boolean isMiddleEasternLocale() {
        final String localeTag;

        // The built formatter locale's tag is preferred, then the raw format tag. Only the six
        // listed tags match, and only exactly.
        if (formatterLocale != null && !StringUtils.isNullOrEmpty(formatterLocale.toLanguageTag())) {
            localeTag = formatterLocale.toLanguageTag();
        } else if (!StringUtils.isNullOrEmpty(formatLocaleTag)) {
            localeTag = formatLocaleTag;
        } else {
            return false;
        }

        switch (localeTag) {
            case "ar-SA":
            case "ar-AE":
            case "ar-LB":
            case "en-SA":
            case "en-AE":
            case "en-LB":
                return true;
            default:
                return false;
        }
    }


    public static boolean isArabicLocale() {
        if (formatterLocale != null) {
            // When formatterLocale is set, its tag alone decides the result, even if that tag is
            // empty.
            return !StringUtils.isNullOrEmpty(formatterLocale.toLanguageTag())
                    && (formatterLocale.toLanguageTag().equals("ar-SA")
                    || formatterLocale.toLanguageTag().equals("ar-AE")
                    || formatterLocale.toLanguageTag().equals("ar-LB"));
        } else {
            return !StringUtils.isNullOrEmpty(formatLocaleTag)
                    && (formatLocaleTag.equals("ar-SA")
                    || formatLocaleTag.equals("ar-AE")
                    || formatLocaleTag.equals("ar-LB"));
        }
    }

    private static void resetCachedLocales() {
        formatterLocale = null;
        currentLocale = null;
        // systemLocale is cleared as well, so the next getCurrentLocale call reads the device
        // locale again and recomputes.
        systemLocale = null;
        numberFormat = null;
        decimalSeparator = null;
    }

    /**
     * Returns the country for the specified ISO 3166 country code, localized for the current device locale. Falls back
     * to the country code if it doesn't match a Java Locale country code.
     */
    public static String getCountryDisplayName(String countryIso) {
        if (countryIso == null) {
            return null;
        }

        // The country name is localized into the device default language.
        return new Locale(Locale.getDefault().getLanguage(), countryIso).getDisplayCountry();
    }

    public static int getFlagResource(String countryIso) {
        if (countryIso == null) {
            return R.drawable.wp_flag_icon_none;
        }

        // Matching ignores case, so "US" and "us" give the same flag. Any unlisted code gives the
        // none icon.
        switch (TextHelper.toLowerCase(countryIso.toLowerCase(Locale.getDefault()))) {
            case "ae":
                return R.drawable.wp_flag_icon_ae;
            case "au":
                return R.drawable.wp_flag_icon_au;
            case "be":
                return R.drawable.wp_flag_icon_be;
            case "ca":
                return R.drawable.wp_flag_icon_ca;
            case "ch":
                return R.drawable.wp_flag_icon_ch;
            case "dk":
                return R.drawable.wp_flag_icon_dk;
            case "fi":
                return R.drawable.wp_flag_icon_fi;
            case "gb":
                return R.drawable.wp_flag_icon_gb;
            case "lb":
                return R.drawable.wp_flag_icon_lb;
            case "nl":
                return R.drawable.wp_flag_icon_nl;
            case "no":
                return R.drawable.wp_flag_icon_no;
            case "sa":
                return R.drawable.wp_flag_icon_sa;
            case "sg":
                return R.drawable.wp_flag_icon_sg;
            case "us":
                return R.drawable.wp_flag_icon_us;
            case "za":
                return R.drawable.wp_flag_icon_za;
        }

        return R.drawable.wp_flag_icon_none;
    }

    /**
     * On each broadcast this re-runs initFromContext with the receiving context, re-applying the
     * override locale and the saved preferences.
     */
    public static class LocaleSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocaleUtil.initFromContext(context);
        }
    }
}
