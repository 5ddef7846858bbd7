/*
 * Draws a round avatar: a filled circle, with either a circular crop of a supplied bitmap or a
 * single centred character inside it. onBoundsChange fits a centred square into the given bounds,
 * derives a smaller concentric inner square for the content, sizes the text and rebuilds the
 * cropped bitmap. draw only paints those precomputed pieces. Color filters are split so the circle
 * and letter can be tinted apart from the image and its mask.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

public class CircularAvatarDrawable extends Drawable {
    private final RectF bounds = new RectF();
    private Bitmap bitmap;
    private Bitmap thumbnail;
    /**
     * Holds one character so that both drawText and getTextBounds can take a char-array slice; a
     * space means no letter, and draw then skips the text.
     */
    private char[] letter = {' '};
    private ColorFilter colorFilter = null;
    private ColorFilter tintFilter = null;
    private RectF innerBounds = new RectF();
    private final float minPadding;
    private final Paint circlePaint = new Paint();
    /**
     * Used only when the cropped thumbnail is built, so a change to its filter or alpha shows only
     * after the thumbnail is next rebuilt.
     */
    private final Paint maskPaint;
    private final Paint textPaint;
    private final Paint bitmapPaint;
    private int textHeight;
    /**
     * Pixel gap between the outer circle and the content; zero means onBoundsChange uses the
     * percentage-or-minPadding rule instead.
     */
    private int borderWidth;

    public CircularAvatarDrawable(Context context, int circleColor, int textColor) {
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setColor(textColor);
        maskPaint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xEEFFFFFF);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // SRC_ATOP keeps the image only where the canvas already has pixels, so it stays inside
        // what was drawn beneath it, such as the outer circle.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        minPadding = ViewUtil.dpToPx(context, 2);
    }

    @Override
    public void draw(Canvas canvas) {
        float outerRadius = this.bounds.height() / 2f;
        float innerRadius = innerBounds.height() / 2f;

        // Draw the circle
        canvas.drawCircle(this.bounds.centerX(), this.bounds.centerY(), outerRadius, circlePaint);

        // Draw the image or text
        if (thumbnail != null) {
            // The thumbnail was built at the inner square's size, so it is drawn unscaled at that
            // square's top-left corner.
            canvas.drawBitmap(thumbnail, innerBounds.left, innerBounds.top, bitmapPaint);
        } else if (letter[0] != ' ') {
            canvas.drawCircle(innerBounds.centerX(), innerBounds.centerY(), innerRadius, circlePaint);
            // Only the first char is drawn; the baseline is lowered by half the measured glyph
            // height so the glyph sits roughly centred on the circle.
            canvas.drawText(letter, 0, 1, this.bounds.centerX(), this.bounds.centerY() + (textHeight / 2f), textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        maskPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (bounds.width() != bounds.height()) {
            // For bounds 0,0,100,60 this gives left 20, right 80, top -20 and bottom 80; clamping
            // to the given bounds leaves 20,0,80,60, a 60-pixel square centred horizontally.
            float left = ((bounds.right + bounds.left) - (bounds.bottom - bounds.top)) / 2f;
            float right = ((bounds.right + bounds.left) + (bounds.bottom - bounds.top)) / 2f;
            float top = ((bounds.bottom + bounds.top) - (bounds.right - bounds.left)) / 2f;
            float bottom = ((bounds.bottom + bounds.top) + (bounds.right - bounds.left)) / 2f;
            this.bounds.set(
                Math.max(bounds.left, left), Math.max(bounds.top, top),
                Math.min(bounds.right, right), Math.min(bounds.bottom, bottom)
            );
        }
        else {
            this.bounds.set(bounds);
        }

        float outerRadius = this.bounds.height() / 2f;
        // With no border the gap is 5% of the outer radius but never less than minPadding: an
        // outer radius of 100 gives an inner radius of 95 when minPadding is below 5.
        float innerRadius = borderWidth > 0 ? outerRadius - borderWidth : outerRadius - Math.max(outerRadius * 0.05f, minPadding);
        float appTop = this.bounds.centerY() - innerRadius;
        float appBottom = this.bounds.centerY() + innerRadius;
        float appLeft = this.bounds.centerX() - innerRadius;
        float appRight = this.bounds.centerX() + innerRadius;
        innerBounds.set(appLeft, appTop, appRight, appBottom);

        textPaint.setTextSize(outerRadius); // Based on outer radius so the text size does not depend on the inner bounds
        // textHeight depends on the text size just set, so it has to be measured after it.
        measureText();

        updateThumbnail();
    }

    private void measureText() {
        Rect r = new Rect();
        textPaint.getTextBounds(letter, 0, 1, r);
        this.textHeight = r.height();
    }

    /**
     * With a bitmap but empty bounds, the previous thumbnail is kept; with no bitmap, it is
     * cleared; otherwise a new crop is made at the current inner size.
     */
    private void updateThumbnail() {
        // Only change the thumbnail if everything is set up properly
        if (this.bitmap != null && this.bounds.width() > 0 && this.bounds.height() > 0 && this.innerBounds.width() > 0 && this.innerBounds.height() > 0) {
            thumbnail = createCircleBitmap(this.bitmap, this.innerBounds, this.maskPaint);
        } else if (this.bitmap == null) {
            thumbnail = null;
        }
    }

    // Extract a circular bitmap from the center of the given bitmap
    private static Bitmap createCircleBitmap(Bitmap bmp, RectF drawBounds, Paint circularPaint) {
        // Extract a square from the center of the bitmap so that it can be resized properly
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bmp, (int)drawBounds.width(), (int)drawBounds.height());
        Bitmap output = Bitmap.createBitmap((int)drawBounds.width(), (int)drawBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float radius = drawBounds.height() / 2f;
        // The circle, centred at (radius, radius) in the square output, goes down first so that
        // the SRC_ATOP image drawn next keeps only the pixels that lie on it.
        canvas.drawCircle(radius, radius, radius, circularPaint);

        Paint maskedPaint = new Paint();
        maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(thumbnail, 0, 0, maskedPaint);

        return output;
    }

    /**
     * Rebuilds the crop at once if bounds are already known; otherwise the crop is made at the
     * next bounds change.
     */
    public void setThumbnail(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateThumbnail();
    }

    public Bitmap getThumbnail() { return this.bitmap; }

    /**
     * Remeasures because textHeight belongs to the glyph; the letter shows only while no thumbnail
     * is set.
     */
    public void setLetter(char letter) {
        this.letter[0] = letter;
        measureText();
    }

    /**
     * Creates a new CircularAvatarDrawable with the given character
     */
    public static CircularAvatarDrawable createWithLetter(Context c, Bitmap thumbnail, char letter) {
        int color = UiCompat.getColorFromContext(c, R.color.wp_portrait_default_background);
        CircularAvatarDrawable res = new CircularAvatarDrawable(c, color, color);
        res.setThumbnail(thumbnail);
        res.setLetter(letter);

        return res;
    }

    /**
     * Creates a new CircularAvatarDrawable with the first character in the given string
     */
    public static CircularAvatarDrawable createWithName(Context c, Bitmap thumbnail, String name) {
        // A null or empty name gives a space, which draw treats as no letter.
        char letter = !StringUtils.isNullOrEmpty(name) ? name.charAt(0) : ' ';
        return createWithLetter(c, thumbnail, letter);
    }

    // This filter is used to change the circle and letter
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        applyColorFilters();
    }

    // This filter is used to change the mask and image
    public void setTintFilter(ColorFilter tintFilter) {
        this.tintFilter = tintFilter;
        applyColorFilters();
    }

    public void applyColorFilters() {
        // A tint filter, when set, wins for the mask and the image; otherwise they follow the
        // general color filter, which alone drives the circle and the letter.
        ColorFilter filter = tintFilter == null ? this.colorFilter : tintFilter;
        maskPaint.setColorFilter(filter);
        bitmapPaint.setColorFilter(filter);
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    public void setBorderWidth(Context context, int borderWidth) {
        // Converted from dp to pixels; it changes innerBounds only at the next onBoundsChange, so
        // set it before the bounds are applied.
        this.borderWidth = (int)ViewUtil.dpToPx(context, borderWidth);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
