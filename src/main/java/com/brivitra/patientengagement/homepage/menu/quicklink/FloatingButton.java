/*
 * Positions this FrameLayout inside its parent by setting its own top and start margins, moving
 * them in a straight line from a start point to an end point as progress goes from 0 to 1.
 * Subclasses supply a layout resource and bind its child views; each constructor inflates that
 * layout, calls bindViews, then calls updateLayout. Every change to the start point, end point or
 * progress reruns applyProgress, which subclasses extend to animate their own children.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Abstract container that animates between a start position and an end position.
 */
public abstract class FloatingButton extends FrameLayout {
    protected View layoutView;

    private int startFrameX;
    private int startFrameY;
    private int endFrameX;
    private int endFrameY;

    protected float progress;

    @Deprecated
    public FloatingButton() {
        super(null);
    }

    public FloatingButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // Inflating with no root means the layout's own root params are dropped; the view is added
        // with WRAP_CONTENT params instead.
        layoutView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        addView(layoutView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // bindViews runs inside the superclass constructor, before subclass field initializers
        // run, so subclass fields assigned here must not have initializers or they will be
        // overwritten.
        bindViews(layoutView);
        // Runs after bindViews so that subclass overrides of applyProgress find their views
        // already bound.
        updateLayout();
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews(View layoutView);

    public void setStartLocation(int startFrameX, int startFrameY) {
        this.startFrameX = startFrameX;
        this.startFrameY = startFrameY;
        updateLayout();
    }

    public void setEndLocation(int endFrameX, int endFrameY) {
        this.endFrameX = endFrameX;
        this.endFrameY = endFrameY;
        updateLayout();
    }

    /**
     * @param progress clamped to between 0 and 1
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }
        this.progress = progress > 1 ? 1f : progress;
        applyProgress(this.progress);
    }


    public float getStartLocationFrameY() {
        return startFrameY;
    }


    protected void updateLayout() {
        applyProgress(progress);
    }

    protected void applyProgress(float progress) {
        int frameX = interpolate(progress, startFrameX, endFrameX);
        int frameY = interpolate(progress, startFrameY, endFrameY);

        LayoutParams layoutParams = (LayoutParams) getLayoutParams();

        // Subtracting the child's padding makes the frame point mark the content edge; for
        // example, frameX 200 with start padding 16 gives a start margin of 184.
        int translatedX = frameX - layoutView.getPaddingStart();
        int translatedY = frameY - layoutView.getPaddingTop();

        // Before the view is added to a parent there are no params, so only the fields change and
        // the margins are applied on a later call.
        if (layoutParams != null) {
            layoutParams.topMargin = translatedY;
            layoutParams.setMarginStart(translatedX);

            setLayoutParams(layoutParams);
        }
    }

    /**
     * The cast truncates toward zero: progress 0.5 from 10 to 15 gives 12.5, which becomes 12.
     */
    protected static int interpolate(float progress, int startValue, int endValue) {
        float interpolatedValue = startValue + (endValue - startValue) * progress;
        return (int) interpolatedValue;
    }
}
