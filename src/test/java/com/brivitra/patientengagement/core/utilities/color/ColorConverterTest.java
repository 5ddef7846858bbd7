/*
 * Checks ColorConverter's RGB-to-HUSL conversion. A round trip changes no channel by more than 1.
 * White, black and gray reach the expected ends of lightness and saturation.
 */
package com.brivitra.patientengagement.core.utilities.color;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorConverterTest {

    @Test
    public void huslRoundTripKeepsTheColor() {
        // The colors are a saturated red, a blue, a gray and the two extremes. The delta of 1
        // allows for rounding each channel back to an integer.
        int[] colors = {Color.rgb(200, 30, 60), Color.rgb(12, 140, 220), Color.rgb(90, 90, 90), Color.WHITE, Color.BLACK};
        for (int color : colors) {
            int back = ColorConverter.toRgbInt(ColorConverter.toHusl(color));
            assertEquals(Color.red(color), Color.red(back), 1);
            assertEquals(Color.green(color), Color.green(back), 1);
            assertEquals(Color.blue(color), Color.blue(back), 1);
        }
    }

    @Test
    public void huslLightnessFollowsTheColor() {
        assertEquals(100.0, ColorConverter.toHusl(Color.WHITE).getLightness(), 0.1);
        assertEquals(0.0, ColorConverter.toHusl(Color.BLACK).getLightness(), 0.1);
        // A gray has equal channels, so its saturation should sit at zero, within 0.5.
        assertEquals(0.0, ColorConverter.toHusl(Color.rgb(90, 90, 90)).getSaturation(), 0.5);
    }
}
