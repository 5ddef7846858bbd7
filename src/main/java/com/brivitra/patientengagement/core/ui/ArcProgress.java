/*
 * Draws a progress gauge: an open 270-degree arc whose filled part grows with a clamped 0 to 100
 * progress, with the rounded percentage centered in the arc and an optional caption in the arc's
 * opening. onSizeChanged fits a square into the padded area and derives the arc bounds and the
 * percentage text size from it. onDraw reads those values together with the progress and colors
 * that the setters keep. Each setter stores its value and calls invalidate, so the next draw shows
 * it.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.Locale;

/**
 * An open arc that fills with progress, the percentage in its middle and a caption below it.
 */
public class ArcProgress extends View {

    /** The angle the arc spans; its opening faces down. */
    private static final float ARC_ANGLE = 270f;
    /**
     * Canvas angles run clockwise from three o'clock, so the arc starts at 135 degrees (lower
     * left) and its 270-degree sweep ends at 45 degrees (lower right), leaving the bottom quarter
     * open.
     */
    private static final float START_ANGLE = 270f - ARC_ANGLE / 2f;
    private static final float MAX_PROGRESS = 100f;

    private static final float STROKE_WIDTH_DP = 6f;
    private static final float BOTTOM_TEXT_SIZE_SP = 12f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float progress = 0f;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.argb(0x66, 0xFF, 0xFF, 0xFF);
    private String bottomText;

    public ArcProgress(Context context) {
        super(context);
        init();
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // onSizeChanged reads this width to inset the arc bounds, so it is set here, before the
        // first layout.
        arcPaint.setStrokeWidth(UiUtil.convertDpToPixels(getContext(), STROKE_WIDTH_DP));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        bottomTextPaint.setColor(Color.WHITE);
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);
        bottomTextPaint.setTextSize(BOTTOM_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * @param progress The percentage complete, from 0 to 100; values outside are clamped.
     */
    public void setProgress(float progress) {
        // For example, 120 becomes 100 and -5 becomes 0, which keeps the filled sweep within the
        // arc.
        this.progress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Sets the color of the percentage and the caption.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        bottomTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the color of the part of the arc that is filled.
     */
    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    /**
     * Sets the color of the part of the arc that is not yet filled.
     */
    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    /**
     * Sets the caption shown below the percentage.
     */
    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = arcPaint.getStrokeWidth() / 2f;
        // Fits the largest square into the padded area and centers it, and the half-stroke inset
        // keeps the stroke inside the view. With a 300 by 200 view, no padding and a 12-pixel
        // stroke, the square is 200 wide at left 50, giving bounds (56, 6, 244, 194).
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2f;
        arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // The percentage scales with the arc: a 200-pixel square gives 50-pixel text.
        textPaint.setTextSize(size / 4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds stay empty until the first size change, so nothing is drawn before layout.
        if (arcBounds.isEmpty()) {
            return;
        }

        // Progress 40 gives a 108-degree sweep. The full track is drawn first so that the filled
        // part paints over it.
        float finishedSweep = ARC_ANGLE * progress / MAX_PROGRESS;
        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcBounds, START_ANGLE, ARC_ANGLE, false, arcPaint);
        if (finishedSweep > 0f) {
            arcPaint.setColor(finishedStrokeColor);
            canvas.drawArc(arcBounds, START_ANGLE, finishedSweep, false, arcPaint);
        }

        // Math.round of a float gives an int, so 42.5 shows as 43%.
        String percentText = String.format(Locale.getDefault(), "%d%%", Math.round(progress));
        float centerX = arcBounds.centerX();
        // Ascent is negative, so this baseline centers the glyphs vertically on the arc's center.
        float textBaseline = arcBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(percentText, centerX, textBaseline, textPaint);

        if (bottomText != null && !bottomText.isEmpty()) {
            // Raises the caption so that its descenders end at the bottom of the arc bounds,
            // inside the opening.
            float bottomBaseline = arcBounds.bottom - bottomTextPaint.descent();
            canvas.drawText(bottomText, centerX, bottomBaseline, bottomTextPaint);
        }
    }
}
