package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import java.text.Normalizer;

/**
 * Null-safe helpers for strings and string resources.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if the text is null or has no characters.
     */
    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return true if the text is null or has no characters.
     */
    public static boolean isEmpty(CharSequence text) {
        return isNullOrEmpty(text);
    }

    /**
     * @return true if the text is null, empty, or holds only whitespace.
     */
    public static boolean isNullOrWhiteSpace(CharSequence text) {
        if (text == null) {
            return true;
        }
        // Character.isWhitespace does not count the no-break spaces (U+00A0, U+2007, U+202F), so
        // text holding only those is not blank. Empty text skips the loop and returns true.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if both strings are null, or both hold the same characters.
     */
    public static boolean areEqual(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * @return true if both strings are null, or both hold the same characters.
     */
    public static boolean isEqual(String first, String second) {
        return areEqual(first, second);
    }

    /**
     * @return true if both strings are null, or both hold the same text apart from case and
     * surrounding whitespace.
     */
    public static boolean isEquivalent(String first, String second) {
        // Both null gives true; exactly one null gives false.
        if (first == null || second == null) {
            return first == second;
        }
        // trim only strips characters up to U+0020, and equalsIgnoreCase compares char by char
        // without a locale, so " Abc" and "abc " are equivalent.
        return first.trim().equalsIgnoreCase(second.trim());
    }

    /**
     * Joins the given strings in order; null strings are left out.
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        // An explicit null array gives "", the same as no arguments.
        if (parts != null) {
            for (String part : parts) {
                if (part != null) {
                    builder.append(part);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Prepares text from the server for display: null becomes an empty string, surrounding
     * whitespace is removed and runs of whitespace inside become a single space.
     */
    public static String formatForDisplay(String text) {
        if (text == null) {
            return "";
        }
        // Without flags "\\s" matches only ASCII whitespace, so "  a \n\t b " becomes "a b" but a
        // no-break space is kept. Trimming first keeps the result from starting or ending with a
        // space.
        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Formats a count of a total, for example 3 of 5 as "3/5".
     */
    public static String formatFraction(int numerator, int denominator) {
        // Nothing is divided, so a zero or negative denominator is printed as given: 2 and 0 give
        // "2/0".
        return numerator + "/" + denominator;
    }

    /**
     * Puts text into its canonical Unicode form (NFC) without surrounding whitespace; null stays null.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // NFC makes differently encoded forms of the same text equal; "e" followed by U+0301
        // becomes the single character U+00E9.
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFC);
    }

    /**
     * @return The string resource formatted with the arguments.
     */
    public static String getString(Context context, int resourceId, Object... formatArgs) {
        // The resource text always goes through formatting, even with no arguments, so "%%" in it
        // shows as "%".
        return context.getResources().getString(resourceId, formatArgs);
    }

    /**
     * @return The string resource formatted with the arguments.
     */
    public static String getFormattedString(Context context, int resourceId, Object... formatArgs) {
        return getString(context, resourceId, formatArgs);
    }

    /**
     * @return The string resource formatted with the arguments.
     */
    public static String formatString(Context context, int resourceId, Object... formatArgs) {
        return getString(context, resourceId, formatArgs);
    }
}
