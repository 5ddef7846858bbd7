/*
 * Converts Android color ints to and from HUSL by passing values through the nested RGB, XYZ, LUV
 * and LCH classes. HUSL to RGB runs huslToLch, then LCH to LUV to XYZ to RGB. RGB to HUSL runs the
 * reverse chain and ends in LCHColor.toHusl. HUSL saturation is a percentage of the largest chroma
 * that stays inside the RGB gamut at the given lightness and hue; maxChroma finds it by meeting a
 * hue ray with the six boundary lines from getBounds. The pastel variant scales by maxSafeChroma
 * instead, which is the smallest such limit over every hue at that lightness.
 */
package com.brivitra.patientengagement.core.utilities.color;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for converting colors to and from the HUSL color space.
 */
public class ColorConverter {

    /**
     * Linear XYZ to linear sRGB matrix. Its rows are used both in XYZColor.toRgb and as the
     * coefficients of the gamut boundary lines in getBounds.
     */
    private static double[][] xyzToRgbMatrix = {
            {3.2406, -1.5372, -0.4986},
            {-0.9689, 1.8758, 0.0415},
            {0.0557, -0.2040, 1.0570}
    };

    /**
     * The opposite direction, applied in RGBColor.toXyz after gammaToLinear has linearised the
     * channels.
     */
    private static double[][] rgbToXyzMatrix = {
            {0.4124, 0.3576, 0.1805},
            {0.2126, 0.7152, 0.0722},
            {0.0193, 0.1192, 0.9505}
    };

    /**
     * Multiplying and dividing by 1.0 leaves Y unchanged, so lightnessToY and yToLightness work on
     * Y as it stands.
     */
    private static double luminanceScale = 1.0;
    /**
     * refU and refV are the reference chromaticity that XYZColor.toLuv subtracts and
     * LUVColor.toXyz adds back, so a round trip needs both directions to use the same pair.
     */
    private static double refU = 0.19783000664283;
    private static double refV = 0.46831999493879;
    /**
     * epsilon picks the linear branch, for Y in yToLightness and for the cubed term in getBounds;
     * kappa is the slope of that linear branch.
     */
    private static double epsilon = 0.0088564516;   // actual CIE standard
    private static double kappa = 903.2962962;      // actual CIE standard

    /**
     * Converts a color from the HUSL color space to RGB
     * @param huslColor the color in the HUSL color space
     * @return the color converted in the RGB color space
     */
    public static int toRgbInt(HuslColor huslColor)
    {
        // Lightness at or near 0 or 100 gets zero chroma in huslToLch, so such inputs come out as
        // black or white whatever the hue and saturation.
        return (lchToRgb(huslToLch(huslColor))).toColorInt();
    }

    /**
     * Converts a color from the HUSL color space to a pastel RGB color
     * @param huslColor the color in the HUSL color space
     * @return the color converted in the RGB color space
     */
    public static int toPastelRgbInt(HuslColor huslColor)
    {
        // Same chain as toRgbInt, but chroma is scaled by the hue-independent limit, so a given
        // saturation never exceeds what the most constrained hue allows at that lightness.
        return (lchToRgb(huslToPastelLch(huslColor))).toColorInt();
    }

    /**
     * Converts a color in the RGB color space to HUSL
     * @param colorInt a color represented as an integer
     * @return the color converted in the HUSL color space
     */
    public static HuslColor toHusl(int colorInt)
    {
        // Alpha in colorInt has no effect, because RGBColor reads only the red, green and blue
        // components.
        return rgbToLch(new RGBColor(colorInt)).toHusl();
    }

    private static LCHColor huslToLch(HuslColor huslColor)
    {
        double hue = huslColor.getHue();
        double saturation = huslColor.getSaturation();
        double lightness = huslColor.getLightness();

        double chroma;

        // Lightness very near 100 or 0 is snapped to exact white or black with zero chroma,
        // skipping maxChroma entirely.
        if (lightness > 99.9999999)
        {
            return new LCHColor(100, 0, hue);
        }
        if (lightness < 0.00000001)
        {
            return new LCHColor(0, 0, hue);
        }

        // Saturation acts as a percentage of the hue's chroma limit: lightness 50 with saturation
        // 40 gives chroma 0.4 times maxChroma(50, hue).
        chroma = maxChroma(lightness, hue) / 100 * saturation;

        return new LCHColor(lightness, chroma, hue);
    }

