package epic.mychart.android.library.graphics;

/**
 * Checks on the numbers a graph plots.
 */
final class ValueChecks
{
    private ValueChecks()
    {
    }

    /**
     * @return Whether the value is a finite number that can be plotted.
     */
    static boolean isValidValue(double value)
    {
        // Rejects NaN and both infinities. NaN stands for a missing value or bound.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
