package epic.mychart.android.library.graphics;

import java.util.Arrays;

/**
 * The values of a bar graph, one bar each, with a label under some bars and the normal range of
 * the values.
 */
public class BarData
{
    private final String label;
    private final String unit;
    private final double[] values;
    private final String[] labels;
    private final double warningMin;
    private final double warningMax;

    private BarData(Builder builder)
    {
        this.label = builder.label;
        this.unit = builder.unit;
        // The values are copied, so changing the builder's array after build leaves these bars
        // unchanged.
        this.values = builder.values.clone();
        // There is one label per bar, and every label starts as null until setLabel sets it.
        this.labels = new String[values.length];
        this.warningMin = builder.warningMin;
        this.warningMax = builder.warningMax;
    }

    /**
     * A copy of the data, so a graph keeps its bars when the original changes.
     */
    public BarData(BarData other)
    {
        this.label = other.label;
        this.unit = other.unit;
        this.values = other.values.clone();
        // Both arrays are copied, so setLabel on either copy leaves the other unchanged.
        this.labels = Arrays.copyOf(other.labels, other.labels.length);
        this.warningMin = other.warningMin;
        this.warningMax = other.warningMax;
    }

    public String getLabel()
    {
        return label;
    }

    public String getUnit()
    {
        return unit;
    }

    /**
     * @return The number of bars.
     */
    public int getSize()
    {
        return values.length;
    }

    public double getValue(int index)
    {
        return values[index];
    }

    /**
     * @return The label under the bar, or null when it has none.
     */
    public String getLabel(int index)
    {
        return labels[index];
    }

    public void setLabel(int index, String label)
    {
        labels[index] = label;
    }

    public boolean hasMin()
    {
        // NaN, the builder's default, means no bound. An infinite bound also counts as none.
        return ValueChecks.isValidValue(warningMin);
    }

    public boolean hasMax()
    {
        return ValueChecks.isValidValue(warningMax);
    }

    public double getMin()
    {
        return warningMin;
    }

    public double getMax()
    {
        return warningMax;
    }

    /**
     * @return The lowest value among the bars, and 0, so that the base line is in range.
     */
    double getLowestValue()
    {
        // Starting at 0 keeps zero in range: values 3, 5, 8 give 0, and -2, 4 give -2. Non-finite
        // values are skipped, and no bars gives 0.
        double lowest = 0;
        for (double value : values)
        {
            if (ValueChecks.isValidValue(value))
            {
                lowest = Math.min(lowest, value);
            }
        }
        return lowest;
    }

    /**
     * @return The highest value among the bars, and 0, so that the base line is in range.
     */
    double getHighestValue()
    {
        double highest = 0;
        for (double value : values)
        {
            if (ValueChecks.isValidValue(value))
            {
                highest = Math.max(highest, value);
            }
        }
        return highest;
    }

    /**
     * @return Whether the value lies outside the normal range.
     */
    public boolean isAbnormal(double value)
    {
        // A value equal to a bound is normal. With neither bound, or with a NaN value, the result
        // is false.
        return (hasMin() && value < warningMin) || (hasMax() && value > warningMax);
    }

    /**
     * Builds {@link BarData}.
     */
    public static class Builder
    {
        private final String label;
        private final double[] values;
        private String unit = "";
        private double warningMin = Double.NaN;
        private double warningMax = Double.NaN;

        /**
         * @param label  The name of what the bars measure.
         * @param values The value of each bar, in order.
         */
        public Builder(String label, double[] values)
        {
            this.label = label;
            // The array is kept, not copied, until build, so changes to it before build are seen.
            this.values = values;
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

        public BarData build()
        {
            return new BarData(this);
        }
    }
}
