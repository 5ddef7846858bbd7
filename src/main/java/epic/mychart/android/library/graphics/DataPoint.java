package epic.mychart.android.library.graphics;

/**
 * A point of a {@link GraphDataSet}: a time and, for a numeric reading, a value.
 */
public class DataPoint
{
    private final double x;
    private final double y;
    private final boolean accumulationDate;

    /**
     * @param x                The time of the point, in milliseconds.
     * @param y                The value.
     * @param accumulationDate Whether the point stands for a whole day's readings added up.
     */
    public DataPoint(double x, double y, boolean accumulationDate)
    {
        this.x = x;
        this.y = y;
        this.accumulationDate = accumulationDate;
    }

    /**
     * A point without a value, for a reading that is not a number; it is marked on the time axis.
     */
    public DataPoint(double x, boolean accumulationDate)
    {
        // NaN makes hasValue false, so the graph views skip this point when plotting values.
        this(x, Double.NaN, accumulationDate);
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public boolean hasValue()
    {
        // An infinite y also counts as no value.
        return ValueChecks.isValidValue(y);
    }

    public boolean isAccumulationDate()
    {
        return accumulationDate;
    }
}
