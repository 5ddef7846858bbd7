/*
 * Clips a GIF view's drawing to a shape whose bottom edge curves downward toward the middle, with
 * the bottom corners cut away. The mask path is rebuilt from the view's visible horizontal bounds
 * and measured height whenever its size or layout changes. Each draw then clips to that path, or
 * draws unclipped when the path is empty.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.ui.GifView;

/**
 * A {@link GifView} that clips itself using a curved Path.
 */
public class NowCurveMaskedGifView extends GifView {

    private Rect visibleBounds;
    private Path maskPath;
    private float curveDepth = 0f;

    public NowCurveMaskedGifView(Context context) {
        super(context);
        init(context);
    }

    public NowCurveMaskedGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NowCurveMaskedGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Converts 50 dp to pixels, where DENSITY_DEFAULT is 160 dpi; for example, a 480 dpi
        // screen gives 50 * 3 = 150 px.
        curveDepth = 50 * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        visibleBounds = new Rect();
        maskPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMaskPath();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMaskPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is empty when updateMaskPath found no visible rectangle, so drawing falls back
        // to unclipped.
        if (maskPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }

        // Saving and restoring the canvas keeps the clip from affecting anything drawn after this
        // view.
        int saveCount = canvas.save();
        canvas.clipPath(maskPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public final Path getMaskPath() {
        return maskPath;
    }

    protected void updateMaskPath() {
        Path mask = getMaskPath();
        // The path is cleared first, so a failed visibility check below leaves it empty rather
        // than stale.
        mask.reset();

        // Fills visibleBounds in this view's own coordinates; it returns false when no part of the
        // view is visible.
        boolean valid = getLocalVisibleRect(visibleBounds);
        if (!valid) {
            return;
        }

        int left = visibleBounds.left;
        int right = visibleBounds.right;
        // The full measured height is used rather than the visible bottom, so the curve always
        // sits at the view's real bottom edge.
        int height = getMeasuredHeight();

        mask.moveTo(left, 0);
        mask.lineTo(left, height - curveDepth);
        // The control point at the bottom centre pulls the curve down; with left 0, right 1080,
        // height 600 and depth 150, the sides end at y 450 and the curve reaches y 525 at x 540.
        mask.quadTo((left + right) / 2, height, right, height - curveDepth);
        mask.lineTo(right, 0);
        mask.close();
    }
}