    private static LCHColor huslToPastelLch(HuslColor huslColor)
    {
        // huslToLch is called only for its lightness, which differs from huslColor.getLightness()
        // only when snapped to 0 or 100; the returned LCH keeps the unsnapped lightness.
        LCHColor husl = huslToLch(huslColor);
        double pastelMaxChroma = maxSafeChroma(husl.lightness) / 100 * huslColor.getSaturation();
        return new LCHColor(huslColor.getLightness(), pastelMaxChroma, huslColor.getHue());
    }

    private static RGBColor lchToRgb(LCHColor lchColor)
    {
        return lchColor.toLuv().toXyz().toRgb();
    }

    private static LCHColor rgbToLch(RGBColor rgbColor)
    {
        return rgbColor.toXyz().toLuv().toLch();
    }

    /**
     * Rounds half up at the given number of decimals; roundTo(0.12345, 3) computes round(123.45) =
     * 123 and returns 0.123.
     */
    private static double roundTo(double value, int decimalPlace) {
        double tmp = Math.pow(10, decimalPlace);
        return Math.round(value * tmp) / tmp;
    }

    /**
     * Applies the sRGB transfer curve to a linear channel; values up to 0.0031308 use the linear
     * segment, so 0.002 becomes 0.02584. Input is not clamped.
     */
    private static double linearToGamma(double channel) {
        if (channel <= 0.0031308) {
            return 12.92 * channel;
        }
        return 1.055 * Math.pow(channel, 1.0 / 2.4) - 0.055;
    }

    /**
     * Inverse of linearToGamma, with 0.04045 as the matching breakpoint on the encoded side; 0.5
     * takes the power branch and gives about 0.214.
     */
    private static double gammaToLinear(double channel) {
        if (channel > 0.04045) {
            return Math.pow(((channel + 0.055) / 1.055), 2.4);
        }
        return channel / 12.92;
    }

