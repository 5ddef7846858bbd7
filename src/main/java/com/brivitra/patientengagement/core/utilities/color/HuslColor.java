package com.brivitra.patientengagement.core.utilities.color;

/**
 * Class that represents color in the HUSL color system.
 */
public class HuslColor {
    private double hue;
    private double saturation;
    private double lightness;

    /**
     * Create an HUSL color given the hue, saturation, and lightness.
     * @param hue The hue of a color in the HUSL color space (between 0.0 and 360.0)
     * @param saturation The saturation of a color in the HUSL color space (between 0.0 and 100.0)
     * @param lightness The lightness of a color in the HUSL color space (between 0.0 and 100.0)
     */
    public HuslColor(double hue, double saturation, double lightness){
        setHue(hue);
        setSaturation(saturation);
        setLightness(lightness);
    }

    /**
     * Get the hue of this color
     * @return the hue of this color
     */
    public double getHue() {
        return hue;
    }

    /**
     * Get the saturation of this color
     * @return the saturation of this color
     */
    public double getSaturation() {
        return saturation;
    }

    /**
     * Get the lightness of this color
     * @return the lightness of this color
     */
    public double getLightness() {
        return lightness;
    }

    /**
     * Out-of-range input is clamped, not wrapped or rejected. For example, a hue of -10 becomes 0,
     * not 350, and a saturation of 150 becomes 100.
     */
    private void setHue(double hue) {
        this.hue = Math.min(Math.max(hue, 0.0), 360.0);
    }

    private void setSaturation(double saturation) {
        this.saturation = Math.min(Math.max(saturation, 0.0), 100.0);
    }

    private void setLightness(double lightness) {
        this.lightness = Math.min(Math.max(lightness, 0.0), 100.0);
    }
}
