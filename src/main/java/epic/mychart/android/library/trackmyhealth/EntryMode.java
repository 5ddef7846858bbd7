package epic.mychart.android.library.trackmyhealth;

/**
 * An enumeration that represents the modes of health data entry.
 */
enum EntryMode {
    NORMAL(1),
    DAY(2);

    private final int _value;

    EntryMode(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public static EntryMode toEntryMode(int value) {
        for (EntryMode entryMode: values()) {
            if (entryMode.getValue() == value) {
                return entryMode;
            }
        }

        // Unrecognized codes, including zero, are read as NORMAL.
        return NORMAL;  // treat unrecognized values as NORMAL
    }
}
