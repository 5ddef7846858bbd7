package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

import java.util.HashSet;
import java.util.Set;

/**
 * BarGraphView is used to graph bars on a canvas.
 *
 */
public final class BarGraphView extends GraphView {
    /**
     * The BarStyle determines how wide the bars are.
     */
    public enum BarStyle {
        /**
         * Each value is the fraction of a bar's slot that the bar fills. XLARGE fills the whole
         * slot, so neighbouring bars touch; smaller styles leave a gap.
         */
        XLARGE {
            @Override
            double ratioToBarWidth() {
                return 1;
            }
        },
        LARGE { // default
            @Override
            double ratioToBarWidth() {
                return 0.9;
            }
        },
        MEDIUM {
            @Override
            double ratioToBarWidth() {
                return 0.8;
            }
        },
        SMALL {
            @Override
            double ratioToBarWidth() {
                return 0.7;
            }
        },
        XSMALL {
            @Override
            double ratioToBarWidth() {
                return 0.6;
            }
        };

        abstract double ratioToBarWidth();
    }

    /**
     * Stays null until setupBarData is called, and onDraw throws while it is null.
     */
    private BarData barData;
    private final ValueScale scale = new ValueScale();
    private BarStyle barStyle = BarStyle.LARGE;
    private final Set<GraphLabel> referenceLines = new HashSet<>();

    private int barAlpha = getResources().getInteger(R.integer.wp_graph_bar_alpha);
    private int rectAlpha = getResources().getInteger(R.integer.wp_graph_warning_alpha);
    private int baseLineColor = getResources().getColor(R.color.wp_graph_bar_base_line);
    private int warningRectColor = getNormalColor();
    private boolean drawWarningRect = true;

    private double overrideMin;
    private double overrideMax;
    private boolean overrideEnabled;

    /**
     * Create a BarGraphView with a Context object.
     *
     * @param context The Context to use.
     */
    public BarGraphView(Context context) {
        super(context);
    }

