/*
 * Draws a point graph of timed values. Each draw fits a ValueScale to every series' plotted values
 * and normal bounds, fills the background, and shades the first series' normal range when enabled.
 * It then plots each series' points and, when text drawing is on, adds the time labels and the
 * first series' label. Times map to logical x through the range from setXRange and the padded plot
 * width, and the scale turns logical units into pixels. setupDataSet drops any time labels already
 * added, so labels must be added after the series.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.TextHelper;

/**
 * Plots series of values over time as points. Points outside a series' normal range are drawn
 * in the abnormal color, and points for a day's readings added up are drawn hollow.
 */
public class PointGraphView extends GraphView
{
    /**
     * Point radius as a multiple of the stroke width; a stroke of 2 pixels gives a radius of 5.
     */
    private static final float POINT_RADIUS_RATIO = 2.5f;

    private GraphDataSet[] dataSets = new GraphDataSet[0];
    private final List<GraphLabel> xLabels = new ArrayList<>();
    private final ValueScale scale = new ValueScale();
    private double xMin;
    private double xMax;
    private boolean rowLabelCentered;
    private boolean drawWarningRect;

    public PointGraphView(Context context)
    {
        super(context);
    }

    public PointGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PointGraphView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the series to plot; the first series' label and normal range are shown.
     */
    public void setupDataSet(GraphDataSet[] dataSets)
    {
        // Null becomes an empty array so the drawing loops need no null check, and the array is
        // cloned so later changes to the caller's array do not reach the view.
        this.dataSets = dataSets == null ? new GraphDataSet[0] : dataSets.clone();
        xLabels.clear();
    }

    /**
     * Adds a label under the time axis; its value is a time in milliseconds.
     */
    public void addXLabel(GraphLabel label)
    {
        xLabels.add(label);
    }

    /**
     * Draws the label of the series centered over the graph instead of at its left.
     */
    public void centerRowLabel()
    {
        rowLabelCentered = true;
    }

    /**
     * Sets the times, in milliseconds, at the left and right edges of the plot area.
     */
    public void setXRange(long start, long end)
    {
        xMin = start;
        // An empty or reversed range is widened to one millisecond, so the span toLogicalX divides
        // by is above zero; for example, 500 to 500 becomes 500 to 501.
        xMax = end > start ? end : start + 1;
    }

    public boolean isDrawWarningRect()
    {
        return drawWarningRect;
    }

    /**
     * Sets whether the normal range of the first series is shaded.
     */
    public void setDrawWarningRect(boolean enabled)
    {
        drawWarningRect = enabled;
    }

    protected ValueScale getScale()
    {
        return scale;
    }

    /**
     * @return The logical x of the time.
     */
    protected double toLogicalX(double time)
    {
        // The time's fraction of the way across the range, scaled to the plot width and shifted
        // past the left padding: with a range of 0 to 1000, left padding 10 and plot width 80, a
        // time of 250 gives 10 + 0.25 × 80 = 30.
        return getLogicalPaddingLeft() + (time - xMin) / (xMax - xMin) * scale.getPlotWidth();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (getLogicalWidth() <= 0 || getLogicalHeight() <= 0)
        {
            throw new IllegalArgumentException("The logical width or height were not set up correctly.");
        }
        // The scale is fitted again on every draw, before anything uses it, since the series and
        // the view's size may have changed.
        setupScale();
        canvas.drawColor(getCanvasBackgroundColor());
        // Shading comes before the series so the points are drawn over it, and it needs at least
        // one bound to frame.
        if (drawWarningRect && dataSets.length > 0 && (dataSets[0].hasMin() || dataSets[0].hasMax()))
        {
            drawNormalRange(canvas, dataSets[0]);
        }
        for (GraphDataSet dataSet : dataSets)
        {
            drawSeries(canvas, dataSet);
        }
        if (isDrawText())
        {
            drawXLabels(canvas);
            drawRowLabel(canvas);
        }
    }

