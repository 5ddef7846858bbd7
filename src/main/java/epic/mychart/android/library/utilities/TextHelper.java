package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.BrandingStrings.BrandingStringType;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TextHelper
{
    public static boolean isNullOrEmpty(final CharSequence cs)
    {
        return cs == null || cs.length() == 0;
    }

    /**
     * Converts a string to lowercase as if it were used in a Locale.US context.  Will return an empty string if the input string is null.
     *
     * @param str
     *            The string to modify.
     * @return    The lower-case version of the string.
     */
    /**
     * @return The text trimmed and lowercased, for comparing codes such as units; empty for null.
     */
    public static String normalize(final String str)
    {
        return toLowerCase(str).trim();
    }

    public static String toLowerCase(final String str)
    {
        return (str == null ? "" : str.toLowerCase(Locale.US));
    }

    /**
     * Converts a string to uppercase as if it were used in a Locale.US context.  Will return an empty string if the input string is null.
     *
     * @param str
     *              The string to modify.
     * @return      The upper-case version of the string.
     */
    public static String toUpperCase(final String str) { return (str == null ? "" : str.toUpperCase(Locale.US)); }

    /**
     * Removes carriage returns from a string if it is not null or empty.
     *
     * @param str
     *            The string to modify.
     * @return    The string without carriage returns or an empty string if the input was null or empty.
     */
    public static String removeCarriageReturns(final String str)
    {
        return (isNullOrEmpty(str) ? "" : str.replace("\r", ""));
    }

    public static String normalizeDecimal(String str){
        if(StringUtils.isNullOrEmpty(str))
        {
            return "0";
        }

        // Keeps the digits before the first non-digit run after the number, dropping leading
        // zeros, then trims trailing zeros after the decimal point. Example: "007.500kg" becomes
        // "7.5", and "100" stays "100".
        String normalizedNum = str.replaceAll("(?s)^0*(\\d*\\.?\\d*)[^\\d]*.*$", "$1")
                .replaceAll("(\\.\\d*?)0+$", "$1");
        // Inputs like "000" or "abc" reduce to nothing here, so they normalize to "0".
        if(StringUtils.isNullOrEmpty(normalizedNum))
        {
            return "0";
        }

        // Input such as "0.00" reduces to a bare point, which is also reported as "0".
        if(normalizedNum.equals("."))
        {
            return "0";
        }

        return normalizedNum;
    }

    public static String capitalizeFirst(String str)
    {
        if(str == null) { return null; }

        // The length check uses the trimmed string, so whitespace-only input returns "" rather
        // than the original spaces; a one-character result after trimming capitalizes the first
        // raw character, which for " a" is the leading space.
        switch (str.trim().length()) {
            case 0: return "";
            case 1: return Character.toString(Character.toUpperCase(str.charAt(0)));
        }
        // Only the first character is uppercased; the rest, including leading whitespace, is kept
        // as is.
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Compares two strings ignoring their case while also handling instances where one of them may be null.  Ideally, use this _only_
     * when one of the values being compared may be null, otherwise, use the corresponding String#equalsIgnoreCase(...) method.
     *
     * Note that if both sides are null, they're considered equal.
     *
     * @param one
     *              One of the two strings being compared.
     * @param two
     *              The other string that the first argument is being compared to.
     * @return      True if the two strings are equivalent ignoring their case; false otherwise.
     */
    public static boolean equalsIgnoreCaseNullSafe(final String one, final String two)
    {
        return (one == null ? two == null : one.equalsIgnoreCase(two));
    }

    /**
     * Extension of the trim() method that returns an empty string if the string is null (or empty) and trims it, consequently, if it is not.  This method
     * is just a convenience function that effectively consolidates the common null check to trim a string value.
     *
     * @param str
     *            The string to trim.
     * @return    If the string is null or empty, an empty string; otherwise, the trimmed string.
     */
    public static String trimToEmpty(String str)
    {
        return (StringUtils.isNullOrEmpty(str) ? "" : str.trim());
    }

    /**
     * Helper function for converting a character sequence into a UTF-8 encoded byte array.
     *
     * @param sequence
     *                 The sequence of characters to encode.
     * @return         The UTF-8 encoded byte array of bytes representing the character sequence.
     * @throws CharacterCodingException
     *                                  If the character sequence fails to encode.
     */
    public static byte[] encodeToBytes(final CharSequence sequence) throws CharacterCodingException
    {
        CharsetEncoder encoder = UiCompat.UTF8_CHARSET.newEncoder();
        // Returns null rather than throwing when the sequence holds characters the encoder cannot
        // map, so callers must handle a null array.
        if (encoder.canEncode(sequence))
        {
            ByteBuffer buffer = encoder.encode(CharBuffer.wrap(sequence));
            // The backing array can be larger than the encoded data, so only the bytes up to the
            // buffer limit are copied.
            return Arrays.copyOf(buffer.array(), buffer.limit());
        }

        return null;
    }

    /**
     * Helper function to see if a sub-string exists within a larger string when the larger string is multiple items separated by a delimiter.
     *
     * @param fullText
     *                 The larger string that contains multiple items separated by a delimiter.
     * @param delimiter
     *                 The delimiter used between items in the larger string.
     * @param subText
     *                 The sub-string to look for in the larger string.
     * @param caseSensitive
     *                 If spotting for subtext should be case sensitive.
     * @return         If the sub-string exists as one of the items within the larger string.
     */
    public static boolean containsItem(final String fullText, final String delimiter, final String subText, final boolean caseSensitive)
    {
        // The delimiter is treated as a regular expression by split, so characters such as "|" or
        // "." need escaping. A null fullText throws.
        String[] stringArray = fullText.split(delimiter);
        for(String text : stringArray)
        {
            if(caseSensitive)
            {
                if(text.equals(subText))
                {
                    return true;
                }
            }
            else
            {
                if(text.equalsIgnoreCase(subText))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parses the given string as an integer if possible.  If the string is null, empty, or not a valid integer, then
     * it returns the default value.  This is a simple wrapper around a common idiom and is just provided to simplify
     * and clarify the code.
     *
     * @param value
     *              The value to parse to an integer.
     * @param defaultValue
     *              The default value to return if the initial value is null, empty, or otherwise not a valid integer.
     *
     * @return  The integer form of the value or the default value provided if it is null, empty, or not parsable.
     */
    public static int parseIntOrDefault(final String value, final int defaultValue)
    {
        try
        {
            // A null or empty value also throws NumberFormatException here, so it yields the
            // default.
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Helper function to combine a primary and a secondary string of text with an non-breaking space between them.
     *
     * @param primaryText
     *                 The primary text value.
     * @param primaryTextAppearance
     *                 The text appearance style to apply to the primary text value.
     * @param secondaryText
     *                 The secondary text value.
     * @param secondaryTextAppearance
     *                 The text appearance style to apply to the secondary text value.
     * @return         A rich text string that can be set directly on a TextView to show the primary and secondary text values with different styling.
     */
    public static CharSequence buildStyledText(final Context context, final String primaryText, @StyleRes final int primaryTextAppearance, final String secondaryText, @StyleRes final int secondaryTextAppearance)
    {
        return buildStyledText(context, primaryText, primaryTextAppearance, secondaryText, secondaryTextAppearance, "\u00A0"/*non-breaking space*/);
    }

    /**
     * Helper function to combine a primary and a secondary string of text with an non-breaking space between them.
     *
     * @param primaryText
     *                 The primary text value.
     * @param primaryTextAppearance
     *                 The text appearance style to apply to the primary text value.
     * @param secondaryText
     *                 The secondary text value.
     * @param secondaryTextAppearance
     *                 The text appearance style to apply to the secondary text value.
     * @param secondaryTextPrefix
     *                 The space between the primary and secondary parts.  To be safe, this should be non-breaking space.
     * @return         A rich text string that can be set directly on a TextView to show the primary and secondary text values with different styling.
     */
    public static CharSequence buildStyledText(final Context context, final String primaryText, @StyleRes final int primaryTextAppearance, final String secondaryText, @StyleRes final int secondaryTextAppearance, final String secondaryTextPrefix)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if(!isNullOrEmpty(primaryText))
        {
            builder.append(primaryText);
            // The span covers only the primary text, appended to an empty builder, so it starts at
            // zero.
            builder.setSpan(new TextAppearanceSpan(context, primaryTextAppearance), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(!isNullOrEmpty(secondaryText))
        {
            // The secondary span starts before the prefix, so the separator takes the secondary
            // appearance.
            int spanStart = builder.length();
            // A null prefix joins the two parts directly; an empty primary still gets the prefix
            // ahead of the secondary text.
            if(secondaryTextPrefix != null)
            {
                builder.append(secondaryTextPrefix);
            }
            builder.append(secondaryText);
            builder.setSpan(new TextAppearanceSpan(context, secondaryTextAppearance), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static String joinWithListSeparator(@NonNull Context context, @NonNull List<String> items)
    {
        return TextUtils.join(BrandingStrings.getString(context, BrandingStringType.ListSeparatorPrimary), items);
    }

    /**
     * Created lazily on first right-to-left use and then reused for every later call.
     */
    private static androidx.core.text.BidiFormatter bidiFormatter;

    @NonNull
    public static String applyBidi(@NonNull Context context, @NonNull String unformattedText)
    {
        // Left-to-right resources return the text unchanged, so the formatter is never created.
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            return unformattedText;
        }
        else
        {
            if (bidiFormatter == null)
            {
                bidiFormatter = androidx.core.text.BidiFormatter.getInstance();
            }
            return bidiFormatter.unicodeWrap(unformattedText, androidx.core.text.TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR, true);
        }
    }

    @NonNull
    public static String getRtlAwareString(@NonNull Context context, @StringRes int stringRes, @Nullable Object... arguments)
    {
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            return context.getString(stringRes, arguments);
        }

        // String arguments are wrapped one by one before formatting, so each embedded value keeps
        // its own direction inside the surrounding text. The caller's array is changed in place.
        if (arguments != null)
        {
            for (int i = 0; i < arguments.length; i++)
            {
                Object argument = arguments[i];
                if (argument instanceof String)
                {
                    arguments[i] = applyBidi(context, argument.toString());
                }
            }
        }

        // The whole formatted result is wrapped again after the arguments.
        return applyBidi(context, context.getString(stringRes, arguments));
    }

    @NonNull
    public static String getRtlAwareString(final Context context, final BrandingStringType key, final Map<String, String> arguments)
    {
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            return BrandingStrings.getString(context, key, arguments);
        }
        // Values go into a new map so the caller's map is left unchanged.
        Map<String, String> newArguments = new HashMap<>();
        if (arguments != null)
        {
            for (String argumentKey : arguments.keySet())
            {
                String value = arguments.get(argumentKey);
                value = applyBidi(context, value);
                newArguments.put(argumentKey, value);
            }
        }

        String originalString = BrandingStrings.getString(context, key, newArguments);
        return applyBidi(context, originalString);
    }

    @NonNull
    public static String getRtlAwareQuantityString(@NonNull Context context, @PluralsRes int stringRes, int quantity, @Nullable Object... arguments)
    {
        if (!context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            return context.getResources().getQuantityString(stringRes, quantity, arguments);
        }

        if (arguments != null)
        {
            for (int i = 0; i < arguments.length; i++)
            {
                Object argument = arguments[i];
                if (argument instanceof String)
                {
                    arguments[i] = applyBidi(context, argument.toString());
                }
            }
        }

        // Same argument wrapping as getRtlAwareString, applied before choosing the plural form by
        // quantity.
        return applyBidi(context, context.getResources().getQuantityString(stringRes, quantity, arguments));
    }

    public static String stripHtml(String htmlInput)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            // Newer releases require a mode flag; legacy mode gives the same output as the older
            // single-argument call.
            return Html.fromHtml(htmlInput, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        else
        {
            //noinspection deprecation
            return Html.fromHtml(htmlInput).toString();
        }
    }

    public static String joinWithSeparator(Collection<String> collection, String separator)
    {
        if (collection == null || collection.isEmpty())
        {
            return "";
        }

        // An empty or null separator falls back to a single space. Null items in the collection
        // are appended as "null".
        if (TextHelper.isNullOrEmpty(separator))
        {
            separator = " ";
        }

        StringBuilder sb = new StringBuilder();
        boolean firstIteration = true;
        for (String str : collection)
        {
            if (firstIteration)
            {
                firstIteration = false;
            }
            else
            {
                sb.append(separator);
            }

            sb.append(str);
        }

        return sb.toString();
    }

    public static String wrapInHtml(Context context, String htmlBody)
    {
        // create html style string and set the style based on direction of context
        String style = "";
        // Only right-to-left contexts add a rule; otherwise the body style is empty.
        if(LocaleUtil.isRightToLeft(context)){
            // direction is right-to-left
            style = String.format("body { %s }", "text-align: right;");
        } else {
            // direction is left-to-right
            style = String.format("body { %s }", "");
        }

        // build html string to display
        final StringBuilder html = new StringBuilder(1024);
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        html.append("<head><title></title><style type=\"text/css\">");
        html.append(style);
        html.append("</style></head>");
        // The body is inserted without escaping, so it must already be valid HTML.
        html.append("<body>").append(htmlBody);
        html.append("</body></html>");
        return html.toString();
    }
}
