package epic.mychart.android.library.testresults.views;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.text.NumberFormat;

/**
 * A class representing a graphical TestComponent.
 */
public class TestResultComponentView extends View {
    /**
     * Pixel dimensions read once from resources in initFromContext; onMeasure and onDraw both
     * depend on them.
     */
    private int barHeight;
    private int arrowHeight;
    private int graphRangeMinWidth; // Minimum width of the graph's standard range mark
    private float normalizedStart; // Range is [0, 1], with 0 on the left
    private float normalizedEnd; // Range is [0, 1], with 0 at the left
    /**
     * Fraction of the view width where the value arrow points once animation finishes;
     * bindComponent keeps it between 0.1 and 0.9.
     */
    private float valuePosition;

    // Axis minimum value
    private double axisMin;

    private int valueTextHeight;
    private int valueColor;
    private int valueBaseline;
    private int captionHeight;
    private int captionBaseline;
    /**
     * Example: 40 px of value text plus a 12 px arrow puts the bar's top edge at 52.
     */
    private float graphTop; // Top of of the graph (arrow and text are above this); computed from other dimensions

    // X positions of the range labels. centerLabelX is -1 unless the low and high labels don't fit;
    // when the center label is used, leftLabelX and rightLabelX are -1.
    private float leftLabelX;
    private float rightLabelX;
    private float centerLabelX;

    private TextPaint valueTextPaint;
    private TextPaint captionPaint;
    private Paint barPaint;
    private Paint abnormalBackgroundPaint; // Fill style for the abnormal background
    private Path arrowPath;
    /**
     * Reused on every draw so onDraw allocates no new Path for the arrow.
     */
    private final Path transformedArrowPath = new Path();

    private final Rect textBounds = new Rect();

    /**
     * Runs from 0 to 1; the arrow and the animated number both scale by it.
     */
    private float animationProgress;

    private TestComponent component;

    // When set, x positions drawn on the canvas are mirrored.
    private boolean mirrored;

    /**
     * Built per bind so the animated value shows the same number of decimals as the final value.
     */
    private NumberFormat numberFormat; // for displaying the value while it animates

    public TestResultComponentView(Context context) {
        this(context, null);
    }

