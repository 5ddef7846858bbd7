package epic.mychart.android.library.trackmyhealth;

/**
 * Describes the status of a flowsheet.
 */
enum FlowsheetStatus {
    /**
     * Indicates that a flowsheet is active.
     */
    ACTIVE(1),
    /**
     * Indicates that a flowsheet is completed.
     */
    COMPLETED(2);

    private final int _value;

    FlowsheetStatus(int value) {
        _value = value;
    }

    /**
     * Gets the integer value for this enum.
     * @return Enum int value.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Values that match no constant fall back to ACTIVE.
     */
    public static FlowsheetStatus toStatus(int value) {
        for (FlowsheetStatus status : FlowsheetStatus.values()) {
            if (status.getValue() == value) {
                return status;
            }
        }

        return ACTIVE;
    }
}
