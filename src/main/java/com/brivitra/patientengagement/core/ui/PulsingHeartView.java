/*
 * Draws a heart that swells twice in each two-second loop while a foreground copy is wiped in from
 * the left and then erased from the left, with a white dot riding the wipe's leading edge.
 * initialize decodes and scales both bitmaps, seeds the state fields without redrawing, then
 * starts an endless ObjectAnimator whose update listener feeds pulseSize, clip and pulseHeight
 * through the private setters, each of which invalidates. onDraw reads only those fields and
 * clipRect, so the bitmaps must exist before applyClip first runs.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.brivitra.patientengagement.core.R;

/**
 * Displays a heartbeat expanding twice
 */
public class PulsingHeartView extends View {

    /**
     * Both bitmaps are scaled to the same square side, so one clip rectangle lines up with both.
     */
    private Bitmap heartBackground;
    private Bitmap heartForeground;

    private Paint bitmapPaint;
    private Paint dotPaint;

    /**
     * Scale factor for the whole drawing; the animation keeps it between 0.8 and 1.
     */
    private float pulseSize;
    /**
     * Visible part of the foreground, rebuilt on each clip update.
     */
    private Rect clipRect;
    /**
     * Dot's vertical position as a fraction of canvas height; smaller values place it higher.
     */
    private float pulseHeight;
    /**
     * Used both as the dot's radius and as its downward offset.
     */
    private float dotSize;

    public PulsingHeartView(Context context) {
        super(context);
        initialize(context);
    }

    public PulsingHeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PulsingHeartView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // Paints
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.WHITE);

        // Images
        int heartSize = context.getResources().getDimensionPixelSize(R.dimen.wp_pulsing_heart_size);
        dotSize = context.getResources().getDimensionPixelSize(R.dimen.wp_pulsing_heart_dot_size);
        heartBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_pulsing_heart_bg);
        // onDraw draws at the origin with no destination rectangle, so this heartSize square is
        // the drawn size before scaling.
        heartBackground = Bitmap.createScaledBitmap(heartBackground, heartSize, heartSize, true);
        heartForeground = BitmapFactory.decodeResource(context.getResources(), R.drawable.wp_pulsing_heard_fg);
        heartForeground = Bitmap.createScaledBitmap(heartForeground, heartSize, heartSize, true);

        // Animations
        applyPulseSize(0.8f, false);
        // Runs after the bitmaps exist because applyClip reads heartForeground's size; 0.5 yields
        // the full rectangle.
        applyClip(0.5f, false);
        applyPulseHeight(0.49f, false);
        startPulseAnimation();
    }

    private void startPulseAnimation() {
        final float restingPulseHeight = 0.492f; // Resting position of the pulse dot
        // The dot rests at 0.492, rises briefly to 0.4375, spikes up to 0.1875 and down to 0.75,
        // then rises once more before resting for the rest of the cycle.
        PropertyValuesHolder pulseHeightHolder = PropertyValuesHolder.ofKeyframe("pulseHeight",
                Keyframe.ofFloat(0, restingPulseHeight),
                Keyframe.ofFloat(0.12f, restingPulseHeight),
                Keyframe.ofFloat(0.15f, 0.4375f),
                Keyframe.ofFloat(0.165f, restingPulseHeight),
                Keyframe.ofFloat(0.195f, restingPulseHeight),
                Keyframe.ofFloat(0.22f, 0.1875f),
                Keyframe.ofFloat(0.24f, 0.75f),
                Keyframe.ofFloat(0.28f, restingPulseHeight),
                Keyframe.ofFloat(0.32f, restingPulseHeight),
                Keyframe.ofFloat(0.35f, 0.4375f),
                Keyframe.ofFloat(0.365f, restingPulseHeight),
                Keyframe.ofFloat(1f, restingPulseHeight));
        // The update listener below passes the animated values to the private setPulseSize,
        // setClip and setPulseHeight. Renaming the property strings stops the animation.
        final ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofKeyframe("pulseSize",
                                                        Keyframe.ofFloat(0, 0.8f),
                                                        Keyframe.ofFloat(0.14f, 1),
                                                        Keyframe.ofFloat(0.28f, 0.8f),
                                                        Keyframe.ofFloat(0.42f, 1),
                                                        Keyframe.ofFloat(0.7f, 0.8f),
                                                        Keyframe.ofFloat(1f, 0.8f)),
                PropertyValuesHolder.ofKeyframe("clip",
                        Keyframe.ofFloat(0, 0),
                        Keyframe.ofFloat(0.5f, 0.5f),
                        Keyframe.ofFloat(1, 1)),
                pulseHeightHolder);
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPulseSize((Float) animation.getAnimatedValue("pulseSize"));
                setClip((Float) animation.getAnimatedValue("clip"));
                setPulseHeight((Float) animation.getAnimatedValue("pulseHeight"));
            }
        });
        pulse.setDuration(2000);
        // One cycle lasts 2000 ms; seeking to 500 ms begins the first run a quarter of the way in.
        pulse.setCurrentPlayTime(500);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        // The interpolator warps each cycle's fraction, so keyframe fractions are not evenly
        // spaced in time: the middle of the cycle passes faster than its ends.
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.start();
    }

    private void setPulseSize(float pulseSize) {
        applyPulseSize(pulseSize, true);
    }

    private void applyPulseSize(float pulseSize, boolean doInvalidate) {
        this.pulseSize = pulseSize;
        if (doInvalidate) {
            invalidate();
        }
    }

    private void setClip(float percent) {
        applyClip(percent, true);
    }

    private void applyClip(float percent, boolean doInvalidate) {
        // With a width of 100, percent 0.25 gives right edge 50, and 0.75 gives left edge 50 and
        // right edge 100; percent 0 gives an empty rectangle.
        if (percent <= 0.5f) {
            // Clip from the left to the right.
            clipRect = new Rect(0, 0, (int)(heartForeground.getWidth() * (percent * 2)), heartForeground.getHeight());
        } else {
            // Clip from the right coming back to the left.
            clipRect = new Rect((int)(heartForeground.getWidth() * ((percent - 0.5f) * 2)), 0, heartForeground.getWidth(), heartForeground.getHeight());
        }
        if (doInvalidate) {
            invalidate();
        }
    }

    private void setPulseHeight(float height) {
        applyPulseHeight(height, true);
    }

    private void applyPulseHeight(float height, boolean doInvalidate) {
        pulseHeight = height;
        if (doInvalidate) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The pivot is the view's center, but the bitmaps sit at the origin, so the heart stays
        // centered only when the view matches heartSize.
        canvas.scale(pulseSize, pulseSize, canvas.getWidth()/2, canvas.getHeight()/2);
        canvas.drawBitmap(heartBackground, 0, 0, bitmapPaint);
        // Inner save lets the clip be undone while the scale remains for the dot.
        canvas.save();
        canvas.clipRect(clipRect);
        canvas.drawBitmap(heartForeground, 0, 0, bitmapPaint);
        canvas.restore();
        // The dot shows only while the reveal's left edge is still zero, at x equal to the reveal
        // width; with canvas height 200, pulseHeight 0.492 and dotSize 4, its center y is 102.4.
        if (clipRect.left == 0) {
            canvas.drawCircle(clipRect.width(), canvas.getHeight() * pulseHeight + dotSize, dotSize, dotPaint);
        }
        // Removes the scale applied for this frame.
        canvas.restore();
    }
}
