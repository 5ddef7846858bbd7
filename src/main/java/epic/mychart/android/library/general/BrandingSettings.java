/*
 * Turns a branding stylesheet into a settings object that holds an images path and a color map.
 * create builds the images path from the base URL and hands the CSS text to BrandingColors.
 * BrandingColors splits that text into named sections and keeps only the properties of the section
 * named Colors.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.TextHelper;

import java.util.HashMap;
import java.util.Map;

public class BrandingSettings {

    private BrandingColors colors;
    private String imagesPath;

    /**
     * The images path is the base URL with "/images/" appended, with no trimming, so a base URL
     * that ends in a slash gives a doubled slash.
     */
    public static BrandingSettings create(String strSettingCss, String baseUrl) {
        BrandingSettings settings = new BrandingSettings();
        settings.imagesPath = baseUrl + "/images/";
        settings.colors = new BrandingColors(strSettingCss);
        return settings;
    }

    public String getImagesPath() {
        return imagesPath;
    }
    public BrandingColors getColors() {
        return colors;
    }

    public static class BrandingColors {
        private Map<String, String> colorMap;

        /** Parses the branding CSS into sections of --WP properties and keeps the "Colors" section. */
        private BrandingColors(String settingsCss) {
            // Null or empty CSS gives an empty map. For any other CSS, colorMap stays null when no
            // Colors section is found.
            if (StringUtils.isNullOrEmpty(settingsCss)) {
                colorMap = new HashMap<>();
                return;
            }

            Map<String, Map<String, String>> brandingMap = new HashMap<>();
            Map<String, String> currentMap = new HashMap<>();
            String[] lines = settingsCss.split("\n");
            String currentKey = null;
            for (String line : lines) {
                line = TextHelper.trimToEmpty(line);
                // A header line such as "#_BrandingSettings-Colors {" starts a new section, named
                // by the text after its first hyphen with "{" removed, here "Colors". Properties
                // that come before the first header are collected but never stored.
                if (!line.contains("#_BrandingSettings")) {
                    if (line.contains("--WP")) {
                        String[] values = line.split(":");
                        // For "--WPPrimary: #123456;" the name becomes "WPPrimary" and the value
                        // "#123456", cut at the first semicolon.
                        String colorKey = TextHelper.trimToEmpty(values[0].replace("--", ""));
                        String colorValue = TextHelper.trimToEmpty(values[1].split(";")[0]);
                        currentMap.put(colorKey, colorValue);
                    }
                } else {
                    if (!StringUtils.isNullOrEmpty(currentKey)) {
                        brandingMap.put(currentKey, currentMap);
                    }
                    currentKey = TextHelper.trimToEmpty(line.split("-")[1].replace("{", ""));
                    currentMap = new HashMap<>();
                }
            }
            // Stores the final section, since no following header is left to flush it.
            if (!StringUtils.isNullOrEmpty(currentKey)) {
                brandingMap.put(currentKey, currentMap);
            }

            for (String key : brandingMap.keySet()) {
                if (key.equals("Colors")) {
                    colorMap = brandingMap.get(key);
                }
            }
        }

        public Map<String, String> getColorMap() {
            return colorMap;
        }
    }
}
