package epic.mychart.android.library.graphics;

/**
 * The scale of a graph: maps values to logical units and logical units to pixels. The plot area
 * is the logical canvas less its paddings; the lowest value of the scale lies on the bottom of the
 * plot area and the highest on its top.
 */
public class ValueScale implements PixelMapper
{
    private int screenWidth;
    private int screenHeight;
    private double logicalWidth;
    private double logicalHeight;
    private double paddingLeft;
    private double paddingRight;
    private double paddingTop;
    private double paddingBottom;
    private double min;
    private double max;

    /**
     * Sets the scale up for the bars: it spans the lowest to the highest value, and 0.
     */
    public void setup(BarData barData, int screenWidth, int screenHeight, double logicalWidth, double logicalHeight,
                      double paddingLeft, double paddingRight, double paddingTop, double paddingBottom)
    {
        // The bar data's lowest and highest values include 0, so the base line stays in range.
        setup(barData.getLowestValue(), barData.getHighestValue(), screenWidth, screenHeight, logicalWidth, logicalHeight,
                paddingLeft, paddingRight, paddingTop, paddingBottom);
    }

    /**
     * Sets the scale up to span the values from the lowest to the highest.
     */
    public void setup(double lowest, double highest, int screenWidth, int screenHeight, double logicalWidth, double logicalHeight,
                      double paddingLeft, double paddingRight, double paddingTop, double paddingBottom)
    {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.logicalWidth = logicalWidth;
        this.logicalHeight = logicalHeight;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        // Example: lowest 5 and highest 5 give a scale of 5 to 6. Highest below lowest also gives
        // lowest + 1.
        this.min = lowest;
        // A flat series still gets a range, so that it can be drawn.
        this.max = highest > lowest ? highest : lowest + 1;
    }

    public double getMin()
    {
        return min;
    }

    /**
     * These setters skip setup's guard, so keep max above min; equal values make getRange 0 and
     * the mappings divide by zero.
     */
    public void setMin(double min)
    {
        this.min = min;
    }

    public double getMax()
    {
        return max;
    }

    public void setMax(double max)
    {
        this.max = max;
    }

    public double getRange()
    {
        return max - min;
    }

    /**
     * @return The width of the plot area, in logical units.
     */
    public double getPlotWidth()
    {
        return logicalWidth - paddingLeft - paddingRight;
    }

    /**
     * @return The height of the plot area, in logical units.
     */
    public double getPlotHeight()
    {
        return logicalHeight - paddingTop - paddingBottom;
    }

    /**
     * @return The logical y of the value.
     */
    public double toLogicalY(double value)
    {
        // Example: min 0, max 100, plot height 80 and bottom padding 10 put value 50 at logical
        // 50.
        return (value - min) / getRange() * getPlotHeight() + paddingBottom;
    }

    /**
     * @return The pixel row of the value.
     */
    public float valueToPixelY(double value)
    {
        return toPixelY(toLogicalY(value));
    }

    /**
     * @return The value at the pixel row.
     */
    public double toValue(float pixelY)
    {
        // Inverts toPixelY and toLogicalY. The float pixel row makes this floating point division.
        double logicalY = (screenHeight - pixelY) / screenHeight * logicalHeight;
        return (logicalY - paddingBottom) / getPlotHeight() * getRange() + min;
    }

    @Override
    public float toPixelX(double x)
    {
        // Example: logical width 100 and a 500 px wide view put logical 20 at pixel 100.
        return (float)(x / logicalWidth * screenWidth);
    }

    @Override
    public float toPixelY(double y)
    {
        // Flips the axis, since pixel rows grow downwards: logical 0 maps to the bottom row,
        // screenHeight.
        return (float)(screenHeight - y / logicalHeight * screenHeight);
    }

    @Override
    public int getWidth()
    {
        return screenWidth;
    }
}
