package epic.mychart.android.library.trackmyhealth;

public enum GoogleFitDataSource {
    UNKNOWN(-1),
    APPLE_HEALTH_KIT(1),
    WITHINGS(2),
    FITBIT(3),
    GOOGLE_FIT(4);

    private int _value;

    GoogleFitDataSource(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Returns UNKNOWN for any value that is not listed.
     */
    public static GoogleFitDataSource getExternalSource(int value) {
        for (GoogleFitDataSource data : GoogleFitDataSource.values()) {
            if (data.getValue() == value) {
                return data;
            }
        }

        return UNKNOWN;
    }
}