    /**
     * Only a.length terms are summed, so b needs at least as many entries; every caller here
     * passes three-element arrays.
     */
    private static double dotProduct(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    //chroma max for a lch, by hue
    private static double maxChroma(double l, double h) {

        // Starts at Double.MAX_VALUE and keeps the nearest line the hue ray meets at a
        // non-negative distance. Lines crossed behind the origin give negative lengths and are
        // skipped.
        double minLength = Double.MAX_VALUE;
        // Degrees to radians, so hue 180 becomes pi.
        double hrad = h / 360 * Math.PI * 2;
        double sinH = Math.sin(hrad);
        double cosH = Math.cos(hrad);

        for (double[] bound : getBounds(l)) {
            double length = rayLength(sinH, cosH, bound);
            if (length >= 0) {
                minLength = Math.min(minLength, length);
            }
        }

        return minLength;
    }

    //chroma max for a lch
    private static double maxSafeChroma(double l) {
        // Result is the shortest distance from the origin to any of the six boundary lines, which
        // is the largest chroma that fits every hue at this lightness.
        List<double[]> bounds = getBounds(l);
        double minLength = Double.MAX_VALUE;
        for (int i = 0; i < bounds.size(); i++) {
            double m1 = bounds.get(i)[0];
            double b1 = bounds.get(i)[1];
            double[] line1 = {m1, b1};

            // The perpendicular through the origin has slope -1/m1. Its meeting point with the
            // bound is the foot of the perpendicular, whose length is that line's distance from
            // the origin.
            double[] line2 = {-1 / m1, 0};
            double x = intersectX(line1, line2);
            double distance = vectorLength(new double[]{x, b1 + x * m1});
            minLength = Math.min(minLength, distance);
        }

        return minLength;
    }

    private static List<double[]> getBounds(double l) {
        List<double[]> results = new ArrayList<double[]>();

        // sub2 picks a cubic or a linear expression of l by comparing with epsilon. Each matrix
        // row then yields two lines, for t = 0 and t = 1, so results holds six slope and intercept
        // pairs in row order.
        double tl = l + 16;
        double sub1 = Math.pow(tl, 3) / 1560896;
        double sub2 = sub1 > epsilon ? sub1 : (l / kappa);

        for (int c = 0; c < 3; c++) {
            double m1 = xyzToRgbMatrix[c][0];
            double m2 = xyzToRgbMatrix[c][1];
            double m3 = xyzToRgbMatrix[c][2];

            for (int t = 0; t < 2; t++) {
                // Each pair is read by callers as the line v = slope * u + intercept in the u-v
                // plane.
                double top1 = (284517 * m1 - 94839 * m3) * sub2;
                double top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * l * sub2 - 769860 * t * l;
                double bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t;
                results.add(new double[]{top1 / bottom, top2 / bottom});
            }
        }

        return results;
    }

    /**
     * Distance from the origin along the hue ray to the line v = m1*u + b1. Putting u = len*cosH
     * and v = len*sinH gives len = b1 / (sinH - m1*cosH); a negative result means the line lies
     * behind the origin.
     */
    private static double rayLength(double sinH, double cosH, double[] line) {
        double m1 = line[0];
        double b1 = line[1];
        return b1 / (sinH - m1 * cosH);
    }

    /**
     * x where the two lines meet; parallel lines make the denominator zero.
     */
    private static double intersectX(double[] line1, double[] line2) {
        double m1 = line1[0];
        double b1 = line1[1];
        double m2 = line2[0];
        double b2 = line2[1];
        return (b1 - b2) / (m2 - m1);
    }

    private static double vectorLength(double[] vector) {
        return Math.sqrt(Math.pow(vector[0], 2) + Math.pow(vector[1], 2));
    }

    /**
     * Holds gamma-encoded channels as doubles, nominally 0 to 1; values computed from XYZ can fall
     * outside that range.
     */
    private static class RGBColor
    {
        private double red;
        private double green;
        private double blue;

        private RGBColor(double red, double green, double blue)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * Scales each 8-bit channel to a fraction, e.g. 255 becomes 1.0 and 128 becomes about
         * 0.502.
         */
        private RGBColor(int colorInt)
        {
            int red = Color.red(colorInt);
            int green = Color.green(colorInt);
            int blue = Color.blue(colorInt);

            this.red = channelToUnit(red);
            this.green = channelToUnit(green);
            this.blue = channelToUnit(blue);
        }

        private int toColorInt() {
            return Color.rgb(toChannelInt(this.red), toChannelInt(this.green), toChannelInt(this.blue));
        }

        private XYZColor toXyz() {
            double[] linearity = { gammaToLinear(this.red), gammaToLinear(this.green), gammaToLinear(this.blue)};
            double x = dotProduct(rgbToXyzMatrix[0], linearity);
            double y = dotProduct(rgbToXyzMatrix[1], linearity);
            double z = dotProduct(rgbToXyzMatrix[2], linearity);
            return new XYZColor(x, y, z);
        }

        /**
         * Rounds to three decimals first, then to the nearest integer: 0.5 gives 127.5, which
         * rounds to 128.
         */
        private static int toChannelInt(double channel)
        {
            return (int)Math.round(roundTo(channel, 3) * 255.0);
        }

        private static double channelToUnit(int channel)
        {
            return channel / 255.0;
        }
    }

    /**
     * Hue is in degrees, and chroma is the length of the (u, v) vector that toLuv produces.
     */
    private static class LCHColor
    {
        private double lightness;
        private double chroma;
        private double hue;

        private LCHColor(double lightness, double chroma, double hue)
        {
            this.lightness = lightness;
            this.chroma = chroma;
            this.hue = hue;
        }

        private LUVColor toLuv()
        {
            // Polar to Cartesian, so hue 90 with chroma 30 gives u near 0 and v = 30.
            double hueRad = this.hue / 360.0 * 2 * Math.PI;
            double u = Math.cos(hueRad) * this.chroma;
            double v = Math.sin(hueRad) * this.chroma;
            return new LUVColor(this.lightness, u, v);
        }

        private HuslColor toHusl() {
            double hue = this.hue;
            double saturation;
            double lightness;

            // Same snapping as huslToLch, so near-white and near-black report zero saturation
            // without calling maxChroma.
            if (this.lightness > 99.9999999) {
                saturation = 0;
                lightness = 100;
            } else if (this.lightness < 0.00000001) {
                saturation = 0;
                lightness = 0;
            } else {
                lightness = this.lightness;
                // Inverse of huslToLch's scaling: chroma 20 against a limit of 80 gives saturation
                // 25.
                saturation = this.chroma / maxChroma(this.lightness, this.hue) * 100.0;
            }
            return new HuslColor(hue, saturation, lightness);
        }
    }

    private static class LUVColor
    {
        private double lightness;
        private double u;
        private double v;

        private LUVColor(double lightness, double u, double v)
        {
            this.lightness = lightness;
            this.u = u;
            this.v = v;
        }

        private XYZColor toXyz()
        {
            double x = 0, y = 0, z = 0;
            // Zero lightness returns black directly because the next steps divide by 13 *
            // lightness.
            if (this.lightness == 0) {
                return new XYZColor(0, 0, 0);
            }

            // Undoes the 13 * lightness scaling and the reference offset to recover the
            // chromaticity coordinates.
            double insU = this.u / (13 * this.lightness) + refU;
            double insV = this.v / (13 * this.lightness) + refV;
            y = lightnessToY(this.lightness);
            x = 0 - (9 * y * insU) / ((insU - 4) * insV - insU * insV);
            z = (9 * y - 15 * insV * y - insV * x) / (3 * insV);

            return new XYZColor(x, y, z);
        }

        /**
         * Up to lightness 8 the linear segment is used; lightness 4 gives 4 / kappa, about
         * 0.00443.
         */
        private static double lightnessToY(double lightness)
        {
            if (lightness <= 8)
            {
                return luminanceScale * lightness / kappa;
            }

            return luminanceScale * Math.pow((lightness + 16) / 116, 3);
        }

        private LCHColor toLch()
        {
            double c = Math.sqrt(this.u * this.u + this.v * this.v);
            double h;
            // Chroma below 1e-8 counts as grey with hue 0, since the angle of a near-zero vector
            // has no meaning.
            if (c < 0.00000001) {
                h = 0;
            } else {
                double hueRad = Math.atan2(this.v, this.u);

                h = hueRad * 180.0 / Math.PI;
                // atan2 returns -180 to 180 degrees, and negatives are moved into 0 to 360, so u =
                // 0, v = -5 gives -90 and then 270.
                if (h < 0) {
                    h = 360 + h;
                }
            }

            return new LCHColor(this.lightness, c, h);
        }
    }

    private static class XYZColor
    {
        private double x;
        private double y;
        private double z;

        private XYZColor(double x, double y, double z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private double[] toArray()
        {
            return new double[]{this.x, this.y, this.z};
        }

        private RGBColor toRgb()
        {
            // These are linear RGB values, gamma-encoded just below.
            double r = dotProduct(xyzToRgbMatrix[0], this.toArray());
            double g = dotProduct(xyzToRgbMatrix[1], this.toArray());
            double b = dotProduct(xyzToRgbMatrix[2], this.toArray());
            r = linearToGamma(r);
            g = linearToGamma(g);
            b = linearToGamma(b);
            return new RGBColor(r, g, b);
        }

        private LUVColor toLuv()
        {
            double u = 0;
            double v = 0;
            double l = 0;

            // For black the denominator is zero and u, v become NaN, but yToLightness(0) is 0, so
            // the early return discards them.
            u = 4 * this.x / (this.x + 15 * this.y + 3 * this.z);
            v = 9 * this.y / (this.x + 15 * this.y + 3 * this.z);
            l = yToLightness(this.y);
            if (l == 0) {
                return new LUVColor(0, 0, 0);
            }
            // Offsets from the reference chromaticity are scaled by 13 * l, the inverse of
            // LUVColor.toXyz.
            u = 13 * l * (u - refU);
            v = 13 * l * (v - refV);

            return new LUVColor(l, u, v);
        }

        private static double yToLightness(double y)
        {
            // At or below epsilon the linear segment applies, inverse to the small-value branch of
            // lightnessToY.
            if(y <= epsilon)
            {
                return y / luminanceScale * kappa;
            }
            return 116 * Math.pow(y / luminanceScale, 1.0 / 3.0) - 16;
        }
    }
}
