package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Provides methods to convert values between different units of measurement, as well as methods to format them as Strings
 * in the correct unit of measurement depending on the current country's standard unit of measurement.
 */
public class UnitConversionUtil {

    /**
     * Returns a copy of the temperature in Fahrenheit if in the United States, or converts it to Celsius if not in the United States.
     *
     * @param fahrenheitValue The original temperature in Fahrenheit.
     * @return The formatted measurement as a string, or the value as is if it is null or empty.
     */
    public static String formatTemperature(String fahrenheitValue) {
        if(StringUtils.isNullOrEmpty(fahrenheitValue)) return fahrenheitValue;

        if (LocaleUtil.isUsaLocale()) {
            // The value is passed through as given, with a degree sign and F appended.
            return fahrenheitValue + "\u02daF";
        } else {
            // Throws NumberFormatException for non-numeric text.
            double value = Double.parseDouble(fahrenheitValue);
            // For example 98.6 becomes 37.0, formatted as "37".
            value = (((value - 32) * 5) / 9); //celsius
            Locale oldLocale = Locale.getDefault();
            // The process default locale is changed briefly so DecimalFormat uses the formatter
            // locale's separator; other threads can see it during this window.
            Locale.setDefault(LocaleUtil.getFormatterLocale());
            String formatted = new DecimalFormat("0.#").format(value) + "\u02daC";
            Locale.setDefault(oldLocale);
            return formatted;
        }
    }

    /**
     * Converts meters to centimeters, and returns the centimeter value as a double
     * @param meters The original value in meters.
     * @return The centimeters value.
     */
    public static double toCentimeters(double meters) {
        return meters * 100.0;
    }

    /**
     * Converts meters to feet, and returns the feet value as a double
     * @param meters The original value in meters.
     * @return The feet value.
     */
    public static double toFeet(double meters) {
        return meters * 3.28084;
    }

    /**
     * Converts meters to inches, and returns the inch value as a double
     * @param meters The original value in meters.
     * @return The inches value.
     */
    public static double toInches(double meters) {
        return meters * 39.3701;
    }

    /**
     * Converts meters to kilometers, and returns the kilometer value as a double
     * @param meters The original value in meters.
     * @return The kilometer value.
     */
    public static double toKilometers(double meters) {
        return meters / 1000.0;
    }

    /**
     * Converts meters to miles, and returns the mile value as a double
     * @param meters The original value in meters.
     * @return The miles value.
     */
    public static double toMiles(double meters) {
        return meters * 0.000621371;
    }

    /**
     * Converts kilograms to pounds, and returns the pound value as a double
     * @param kilograms The original value in kilograms.
     * @return The pounds value.
     */
    public static double toPounds(double kilograms) {
        return kilograms * 2.20462;
    }

    /**
     * Multiplies the given value by a factor of 18.0182.
     * @param moles The original value.
     * @return The converted value.
     */
    public static double convertMolesToMass(double moles) {
        // The factor is used as given; the name does not change what it does.
        return moles * 18.0182;
    }

    public static double centimetersToMeters(double centimeters) {
        return centimeters / 100.0;
    }

    public static double feetToMeters(double feet) {
        return feet * 0.3048;
    }

    public static double inchesToMeters(double inches) {
        return inches * 0.0254;
    }

    public static double kilometersToMeters(double kilometers) {
        return kilometers * 1000.0;
    }

    public static double milesToMeters(double miles) {
        return miles * 1609.344;
    }

    public static double poundsToKilograms(double pounds) {
        return pounds * 0.45359237;
    }

    /**
     * Converts a blood glucose value from mg/dL to mmol/L; glucose weighs 180.156 g/mol.
     */
    public static double mgPerDlToMmolPerL(double milligramsPerDeciliter) {
        return milligramsPerDeciliter / 18.0156;
    }
}