    private void setupScale()
    {
        // NaN marks that no value has been seen yet, so the first value seeds both ends.
        double lowest = Double.NaN;
        double highest = Double.NaN;
        for (GraphDataSet dataSet : dataSets)
        {
            for (DataPoint point : dataSet.getPoints())
            {
                if (point.hasValue())
                {
                    lowest = Double.isNaN(lowest) ? point.getY() : Math.min(lowest, point.getY());
                    highest = Double.isNaN(highest) ? point.getY() : Math.max(highest, point.getY());
                }
            }
            // Normal bounds widen the scale too, so the shaded range fits: points of 4 and 7 with
            // a range of 5 to 10 give a scale of 4 to 10.
            if (dataSet.hasMin())
            {
                lowest = Double.isNaN(lowest) ? dataSet.getMin() : Math.min(lowest, dataSet.getMin());
            }
            if (dataSet.hasMax())
            {
                highest = Double.isNaN(highest) ? dataSet.getMax() : Math.max(highest, dataSet.getMax());
            }
        }
        // With no values and no bounds the scale is 0 to 0, which ValueScale.setup widens to 0 to
        // 1.
        if (Double.isNaN(lowest))
        {
            lowest = 0;
            highest = 0;
        }
        scale.setup(lowest, highest, getWidth(), getHeight(), getLogicalWidth(), getLogicalHeight(),
                getLogicalPaddingLeft(), getLogicalPaddingRight(), getLogicalPaddingTop(), getLogicalPaddingBottom());
    }

    private void drawNormalRange(Canvas canvas, GraphDataSet dataSet)
    {
        // A missing bound runs the shading to that edge of the scale.
        double top = dataSet.hasMax() ? dataSet.getMax() : scale.getMax();
        double bottom = dataSet.hasMin() ? dataSet.getMin() : scale.getMin();
        getGraphPaint().setColor(getNormalColor());
        // The alpha is set after the color, since Paint.setColor also replaces the alpha.
        getGraphPaint().setAlpha(getResources().getInteger(epic.mychart.android.library.R.integer.wp_graph_warning_alpha));
        canvas.drawRect(scale.toPixelX(getLogicalPaddingLeft()), scale.valueToPixelY(top),
                scale.toPixelX(getLogicalPaddingLeft() + scale.getPlotWidth()), scale.valueToPixelY(bottom), getGraphPaint());
        // The shared paint goes back to opaque so the points drawn next are not faded.
        getGraphPaint().setAlpha(255);
    }

    /**
     * Draws the points of the series.
     */
    protected void drawSeries(Canvas canvas, GraphDataSet dataSet)
    {
        float radius = getStrokeWidth() * POINT_RADIUS_RATIO;
        for (DataPoint point : dataSet.getPoints())
        {
            if (!point.hasValue())
            {
                continue;
            }
            // Color and style are set for each point because they depend on its value and on
            // whether it is a day's total.
            getGraphPaint().setColor(dataSet.isAbnormal(point.getY()) ? getAbnormalColor() : getNormalColor());
            getGraphPaint().setStyle(point.isAccumulationDate() ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(scale.toPixelX(toLogicalX(point.getX())), scale.valueToPixelY(point.getY()), radius, getGraphPaint());
        }
        getGraphPaint().setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void drawXLabels(Canvas canvas)
    {
        // Time labels sit halfway up the bottom padding.
        double y = getLogicalPaddingBottom() / 2.0;
        for (GraphLabel label : xLabels)
        {
            // Labels with no text, or with a time outside the plotted range, are skipped.
            if (TextHelper.isNullOrEmpty(label.getLabel()) || label.getValue() < xMin || label.getValue() > xMax)
            {
                continue;
            }
            drawLabel(canvas, label.getLabel(), toLogicalX(label.getValue()), y, scale);
        }
    }

    private void drawRowLabel(Canvas canvas)
    {
        if (dataSets.length == 0 || TextHelper.isNullOrEmpty(dataSets[0].getLabel()))
        {
            return;
        }
        String text = dataSets[0].getLabel();
        if (!TextHelper.isNullOrEmpty(dataSets[0].getUnit()))
        {
            // A unit is appended in parentheses, as in "Weight (kg)".
            text += " (" + dataSets[0].getUnit() + ")";
        }
        // Halfway down the top padding, measured from the top of the logical canvas.
        double y = getLogicalHeight() - getLogicalPaddingTop() / 2.0;
        double x;
        if (rowLabelCentered)
        {
            x = getLogicalPaddingLeft() + scale.getPlotWidth() / 2.0;
        }
        else
        {
            // The label's left edge lines up with the plot area.
            float textWidth = getTextPaint().measureText(text);
            // Half the text's pixel width is turned into logical units and added to the left
            // padding to give the label's center: 120 pixels of text in a 600-pixel view with a
            // logical width of 300 adds 60 / 600 × 300 = 30.
            x = getLogicalPaddingLeft() + textWidth / 2.0 / getWidth() * getLogicalWidth();
        }
        drawLabel(canvas, text, x, y, scale);
    }
}
