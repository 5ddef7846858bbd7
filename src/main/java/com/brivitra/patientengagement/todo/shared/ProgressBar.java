/*
 * Draws a bar whose filled part is a LinearLayout weight, animated through
 * ViewWeightAnimationWrapper, with a checkmark that fades in when the bar is full. setPercent
 * clamps the value, chooses an animation sequence by whether the bar reaches or leaves full, and
 * then recolors through applyColors, the same step setColors uses.
 */
package com.brivitra.patientengagement.todo.shared;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.todo.R;

public class ProgressBar extends FrameLayout {

    private View backgroundView;
    private View progressView;
    private ViewWeightAnimationWrapper weightWrapper;
    private ImageView checkmarkView;
    private int emptyColor = Color.rgb(196, 196, 196);
    private int filledColor = Color.rgb(0, 128, 255);
    private int progressColor = Color.rgb(0, 128, 255);
    private float percent;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.wp_todo_progress_bar_layout, this);

        progressView = findViewById(R.id.wp_progress_bar_progress_view);
        View fillerView = findViewById(R.id.wp_progress_bar_filler_view);
        // The wrapper constructor throws IllegalArgumentException unless both views sit in a
        // LinearLayout, so the layout file must keep that structure.
        weightWrapper = new ViewWeightAnimationWrapper(progressView, fillerView);
        backgroundView = findViewById(R.id.wp_progress_bar_background_view);
        checkmarkView = (ImageView) findViewById(R.id.wp_todo_progress_bar_checkmark);

        // mutate gives each bar its own drawable state, so setColor does not recolor other bars
        // built from the same resource. applyColors casts these to GradientDrawable, so the
        // resource must remain a shape.
        backgroundView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.wp_progress_bar, null).mutate());
        progressView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.wp_progress_bar, null).mutate());

        percent = 0.0f;
    }

    public void setColors(int emptyColor, int filledColor, int progressColor) {
        this.emptyColor = emptyColor;
        this.filledColor = filledColor;
        this.progressColor = progressColor;

        applyColors();
    }

    public void setPercent(float percent) {

        float currentPercent = this.percent;

        // Clamps into 0..1: NaN or a negative value gives 0, and anything above 1 gives 1, so 1.4
        // becomes 1.0 and shows the checkmark.
        if (Double.isNaN(percent) || percent < 0.0) {
            this.percent = 0.0f;
        } else if (percent > 1.0) {
            this.percent = 1.0f;
        } else {
            this.percent = percent;
        }


            AnimatorSet animatorSet = new AnimatorSet();

            // Starts from the current layout weight rather than the stored percent, so the bar
            // moves on from where it is drawn.
            ObjectAnimator weightAnimator = ObjectAnimator.ofFloat(weightWrapper, "weight",
                    weightWrapper.getWeight(), this.percent);

            // Reaching full grows the bar for 300 ms and then fades the checkmark in over 200 ms.
            // Leaving full runs these in reverse order, and any other change just moves the bar
            // over 500 ms.
            if (this.percent == 1.0f) {
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(checkmarkView, "alpha",
                        checkmarkView.getAlpha(), 1.0f);

                alphaAnimator.setDuration(200);
                weightAnimator.setDuration(300);

                animatorSet.play(weightAnimator).before(alphaAnimator);
                animatorSet.start();

                Log.e("AnimationStarted", String.valueOf(this.percent));
            } else if (currentPercent == 1.0f) {
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(checkmarkView, "alpha",
                        checkmarkView.getAlpha(), 0.0f);

                alphaAnimator.setDuration(200);
                weightAnimator.setDuration(300);

                animatorSet.play(alphaAnimator).before(weightAnimator);
                animatorSet.start();

                Log.e("AnimationStarted", String.valueOf(this.percent));
            } else {
                weightAnimator.setDuration(500);
                weightAnimator.start();

                Log.e("AnimationStarted", String.valueOf(this.percent));
            }


            // Runs right after the animation starts, so the background color switches at once
            // while the bar is still moving.
            applyColors();
    }

    private void applyColors() {
        GradientDrawable progDraw = (GradientDrawable) progressView.getBackground();
        GradientDrawable backDraw = (GradientDrawable) backgroundView.getBackground();

        progDraw.setColor(progressColor);

        // An empty bar shows the empty color at half alpha (128 of 255). Any nonzero percent,
        // however small, switches to the filled color at full alpha.
        if (percent == 0) {
            backDraw.setColor(emptyColor);
            backDraw.setAlpha(128);
        } else {
            backDraw.setColor(filledColor);
            backDraw.setAlpha(255);
        }
    }

    /**
     * Exposes the weight property that ObjectAnimator drives. setWeight keeps the two weights
     * summing to 1, so 0.3 gives the progress segment 30% of the weighted space.
     */
    private class ViewWeightAnimationWrapper {
        private View progressSegment;
        private View fillerSegment;

        public ViewWeightAnimationWrapper(View progressSegment, View fillerSegment) {

            if (!(progressSegment.getLayoutParams() instanceof LinearLayout.LayoutParams)
                    || !(fillerSegment.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view should have LinearLayout as a parent");
            }


            this.progressSegment = progressSegment;
            this.fillerSegment = fillerSegment;
        }

        @Keep
        public void setWeight(float weight) {

            LinearLayout.LayoutParams progLp = (LinearLayout.LayoutParams) progressSegment.getLayoutParams();
            LinearLayout.LayoutParams fillLp = (LinearLayout.LayoutParams) fillerSegment.getLayoutParams();

            // Skips the relayout when the weight is unchanged, for example when setPercent is
            // called with the current value.
            if (progLp.weight == weight) {
                return;
            }

            progLp.weight = weight;
            fillLp.weight = 1.0f - weight;

            // Changes to layout params take effect only after the parent LinearLayout lays out
            // again.
            progressSegment.getParent().requestLayout();
        }

        public float getWeight() {
            return ((LinearLayout.LayoutParams) progressSegment.getLayoutParams()).weight;
        }

    }
}
