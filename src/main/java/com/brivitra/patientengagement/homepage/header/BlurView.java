package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a blurred, tinted snapshot of another view, used to cover the page behind an open menu.
 * The snapshot is taken once by captureAndBlur; recycleBitmaps frees it when the view goes away.
 */
public class BlurView extends View {
    /**
     * The snapshot is blurred at this fraction of the captured view's size, which keeps the blur
     * cheap; drawing scales it back up.
     */
    private static final float DOWNSCALE = 0.25f;

    private Bitmap m_blurredBitmap;
    private int m_overlayColor;
    private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect m_sourceRect = new Rect();
    private final Rect m_destRect = new Rect();

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Draws the given view into a bitmap, blurs it and shows it under the overlay color.
     *
     * @param content      The view to capture; nothing is captured while it has no size.
     * @param radius       The blur radius in pixels of the captured view.
     * @param overlayColor A color drawn over the blurred snapshot.
     */
    public void captureAndBlur(View content, float radius, int overlayColor) {
        m_overlayColor = overlayColor;
        if (content == null || content.getWidth() <= 0 || content.getHeight() <= 0) {
            invalidate();
            return;
        }
        // Rounding can give 0 for a very small view, and a bitmap needs at least 1 pixel a side.
        // For example, a width of 1 gives 0.25, which rounds to 0 and is raised to 1; a width of
        // 1080 gives 270.
        int width = Math.max(1, Math.round(content.getWidth() * DOWNSCALE));
        int height = Math.max(1, Math.round(content.getHeight() * DOWNSCALE));
        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        // Scales the drawing by the same factor, so the whole view fits the smaller bitmap.
        canvas.scale(DOWNSCALE, DOWNSCALE);
        content.draw(canvas);

        // The old snapshot is freed before the new one replaces it, so it is not left holding
        // memory.
        recycleBitmaps();
        // The radius shrinks with the bitmap so the blur keeps its size once scaled back up; 20
        // becomes 5. It is never below 1.
        m_blurredBitmap = blur(snapshot, Math.max(1, Math.round(radius * DOWNSCALE)));
        invalidate();
    }

    /**
     * Frees the blurred snapshot; the view then shows only the overlay color.
     */
    public void recycleBitmaps() {
        if (m_blurredBitmap != null) {
            m_blurredBitmap.recycle();
            m_blurredBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap cannot be drawn.
        if (m_blurredBitmap != null && !m_blurredBitmap.isRecycled()) {
            m_sourceRect.set(0, 0, m_blurredBitmap.getWidth(), m_blurredBitmap.getHeight());
            m_destRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(m_blurredBitmap, m_sourceRect, m_destRect, m_paint);
        }
        // Drawn after the snapshot so it tints it; with no snapshot only this color shows.
        canvas.drawColor(m_overlayColor);
    }

    /**
     * Box blur run twice in each direction, which comes close to a gaussian blur. The given bitmap
     * is blurred in place and returned.
     */
    private static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs rows into buffer, then columns from buffer back into pixels, so pixels
        // always holds the latest result.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along one direction, clamping at
     * the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Radius 5 gives a window of 11 pixels.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // Fills the window for position 0. Positions off the edge clamp to the edge pixel, so
            // it is counted several times.
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[index(line, clamp(i, length), width, horizontal)];
                // An unsigned shift, because the int is negative when alpha is 128 or more.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Writes the average for position i, then slides the window: it drops i - radius
                // and adds i + radius + 1.
                out[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int removed = in[index(line, clamp(i - radius, length), width, horizontal)];
                int added = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int position, int length) {
        return Math.max(0, Math.min(length - 1, position));
    }

    private static int index(int line, int position, int width, boolean horizontal) {
        // Rows are stored one after another, so in a vertical pass the position is the row and the
        // line is the column.
        return horizontal ? line * width + position : position * width + line;
    }
}
