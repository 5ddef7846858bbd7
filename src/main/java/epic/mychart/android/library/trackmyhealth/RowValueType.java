package epic.mychart.android.library.trackmyhealth;

/**
 * Describes the value type of a flowsheet row.
 */
public enum RowValueType {
    NUMERIC(1),
    STRING(2),
    CUSTOM_LIST(8);

    private final int _value;

    RowValueType(int value) {
        _value = value;
    }

    /**
     * Gets the integer value associated with this enum.
     * @return The enum value.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Converts an int value to a row value type.
     * @param value The value.
     * @return The row value type. Defaults to numeric.
     */
    public static RowValueType toRowValueType(int value) {
        // Values that match no constant, such as 0 or 4, fall back to NUMERIC instead of throwing.
        for (RowValueType type : RowValueType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return NUMERIC;
    }
}
