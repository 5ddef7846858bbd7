package epic.mychart.android.library.graphics;

import java.text.NumberFormat;

import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * A label drawn at a value on an axis of a graph.
 */
public class GraphLabel
{
    private final double value;
    private final String label;

    /**
     * A label that shows the value itself.
     */
    public GraphLabel(double value)
    {
        // Formats with the formatter locale. For example, 1234.5 becomes "1,234.5" under US
        // English.
        this(value, NumberFormat.getNumberInstance(LocaleUtil.getFormatterLocale()).format(value));
    }

    /**
     * @param value The position of the label on its axis.
     * @param label The text drawn there.
     */
    public GraphLabel(double value, String label)
    {
        this.value = value;
        this.label = label;
    }

    public double getValue()
    {
        return value;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Labels at the same value are the same, so a set holds one label for each value.
     */
    @Override
    public boolean equals(Object other)
    {
        // The label text is ignored. Double.compare treats NaN as equal to NaN and 0.0 as
        // different from -0.0, matching hashCode.
        return other instanceof GraphLabel && Double.compare(((GraphLabel)other).value, value) == 0;
    }

    @Override
    public int hashCode()
    {
        // Hashes the value alone, consistent with equals.
        return Double.valueOf(value).hashCode();
    }
}
