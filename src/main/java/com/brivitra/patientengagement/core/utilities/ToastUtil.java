package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Creates toasts: plain ones, and error and success ones drawn on a colored background.
 * The caller shows the returned toast.
 */
public class ToastUtil {

    /**
     * Colors are ARGB; the leading 0xFF makes the backgrounds opaque.
     */
    private static final int ERROR_BACKGROUND_COLOR = 0xFFB3261E;
    private static final int SUCCESS_BACKGROUND_COLOR = 0xFF2E7D32;
    private static final float CORNER_RADIUS_DP = 8f;
    private static final float HORIZONTAL_PADDING_DP = 16f;
    private static final float VERTICAL_PADDING_DP = 10f;

    private ToastUtil() {
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        // The toast holds the application context rather than the caller's, so a passed activity
        // is not kept alive by it.
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeText(Context context, int resourceId, int duration) {
        // getText keeps any styling spans of the resource, which getString would drop.
        return makeText(context, context.getResources().getText(resourceId), duration);
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeToast(Context context, int resourceId, int duration) {
        return makeText(context, resourceId, duration);
    }

    /**
     * A toast telling of a failure, in white text on a red background.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeErrorToast(Context context, CharSequence text, int duration) {
        return makeColoredToast(context, text, duration, ERROR_BACKGROUND_COLOR);
    }

    /**
     * A toast telling of a failure, in white text on a red background.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeErrorToast(Context context, int resourceId, int duration) {
        return makeErrorToast(context, context.getResources().getText(resourceId), duration);
    }

    /**
     * A toast telling of a success, in white text on a green background.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeSuccessToast(Context context, CharSequence text, int duration) {
        return makeColoredToast(context, text, duration, SUCCESS_BACKGROUND_COLOR);
    }

    /**
     * A toast telling of a success, in white text on a green background.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static Toast makeSuccessToast(Context context, int resourceId, int duration) {
        return makeSuccessToast(context, context.getResources().getText(resourceId), duration);
    }

    /**
     * Toast.setView is deprecated; a custom view is the only way to get the colored background
     * here.
     */
    @SuppressWarnings("deprecation")
    private static Toast makeColoredToast(Context context, CharSequence text, int duration, int backgroundColor) {
        Context appContext = context.getApplicationContext();

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        // The radius is converted from dp so the corners look the same on every density; the float
        // is kept because setCornerRadius takes one.
        background.setCornerRadius(UiUtil.convertDpToPixels(appContext, CORNER_RADIUS_DP));

        TextView textView = new TextView(appContext);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(background);
        // The cast truncates: at density 2.625, 16dp is 42.0 and gives 42, while 10dp is 26.25 and
        // gives 26.
        int horizontalPadding = (int) UiUtil.convertDpToPixels(appContext, HORIZONTAL_PADDING_DP);
        int verticalPadding = (int) UiUtil.convertDpToPixels(appContext, VERTICAL_PADDING_DP);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // The duration is passed through unchecked, so the caller must give one of the Toast
        // length constants.
        Toast toast = new Toast(appContext);
        toast.setDuration(duration);
        toast.setView(textView);
        return toast;
    }
}
