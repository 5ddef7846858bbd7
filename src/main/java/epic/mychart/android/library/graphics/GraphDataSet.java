/*
 * Keeps one labelled series for a graph: a unit, an optional normal range and its points. The
 * Builder fixes the label, unit and range, while points are appended afterwards with addPoint.
 * Either range bound stays NaN unless set on the Builder, and hasMin and hasMax check the bound
 * through ValueChecks before isAbnormal compares a value with it.
 */
package epic.mychart.android.library.graphics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A series of points to plot over time, with the normal range of its values.
 */
public class GraphDataSet
{
    private final String label;
    private final String unit;
    private final double warningMin;
    private final double warningMax;
    /**
     * Points stay in the order they were added; nothing here sorts them, and LineGraphView joins
     * them in this order.
     */
    private final List<DataPoint> points = new ArrayList<>();

    private GraphDataSet(Builder builder)
    {
        this.label = builder.label;
        this.unit = builder.unit;
        this.warningMin = builder.warningMin;
        this.warningMax = builder.warningMax;
    }

    public void addPoint(DataPoint point)
    {
        points.add(point);
    }

    public List<DataPoint> getPoints()
    {
        // The list is a read-only view, not a copy, so points added later show through it, and
        // callers cannot add to it.
        return Collections.unmodifiableList(points);
    }

    public String getLabel()
    {
        return label;
    }

    public String getUnit()
    {
        return unit;
    }

    public boolean hasMin()
    {
        return ValueChecks.isValidValue(warningMin);
    }

    public boolean hasMax()
    {
        return ValueChecks.isValidValue(warningMax);
    }

    /**
     * @return The lowest normal value.
     */
    public double getMin()
    {
        return warningMin;
    }

    /**
     * @return The highest normal value.
     */
    public double getMax()
    {
        return warningMax;
    }

    /**
     * @return Whether the value lies outside the normal range.
     */
    public boolean isAbnormal(double value)
    {
        // With min 60 and max 100, a value of 55 or 101 is abnormal and 80 is not; with no max
        // set, 150 is normal.
        return (hasMin() && value < warningMin) || (hasMax() && value > warningMax);
    }

    /**
     * Builds a {@link GraphDataSet}.
     */
    public static class Builder
    {
        private final String label;
        private String unit = "";
        /**
         * NaN marks a bound that was never given.
         */
        private double warningMin = Double.NaN;
        private double warningMax = Double.NaN;

        public Builder(String label)
        {
            this.label = label;
        }

        public Builder setUnit(String unit)
        {
            this.unit = unit;
            return this;
        }

        public Builder setWarningMin(double warningMin)
        {
            this.warningMin = warningMin;
            return this;
        }

        public Builder setWarningMax(double warningMax)
        {
            this.warningMax = warningMax;
            return this;
        }

        public GraphDataSet build()
        {
            return new GraphDataSet(this);
        }
    }
}
