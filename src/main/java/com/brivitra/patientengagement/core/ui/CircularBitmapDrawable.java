package com.brivitra.patientengagement.core.ui;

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

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Utility Drawable that draws a circular Bitmap with optional shapeBorder
 */
public class CircularBitmapDrawable extends Drawable {

    private final Bitmap source;
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    private final char[] letter;
    private final RectF innerBounds = new RectF();
    private final RectF imageBounds = new RectF();
    private final Paint circlePaint;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private final Paint textPaint;
    private final float minBorder;

    private final float borderWidth;
    private int textHeight;
    private Bitmap circleBitmap;

    /**
     * Constructs a new CircularBitmapDrawable which can draw circular images as well as fallback text.
     *
     * @param source The source Bitmap to crop to a circle
     * @param fallbackLetter The character which will be drawn if source is null
     * @param circleColor The color which will be drawn behind the image or fallback text
     * @param borderColor The color which the adaptive border will be drawn in
     * @param borderWidthInDp The width of the drawable's circular border in dp, or 0 if a dynamic width should be used
     */
    public CircularBitmapDrawable(Context context, Bitmap source,
                                  char fallbackLetter, int circleColor,
                                  int borderColor, float borderWidthInDp) {
        this.source = source;
        this.letter = new char[]{fallbackLetter};
        this.borderWidth = UiUtil.dpToPx(context, borderWidthInDp);
        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The alpha byte 0xEE is about 93 percent opacity.
        textPaint.setColor(0xEEFFFFFF); // nearly opaque white
        minBorder = UiUtil.dpToPx(context, 2);

        measureLetter();
        buildCircleBitmap();
    }

    @Override
    public void draw(Canvas canvas) {
        float outerRadius =  innerBounds.height() / 2.0f;
        float innerRadius = imageBounds.height() / 2.0f;

        canvas.drawCircle(innerBounds.centerX(), innerBounds.centerY(), outerRadius, borderPaint);

        if (circleBitmap != null) {
            canvas.drawBitmap(circleBitmap, imageBounds.left, imageBounds.top, bitmapPaint);
        } else {
            canvas.drawCircle(imageBounds.centerX(), imageBounds.centerY(), innerRadius, circlePaint);
            // A space as the fallback leaves an empty colored circle.
            if(letter[0] != ' ') { // don't attempt to draw a blank letter
                canvas.drawText(letter, 0, 1, innerBounds.centerX(), innerBounds.centerY() + textHeight / 2.0f, textPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (bounds.width() != bounds.height()) {
            // Non-square bounds are reduced to a centered square of the shorter side. For bounds
            // 0,0,100,60, left is (100 - 60) / 2 = 20 and right is 80, while top and bottom clamp
            // to 0 and 60.
            float left = (bounds.right + bounds.left - (bounds.bottom - bounds.top)) / 2.0f;
            float right = (bounds.right + bounds.left + (bounds.bottom - bounds.top)) / 2.0f;
            float top = (bounds.bottom + bounds.top - (bounds.right - bounds.left)) / 2.0f;
            float bottom = (bounds.bottom + bounds.top + (bounds.right - bounds.left)) / 2.0f;
            innerBounds.set(Math.max(bounds.left, left), Math.max(bounds.top, top), Math.min(bounds.right, right), Math.min(bounds.bottom, bottom));
        } else {
            innerBounds.set(bounds);
        }

        float outerRadius = innerBounds.height() / 2.0f;

        // If a border width is defined, base the border size off that, otherwise use dynamic values
        float innerRadius;
        if(borderWidth > 0) {
            // A fixed border narrower than the radius is required; otherwise innerRadius goes to
            // zero or below and no bitmap can be made.
            innerRadius = outerRadius - borderWidth;
        }else {
            // innerRadius is actually inset for border, and should be 0.95 relative to outerWidth. But don't allow the border to
            // get too thin, min of 2dp.
            innerRadius = outerRadius - Math.max(0.05f * outerRadius, minBorder);
        }

        float top = innerBounds.centerY() - innerRadius;
        float bottom = innerBounds.centerY() + innerRadius;
        float left = innerBounds.centerX() - innerRadius;
        float right = innerBounds.centerX() + innerRadius;
        imageBounds.set(left, top, right, bottom);

        // The letter is as tall as the radius, so the text scales with the drawable.
        textPaint.setTextSize(outerRadius);

        measureLetter();
        buildCircleBitmap();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        bitmapPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // This reports OPAQUE even though corners outside the circle are transparent.
        return PixelFormat.OPAQUE;
    }

    private void measureLetter() {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(letter, 0, 1, textBounds);
        textHeight = textBounds.height();
    }

    private void buildCircleBitmap() {
        // With no source, or while the bounds leave no room for the image, circleBitmap is null and
        // draw falls back to the letter.
        if (source == null || (int) imageBounds.width() <= 0 || (int) imageBounds.height() <= 0) {
            circleBitmap = null;
            return;
        }

        // The bitmap is rebuilt on every bounds change.
        circleBitmap = cropToCircle(source, imageBounds, circlePaint);
    }

    private static Bitmap cropToCircle(Bitmap source, RectF bounds, Paint paint){
        // Crop Bitmap to circle
        Bitmap resized = ThumbnailUtils.extractThumbnail(source, (int)bounds.width(), (int)bounds.height());
        Bitmap output = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The radius uses the height; imageBounds is square, so the width gives the same value.
        float radius = bounds.height() / 2.0f;
        canvas.drawCircle(radius, radius, radius, paint);
        Paint enclosedPaint = new Paint();
        enclosedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(resized, 0, 0, enclosedPaint);
        return output;
    }
}
