package epic.mychart.android.library.googlefit;

/**
 * The type of a value in a Google Fit data point.
 */
public enum ReadingValueType {
    /**
     * These strings must match the keys of a data point's JSON value object exactly.
     */
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal");

    private final String valueTypeString;

    ReadingValueType(String valueTypeString) {
        this.valueTypeString = valueTypeString;
    }

    /**
     * The key of the value in a Google Fit data point's JSON value object.
     * @return The JSON key.
     */
    public String getValueTypeString() {
        return valueTypeString;
    }
}
