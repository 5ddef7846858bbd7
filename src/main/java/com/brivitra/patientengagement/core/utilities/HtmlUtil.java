package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import java.util.Locale;

/**
 * Wraps HTML fragments from the server into a page that a web view shows in the app's text color and
 * the layout direction of the app.
 */
public class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * @param context The context whose theme gives the text color.
     * @param html The HTML fragment.
     * @param isRightToLeft true if the text is laid out from right to left.
     * @return A complete HTML page holding the fragment.
     */
    public static String formatHtml(Context context, String html, boolean isRightToLeft) {
        // A null fragment gives a page with an empty body.
        String body = html == null ? "" : html;
        String direction = isRightToLeft ? "rtl" : "ltr";
        int textColor = UiUtil.getColorFromAttribute(context, android.R.attr.textColorPrimary);
        // CSS #RRGGBB takes six digits, so the alpha is dropped. For example, 0xDE000000 becomes
        // "#000000".
        String color = String.format(Locale.US, "#%06X", textColor & 0xFFFFFF);

        // The page direction is set in two places, the html dir attribute and the body's CSS
        // direction, and both come from the same flag.
        return "<!DOCTYPE html><html dir=\"" + direction + "\"><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:0;font-family:sans-serif;color:" + color + ";"
                + "direction:" + direction + ";word-wrap:break-word;}"
                + "img{max-width:100%;height:auto;}</style>"
                + "</head><body>" + body + "</body></html>";
    }

    /**
     * @param context The context whose theme gives the text color.
     * @param html The HTML fragment.
     * @param isRightToLeft true if the text is laid out from right to left.
     * @return A complete HTML page holding the fragment.
     */
    public static String prepareHtml(Context context, String html, boolean isRightToLeft) {
        return formatHtml(context, html, isRightToLeft);
    }
}
