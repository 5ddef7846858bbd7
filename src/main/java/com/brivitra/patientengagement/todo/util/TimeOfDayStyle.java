/*
 * Picks background, overlay and accent colors plus raw animation and drawable resource ids for a
 * screen, either by the current hour or from a shared theme. Two static fields hold the theme and
 * a flag that each style getter checks first. Callers usually get a TimeOfDay from getTimeOfDay
 * and pass it to the getters. setTheme must run before the getters for themed values to apply. In
 * themed mode, colors come from the theme and every animation and image getter returns 0.
 */
package com.brivitra.patientengagement.todo.util;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

public class TimeOfDayStyle {

    /**
     * False until setTheme gets a non-null theme, so theme is always set whenever this is true.
     */
    private static boolean themeEnabled;
    private static IPETheme theme;

    public static TimeOfDay getTimeOfDay() {
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 5–9 give Morning, 10–17 Midday, and 18–23 or 0–4 Night; for example 04:59 is hour
        // 4 and so Night. The hour is read in the device's default time zone.
        if (hour >= 5 && hour < 10) {
            return TimeOfDay.Morning;
        } else if (hour >= 10 && hour < 18) {
            return TimeOfDay.Midday;
        } else {
            return TimeOfDay.Night;
        }
    }

    public static void setTheme(IPETheme pETheme, Context context) {
        // A null argument changes nothing, so passing null cannot switch back to the built-in
        // palette.
        if (pETheme != null) {
            theme = pETheme;
            themeEnabled = theme.shouldUseThemeColors(context);
        }
    }

    public static int getBackgroundColor(TimeOfDay timeOfDay) {
        // Without a theme, a null timeOfDay makes the switch throw NullPointerException.
        int color = 0;
        if (themeEnabled) {
            color = theme.getBackgroundColor();
        } else {
            switch (timeOfDay) {
                case Morning:
                    color = makeColor(1.00f, 0.87f, 0.65f);
                    break;
                case Midday:
                    color = makeColor(0.78f, 0.91f, 1.00f);
                    break;
                case Night:
                    color = makeColor(0.11f, 0.18f, 0.36f);
                    break;
            }
        }
        return color;
    }

    public static int getOverlayColor(TimeOfDay timeOfDay) {
        int color = 0;
        if (themeEnabled) {
            // Alpha 76 of 255 is about 30% opacity; the accent's red, green and blue channels are
            // kept.
            color = ColorUtils.setAlphaComponent(theme.getAccentColor(), 76);
        } else {
            switch (timeOfDay) {
                case Morning:
                    color = makeColor(0.94f, 0.58f, 0.66f);
                    break;
                case Midday:
                    color = makeColor(0.27f, 0.67f, 0.95f);
                    break;
                case Night:
                    color = makeColor(0.42f, 0.42f, 0.72f);
                    break;
            }
        }
        return color;
    }

    public static int getAccentColor(TimeOfDay timeOfDay) {
        int color = 0;
        if (themeEnabled) {
            color = theme.getAccentColor();
        } else {
            switch (timeOfDay) {
                case Morning:
                    color = makeColor(0.77f, 0.09f, 0.27f);
                    break;
                case Midday:
                    color = makeColor(0.05f, 0.41f, 0.67f);
                    break;
                case Night:
                    color = makeColor(0.71f, 0.71f, 1.00f);
                    break;
            }
        }
        return color;
    }

    public static int getHeaderBaseAnimation(TimeOfDay timeOfDay) {
        int animation = 0;
        if (themeEnabled) {
            // Zero means no resource, so callers must check for it before loading an animation.
            animation = 0;
        } else {
            switch (timeOfDay) {
                case Morning:
                    animation = R.raw.companion_morning_header_base_animation;
                    break;
                case Midday:
                    animation = R.raw.companion_midday_header_base_animation;
                    break;
                case Night:
                    animation = R.raw.companion_night_header_base_animation;
                    break;
            }
        }
        return animation;
    }

    public static int getHeaderFeatureAnimation(TimeOfDay timeOfDay) {
        int animation = 0;
        if (themeEnabled) {
            // Themed mode gives 0 here too, like the header base animation.
            animation = 0;
        } else {
            switch (timeOfDay) {
                case Morning:
                    animation = R.raw.companion_morning_header_feature_animation;
                    break;
                case Midday:
                    animation = R.raw.companion_midday_header_feature_animation;
                    break;
                case Night:
                    animation = R.raw.companion_night_header_feature_animation;
                    break;
            }
        }
        return animation;
    }

    public static int getFooterFeatureAnimation(TimeOfDay timeOfDay) {
        int animation = 0;
        if (themeEnabled) {
            animation = 0;
        } else {
            // One footer animation serves every time of day; the argument is not read.
            animation = R.raw.companion_footer_feature_animation;
        }
        return animation;
    }

    public static int getFooterImage(TimeOfDay timeOfDay) {
        int image = 0;
        if (themeEnabled) {
            // Themed mode has no footer drawable, so callers get 0.
            image = 0;
        } else {
            switch (timeOfDay) {
                case Morning:
                    image = R.drawable.companion_morning_footer;
                    break;
                case Midday:
                    image = R.drawable.companion_afternoon_footer;
                    break;
                case Night:
                    image = R.drawable.companion_night_footer;
                    break;
            }
        }
        return image;

    }

    /**
     * Each channel must lie in 0..1. Values above 1 would give more than 8 bits and spill into the
     * next channel when packed.
     */
    private static int makeColor(float r, float g, float b) {
        // Adding 0.5 before truncating rounds to the nearest value. For example, 0.87 × 255 =
        // 221.85, plus 0.5 is 222.35, which truncates to 222.
        final int ir = (int) (r * 255.0f + 0.5f);
        final int ig = (int) (g * 255.0f + 0.5f);
        final int ib = (int) (b * 255.0f + 0.5f);
        // Packs the channels as ARGB with full alpha. Because the top bit is set, the int is
        // negative.
        return 0xff << 24 | ir << 16 | ig << 8 | ib;
    }

    public enum TimeOfDay {
        Morning,
        Midday,
        Night
    }

}
