package epic.mychart.android.library.trackmyhealth;

/**
 * An enumeration that represents the types of health data entries.
 */
enum EntryType {
    PATIENT_ENTERED(1),
    DEVICE_SYNCED(2);

    private final int _value;

    EntryType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public static EntryType toEntryType(int value) {
        for ( EntryType entryType: values()) {
            if (entryType.getValue() == value) {
                return entryType;
            }
        }

        // Unrecognized codes are read as PATIENT_ENTERED, so stored rows never map to null.
        return PATIENT_ENTERED;  // treat unrecognized values as PATIENT_ENTERED
    }
}