    public TestResultComponentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TestResultComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromContext(context);
    }

    @TargetApi(21)
    public TestResultComponentView(Context context, AttributeSet attrs, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromContext(context);
    }

    /**
     * Every constructor funnels here, so paints, metrics and the arrow shape exist before any bind
     * or draw.
     */
    private void initFromContext(Context context) {
        mirrored = false;

        Resources r = context.getResources();

        arrowHeight = (int) r.getDimension(R.dimen.wp_testdetail_component_graph_arrow_height);
        barHeight = (int) r.getDimension(R.dimen.wp_testdetail_component_graph_bar_height);
        graphRangeMinWidth = (int) r.getDimension(R.dimen.wp_testdetail_component_graph_range_minimum_width);

        valueTextPaint = ViewUtil.createTextPaint(context, R.style.WP_Text_TestResultValue);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        valueColor = valueTextPaint.getColor();
        Paint.FontMetricsInt metrics = valueTextPaint.getFontMetricsInt();
        // Line height from ascent to descent; ascent is negative, so its negation gives the
        // baseline offset from the view top.
        valueTextHeight = metrics.descent - metrics.ascent;
        valueBaseline = -metrics.ascent;

        captionPaint = ViewUtil.createTextPaint(context, R.style.WP_Text_Caption);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        metrics = captionPaint.getFontMetricsInt();
        captionHeight = metrics.descent - metrics.ascent;
        captionBaseline = -metrics.ascent;

        graphTop = valueTextHeight + arrowHeight;

        barPaint = ViewUtil.createAntiAliasPaint(context, R.color.wp_ComponentGraphNormalColor);
        barPaint.setStyle(Paint.Style.FILL);

        abnormalBackgroundPaint = ViewUtil.createAntiAliasPaint(context, R.color.wp_abnormal_background_color);
        abnormalBackgroundPaint.setStyle(Paint.Style.FILL);

        // Downward-pointing triangle with its tip at the origin, later offset so the tip sits on
        // the bar's top edge.
        arrowPath = new Path();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(arrowHeight, -arrowHeight);
        arrowPath.lineTo(-arrowHeight, -arrowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (component == null) {
            return;
        }

        int width = getMeasuredWidth();
        float startPos = mirrorX(width, normalizedStart * width);
        float endPos = mirrorX(width, normalizedEnd * width);
        // Scaling by progress slides the arrow in from the left edge (right edge when mirrored).
        float arrowPos = mirrorX(width, valuePosition * width * animationProgress);

        // With mirroring, endPos is below startPos, so this test is always true and the widening
        // runs the other way; drawRect's min/max still yields a valid rectangle.
        if (endPos - startPos < graphRangeMinWidth) {
            // Enforce the minimum range width, centered on the same midpoint as the original.
            // It's ok to exceed the left/right bounds of the view
            startPos -= graphRangeMinWidth / 2;
            endPos += graphRangeMinWidth / 2;
        }

        String caption;
        // At full progress show the component's own text rather than a reformatted number, so any
        // non-numeric formatting survives.
        if (animationProgress == 1) {
            caption = component.getValue();
        } else {
            double animatedValue = axisMin + (component.getNumericValue() - axisMin) * animationProgress;
            caption = numberFormat.format(animatedValue);
        }
        valueTextPaint.getTextBounds(caption, 0, caption.length(), textBounds);
        // Half the text width, used to clamp the centred text inside 0 to width.
        int textCenterPos = (textBounds.right - textBounds.left) / 2;
        // Move the value text within the view bounds if possible
        canvas.drawText(caption,
                Math.max(Math.min(arrowPos, width - textCenterPos), textCenterPos),
                valueBaseline,
                valueTextPaint);

        arrowPath.offset(arrowPos, graphTop, transformedArrowPath);
        canvas.drawPath(transformedArrowPath, valueTextPaint); // use the value text for the arrow color
        // The abnormal colour fills the whole bar, and the normal range is drawn over it.
        canvas.drawRect(0, graphTop, width, graphTop + barHeight, abnormalBackgroundPaint);
        canvas.drawRect(Math.min(startPos, endPos), graphTop, Math.max(startPos, endPos), graphTop + barHeight, barPaint);

        // layoutLabels sets the center label to -1 whenever the low and high labels are used, and
        // the reverse.
        if (centerLabelX > -1) {
            canvas.drawText(component.getFormattedRange(), centerLabelX, graphTop + barHeight + captionBaseline, captionPaint);
        } else {
            canvas.drawText(component.getLow(), leftLabelX, graphTop + barHeight + captionBaseline, captionPaint);
            canvas.drawText(component.getHigh(), rightLabelX, graphTop + barHeight + captionBaseline, captionPaint);
        }
    }

    /**
     * Binds the view to a {@link TestComponent} and optionally starts its appearance animation.
     */
    public void bindComponent(TestComponent component, boolean animate) {
        // Assumes component is non-null; a null here throws on the next line.
        this.component = component;
        numberFormat = createNumberFormat(component);
        if (component.isAbnormal()) {
            valueTextPaint.setColor(UiCompat.getColorFromContext(getContext(), R.color.wp_abnormal));
        } else {
            valueTextPaint.setColor(valueColor);
        }
        
        double high = component.getNumericHigh();
        double low = component.getNumericLow();
        double stdRange = (high - low);
        // Adds half the standard range on each side, so by default the range fills the middle half
        // of the axis. Example: low 4, high 8 gives an axis from 2 to 10.
        double margin = stdRange / 2.0;

        double value = component.getNumericValue();

        double minPos = low - margin; //Min of the line
        double maxPos = high + margin; //Max of the line
        double totalRange = (maxPos - minPos);

        // Keep the value marker between 10% and 90% of the axis by extending the axis on the value's side
        valuePosition = (float) (value - minPos) / (float) totalRange;
        // Extends maxPos so the value lands at exactly 90%. Example: axis 2..10 and value 20 give
        // a range of (20-0.2)/0.9-2 = 20, so the value sits at (20-2)/20 = 0.9.
        if (valuePosition > 0.90) {
            // i.e. the value is above the drawable chart area
            totalRange = (value - 0.1 * minPos) / 0.9 - minPos;
            valuePosition = (float) (value - minPos) / (float) totalRange;
        }  // i.e. the value is below the drawable chart area
        else if (valuePosition < .10) {
            // Solves (value-minPos)/(maxPos-minPos)=0.1 for minPos; margin is recomputed so the
            // range bar still begins at low.
            minPos = (value - 0.1 * maxPos) / 0.9;
            margin = low - minPos;
            totalRange = (maxPos - minPos);
            valuePosition = (float) (value - minPos) / (float) totalRange;
        }

        axisMin = minPos;

        // A zero stdRange makes totalRange zero as well, so these divisions give NaN.
        normalizedStart = (float) margin / (float) totalRange;
        normalizedEnd = (float) (margin + stdRange) / (float) totalRange;

        // Requires the new normalized positions; if the view is not yet measured this does
        // nothing, and onSizeChanged repeats it.
        layoutLabels();

        if (animate) {
            startAnimation();
        } else {
            // With no animation the view must reach its final state directly, or the arrow stays
            // at the left edge.
            animationProgress = 1;
            invalidate();
        }
    }

    // Formats animated values with as many decimals as the result value has.
    private NumberFormat createNumberFormat(TestComponent component) {
        final int decimals = countDecimals(component);
        NumberFormat nf = NumberFormat.getNumberInstance(LocaleUtil.getCurrentLocale());
        // countDecimals never returns -1, so this branch always fixes the digit count. Example:
        // "5.25" gives exactly 2 decimals.
        if (decimals != -1){
            nf.setMaximumFractionDigits(decimals);
            nf.setMinimumFractionDigits(decimals);
        }
        return nf;
    }

    // Returns the mirrored equivalent of x when the graph is mirrored.
    // Used for elements drawn on the Canvas, which don't follow normal layout mirroring.
    private float mirrorX(int viewWidth, float x) {
        return mirrored ? viewWidth - x : x;
    }

    /**
     * Counts characters after the first '.', ignoring the locale. Example: "12.50" gives 2 and
     * "12" gives 0.
     */
    private int countDecimals(TestComponent component){
        int decimalIdx = component.getValue().indexOf('.');
        if (decimalIdx == -1) {
            return 0;
        }
        return component.getValue().length() - (decimalIdx + 1);
    }

    // Animates growth of the component value
    private void startAnimation() {
        animationProgress = 0;
        // ObjectAnimator finds setAnimationProgress by reflection from this property name, so the
        // setter name must stay in step with this string.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "animationProgress", 0, 1);
        anim.setDuration(500);
        anim.setStartDelay(50);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stacked rows: value text, arrow, bar, then caption. The width asks for 0 and takes
        // whatever the parent offers.
        int height = captionHeight + barHeight + valueTextHeight + arrowHeight;
        setMeasuredDimension(
                resolveSizeAndState(0, widthMeasureSpec, 1),
                resolveSizeAndState(height, heightMeasureSpec, 1));
    }

    // When the actual view size changes, there may not be room for all three labels in narrow viewing situations.
    // So calculate their positioning here so we have the information available in onDraw.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        layoutLabels();
    }

    /**
     * Picks separate low and high labels, or a single centred range label when they would overlap,
     * and keeps every label inside the view bounds.
     */
    private void layoutLabels() {
        if (component == null) {
            return;
        }

        int width = getMeasuredWidth();
        if (width == 0) {
            return;
        }

        Rect rect = new Rect();
        String s = component.getLow();
        captionPaint.getTextBounds(s, 0, s.length(), rect);
        int spaceNeededForStandardRangeMin = (rect.right - rect.left) / 2;
        s = component.getHigh();
        captionPaint.getTextBounds(s, 0, s.length(), rect);
        int spaceNeededForStandardRangeMax = (rect.right - rect.left) / 2;

        // Make sure the range labels can fit in the view
        float startPos = normalizedStart * width;
        float endPos = normalizedEnd * width;
        // Moves each label inward so half its width fits inside the view.
        if (startPos - spaceNeededForStandardRangeMin < 0) {
            startPos = spaceNeededForStandardRangeMin;
        }
        if (endPos + spaceNeededForStandardRangeMax > width) {
            endPos = width - spaceNeededForStandardRangeMax;
        }

        if (startPos + spaceNeededForStandardRangeMin > endPos - spaceNeededForStandardRangeMax) {
            // The low and high labels would overlap, so show the whole range text centered under the bar instead
            s = component.getFormattedRange();
            captionPaint.getTextBounds(s, 0, s.length(), rect);
            int spaceNeededForCenterCaption = (rect.right - rect.left) / 2;
            centerLabelX = Math.max(
                    Math.min(width * (normalizedStart + normalizedEnd) / 2, width - spaceNeededForCenterCaption),
                    spaceNeededForCenterCaption);
            leftLabelX = -1;
            rightLabelX = -1;
        } else {
            centerLabelX = -1;
            // Positions are worked out unmirrored, then mirrored, so the edge clamping holds in
            // both directions.
            leftLabelX = mirrorX(width, startPos);
            rightLabelX = mirrorX(width, endPos);
        }
    }

    // Animation progress property, used during the growth animation
    private void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }
}