    /**
     * Create a BarGraphView with a Context object and attributes.
     *
     * @param context The Context to use.
     * @param attrs   The attributes to create the GraphView.
     */
    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create a BarGraphView with attributes and a default style to apply.
     *
     * @param context  The Context to use.
     * @param attrs    The attributes to use.
     * @param defStyle The default style to apply.
     */
    public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set up the bar data. This will need to be called before drawing.
     *
     * @param barData The bar data to use.
     */
    public void setupBarData(BarData barData) {
        // Keeps a new BarData built from the argument rather than the caller's instance.
        this.barData = new BarData(barData);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both logical sizes start at 0, so drawing fails unless setupBarData and the logical
        // width and height setters ran before the first draw.
        if (barData == null || getLogicalWidth() <= 0 || getLogicalHeight() <= 0) {
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        final int screenWidth = getWidth();
        final int screenHeight = getHeight();

        // The scale is rebuilt on every draw, so changes in view size or data show up without
        // extra calls.
        scale.setup(barData, screenWidth, screenHeight, getLogicalWidth(), getLogicalHeight(), getLogicalPaddingLeft(), getLogicalPaddingRight(), getLogicalPaddingTop(), getLogicalPaddingBottom());

        // The override replaces the computed bounds, but applyDataRange runs afterwards, so any
        // min or max in the bar data takes precedence over it.
        if (overrideEnabled) {
            scale.setMin(overrideMin);
            scale.setMax(overrideMax);
        }

        applyDataRange();

        // The background is filled first because everything after this paints on top of it.
        canvas.drawColor(getCanvasBackgroundColor());

        drawBars(canvas);
        // Labels come after the bars so text is never covered by a bar.
        if (isDrawText()) {
            drawReferenceLines(canvas);
            drawBarLabels(canvas);
        }
    }

    /**
     * Get the value (y value) for a certain pixel value (y axis).
     *
     * @param pixel The pixel value.
     * @return The value of that pixel value.
     */
    public double toValue(float pixel) {
        return scale.toValue(pixel);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Determines if the warning rectangles should be drawn.
     *
     * @return True if they should be drawn, false otherwise.
     */
    public boolean isDrawWarningRect() {
        return drawWarningRect;
    }

    /**
     * Sets the boolean to determine if the warning rectangles should be drawn.
     *
     * @param enabled If they should be drawn.
     */
    public void setDrawWarningRect(boolean enabled) {
        this.drawWarningRect = enabled;
    }

    /**
     * Returns the alpha of the warning rectangles.
     *
     * @return The alpha (0-255).
     */
    public int getRectAlpha() {
        return rectAlpha;
    }

    /**
     * Sets the alpha of the warning rectangles.
     *
     * @param alpha The alpha value.
     */
    public void setRectAlpha(int alpha) {
        // Values outside 0-255 are ignored and the previous alpha is kept.
        if (alpha >= 0 && alpha <= 255) {
            rectAlpha = alpha;
        }
    }

    /**
     * Returns the color of the baseline of the bar chart.
     *
     * @return The color.
     */
    public int getBaseLineColor() {
        return baseLineColor;
    }

    /**
     * Sets the color of the baseline of the bar chart.
     *
     * @param baseLineColor The color of the baseline.
     */
    public void setBaseLineColor(int baseLineColor) {
        this.baseLineColor = baseLineColor;
    }

    /**
     * Returns the color of the warning rectangle.
     *
     * @return The color of the warning rectangle.
     */
    public int getWarningRectColor() {
        return warningRectColor;
    }

    /**
     * Sets the color of the warning rectangle.
     *
     * @param warningRectColor The color of the warning rectangle.
     */
    public void setWarningRectColor(int warningRectColor) {
        this.warningRectColor = warningRectColor;
    }

    /**
     * Returns the alpha for the bars.
     *
     * @return The alpha value.
     */
    public int getBarAlpha() {
        return barAlpha;
    }

    /**
     * Sets the alpha for the bars. This value must be between 0 and 255.
     *
     * @param alpha The alpha value.
     */
    public void setBarAlpha(int alpha) {
        // Values outside 0-255 are ignored and the previous alpha is kept.
        if (alpha >= 0 && alpha <= 255) {
            barAlpha = alpha;
        }
    }

    /**
     * Returns the style of the bars. If there is a large number of bars, changing this to a different style is suggested.
     *
     * @return The bar style.
     */
    public BarStyle getBarStyle() {
        return barStyle;
    }

    /**
     * Sets the style of the bars. If there is a large number of bars, changing this to a different style is suggested.
     *
     * @param barStyle The bar style to set.
     */
    public void setBarStyle(BarStyle barStyle) {
        this.barStyle = barStyle;
    }

    private void drawBars(Canvas canvas) {
        // The warning rectangle is drawn before the baseline and bars so it sits behind them.
        if (isDrawWarningRect() && (barData.hasMin() || barData.hasMax())) {
            double top, bottom;

            top = barData.hasMax() ? barData.getMax() : scale.getMax();
            bottom = barData.hasMin() ? barData.getMin() : scale.getMin();

            drawWarningRect(canvas, getLogicalPaddingLeft(), scale.toLogicalY(bottom), getLogicalPaddingLeft() + scale.getPlotWidth(), scale.toLogicalY(top));
        }
        drawBaseLine(canvas);

        int numPoints = barData.getSize();
        for (int i = 0; i < numPoints; i++) {
            double value = barData.getValue(i);
            if (!ValueChecks.isValidValue(value)) {
                continue;
            }

            // Each bar is centred in its slot. With 4 bars, a plot width of 100 and a left padding
            // of 10, bar 0 is centred at 0.5 / 4 * 100 + 10 = 22.5. A value of exactly 0 counts as
            // below the baseline.
            drawBar(canvas, (i + 0.5) / numPoints * scale.getPlotWidth() + getLogicalPaddingLeft(), scale.toLogicalY(value), value > 0, barData.isAbnormal(value) ? getAbnormalColor() : getNormalColor());
        }
    }

    private void drawBaseLine(Canvas canvas) {
        double baseLineY = scale.toLogicalY(0);
        drawSegment(canvas, getLogicalPaddingLeft(), baseLineY, getLogicalPaddingLeft() + scale.getPlotWidth(), baseLineY, getBaseLineColor());
    }

    /**
     * The graph paint is shared by every shape, so each draw sets its own color first.
     */
    private void drawSegment(Canvas canvas, double x0, double y0, double x1, double y1, int color) {
        getGraphPaint().setColor(color);
        canvas.drawLine(scale.toPixelX(x0), scale.toPixelY(y0), scale.toPixelX(x1), scale.toPixelY(y1), getGraphPaint());
    }

    private void drawWarningRect(Canvas canvas, double x0, double y0, double x1, double y1) {
        getGraphPaint().setColor(getWarningRectColor());
        // Alpha is set after the color because Paint.setColor also overwrites the alpha with the
        // color's own alpha channel.
        getGraphPaint().setAlpha(getRectAlpha());
        canvas.drawRect(scale.toPixelX(x0), scale.toPixelY(y0), scale.toPixelX(x1), scale.toPixelY(y1), getGraphPaint());
    }

    private void drawBar(Canvas canvas, double x, double y, boolean above, int color) {
        getGraphPaint().setColor(color);
        getGraphPaint().setStyle(Paint.Style.FILL);
        // Set after setColor for the same reason: setColor would otherwise reset the alpha.
        getGraphPaint().setAlpha(getBarAlpha());

        double barWidth = getLogicalBarWidth();
        // The bar spans half its width on each side of its centre x.
        float left = scale.toPixelX(x - barWidth / 2.0), right = scale.toPixelX(x + barWidth / 2.0);
        float top = above ? scale.toPixelY(y) : scale.valueToPixelY(0);
        float bottom = above ? scale.valueToPixelY(0) : scale.toPixelY(y);
        canvas.drawRect(left, top, right, bottom, getGraphPaint());

        // The edge at the value end of the bar is drawn at full opacity, so the value stays
        // readable even when the fill is faint.
        getGraphPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        getGraphPaint().setAlpha(255);
        if (above) {
            canvas.drawLine(left, top, right, top, getGraphPaint());
        } else {
            canvas.drawLine(left, bottom, right, bottom, getGraphPaint());
        }
    }

    private void drawReferenceLines(Canvas canvas) {
        if (!ValueChecks.isValidValue(scale.getRange())) {
            return;
        }

        // Labels are centred horizontally inside either the left or the right padding strip.
        double textX = isDrawTextOnLeft() ? getLogicalPaddingLeft() / 2.0 : getLogicalPaddingLeft() + scale.getPlotWidth() + getLogicalPaddingRight() / 2.0;

        // Works on a copy so the default labels added below never end up in referenceLines.
        Set<GraphLabel> labelSet = new HashSet<>(referenceLines);
        // The defaults are used only when no reference lines were configured.
        if (labelSet.isEmpty()) {
            if (barData.hasMax()) {
                labelSet.add(new GraphLabel(barData.getMax()));
            }
            if (barData.hasMin()) {
                labelSet.add(new GraphLabel(barData.getMin()));
            }
            labelSet.add(new GraphLabel(scale.getMax()));
            labelSet.add(new GraphLabel(scale.getMin()));
        }

        for (GraphLabel label : labelSet) {
            double value = label.getValue();
            // Labels outside the scale are skipped. A NaN value fails both comparisons and is
            // skipped as well.
            if (!(value <= scale.getMax() && value >= scale.getMin())) {
                continue;
            }

            // Maps the value to logical y. For min 0, range 200, plot height 100 and bottom
            // padding 10, a value of 50 goes to 50 / 200 * 100 + 10 = 35.
            drawLabel(canvas, label.getLabel(), textX, (value - scale.getMin()) / scale.getRange() * scale.getPlotHeight() + getLogicalPaddingBottom(), scale);
        }
    }

    private void drawBarLabels(Canvas canvas) {
        int numBars = barData.getSize();
        // Bar labels are centred vertically inside the bottom padding.
        double y = getLogicalPaddingBottom() / 2.0;

        for (int i = 0; i < numBars; i++) {
            String label = barData.getLabel(i);
            if (StringUtils.isNullOrEmpty(label)) {
                continue;
            }

            // Uses the same slot centring as drawBars, so each label sits under its bar.
            double x = (i + 0.5) / numBars * scale.getPlotWidth();
            drawLabel(canvas, label, getLogicalPaddingLeft() + x, y, scale);
        }
    }

    /**
     * For a plot width of 100, 4 bars and the LARGE style, the width is 100 / 4 * 0.9 = 22.5.
     */
    private double getLogicalBarWidth() {
        // Find logical width and multiply by ratio
        return scale.getPlotWidth() / barData.getSize() * barStyle.ratioToBarWidth();
    }

    private void applyDataRange() {
        if (barData.hasMin()) {
            scale.setMin(barData.getMin());
        }
        if (barData.hasMax()) {
            scale.setMax(barData.getMax());
        }
    }
}
