package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Helpers for sizes, colors, drawables and views.
 */
public class UiUtil {

    /**
     * The alpha of the track of a switch, against the color of its thumb.
     */
    private static final int SWITCH_TRACK_ALPHA = 0x4D;

    private UiUtil() {
    }

    //region sizes

    /**
     * @return The number of pixels that the density-independent pixels take on the device.
     */
    public static float convertDpToPixels(Context context, float dp) {
        // The result is dp times the display density and is not rounded: 8dp at density 2.0 gives
        // 16.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * @return The number of pixels that the density-independent pixels take on the device.
     */
    public static float convertDpToPixel(Context context, float dp) {
        return convertDpToPixels(context, dp);
    }

    /**
     * @return The number of pixels that the density-independent pixels take on the device.
     */
    public static float dpToPixels(Context context, float dp) {
        return convertDpToPixels(context, dp);
    }

    /**
     * @return The number of pixels that the density-independent pixels take on the device.
     */
    public static float dpToPx(Context context, float dp) {
        return convertDpToPixels(context, dp);
    }

    /**
     * @return The number of pixels that a width in density-independent pixels, already scaled for the
     * font size, takes on the device.
     */
    public static float scaleToPx(Context context, float scaledDp) {
        // This scales by density only, not by the font scale, so the value passed in must already
        // include font scaling.
        return convertDpToPixels(context, scaledDp);
    }
    //endregion

    //region theme attributes

    /**
     * @return The value of the attribute in the context's theme, resolving references.
     */
    public static TypedValue resolveAttribute(Context context, int attributeId) {
        TypedValue value = new TypedValue();
        // References are followed to their end. An unknown attribute leaves the value as created,
        // of type TYPE_NULL with data 0.
        context.getTheme().resolveAttribute(attributeId, value, true);
        return value;
    }

    /**
     * @return The color that the attribute of the context's theme holds, either directly or through a
     * color resource.
     */
    public static int getColorFromAttribute(Context context, int attributeId) {
        TypedValue value = resolveAttribute(context, attributeId);
        // For the color types the data already holds the ARGB value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // An attribute pointing to a color or color-state-list resource; for a state list,
            // ContextCompat.getColor gives its default color.
            return ContextCompat.getColor(context, value.resourceId);
        }
        // Neither a color nor a resource; an unresolved attribute ends here with 0, a fully
        // transparent color.
        return value.data;
    }

    /**
     * @return The color that the attribute of the context's theme holds.
     */
    public static int getColorFromAttr(Context context, int attributeId) {
        return getColorFromAttribute(context, attributeId);
    }

    /**
     * @return The color that the attribute of the context's theme holds.
     */
    public static int getThemeColor(Context context, int attributeId) {
        return getColorFromAttribute(context, attributeId);
    }
    //endregion

    //region drawables

    /**
     * @return The drawable resource as a BitmapDrawable; a drawable that is not a bitmap is drawn into
     * one. Null when the resource cannot be loaded.
     */
    public static BitmapDrawable getBitmapDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        // Drawables without an intrinsic size report -1; the minimum of 1 keeps createBitmap from
        // throwing and yields a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable draws into its bounds, which start empty, so they must be set before draw.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Tints the drawable with the color.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        // mutate keeps the tint from reaching other drawables loaded from the same resource, which
        // share state.
        DrawableCompat.setTint(drawable.mutate(), color);
    }

    /**
     * Colors the whole drawable with the color, keeping only its shape.
     */
    public static void setDrawableColor(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        // SRC_IN keeps the drawable's alpha and replaces every color with the given one.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    //endregion

    //region views

    /**
     * Colors a switch: its thumb with the color when checked, and its track with a faint shade of it.
     */
    public static void setSwitchColor(SwitchCompat switchView, int color) {
        // ColorStateList takes the first entry that matches, and the empty set matches every
        // state, so it must stay last.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        // The previous tint list's default color is its unchecked entry, so repeated calls keep
        // the unchecked colors; the constants apply only when no tint list is set.
        int uncheckedThumb = switchView.getThumbTintList() != null
                ? switchView.getThumbTintList().getDefaultColor()
                : 0xFFECECEC;
        int uncheckedTrack = switchView.getTrackTintList() != null
                ? switchView.getTrackTintList().getDefaultColor()
                : 0x42000000;
        switchView.setThumbTintList(new ColorStateList(states, new int[]{color, uncheckedThumb}));
        switchView.setTrackTintList(new ColorStateList(states,
                new int[]{ColorUtils.setAlphaComponent(color, SWITCH_TRACK_ALPHA), uncheckedTrack}));
    }

    /**
     * @return true if the laid-out text view cuts off its text, with an ellipsis or by a line limit.
     */
    public static boolean isTextTruncated(TextView textView) {
        if (textView == null) {
            return false;
        }
        Layout layout = textView.getLayout();
        // There is no layout before the first layout pass, so this reports false until the view is
        // laid out.
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        if (lines == 0) {
            return false;
        }
        // An ellipsis set through ellipsize shows on the last visible line.
        if (layout.getEllipsisCount(lines - 1) > 0) {
            return true;
        }
        // Without ellipsize, a maxLines limit shows as the last line ending before the text does.
        return layout.getLineEnd(lines - 1) < textView.getText().length();
    }
    //endregion
}
