/*
 * Maps integer codes of external health data sources to enum constants and back.
 */
package epic.mychart.android.library.trackmyhealth;

public enum ExternalSourceType {
    UNKNOWN(-1),
    APPLE_HEALTH_KIT(1),
    WITHINGS(2),
    FITBIT(3),
    GOOGLE_FIT(4);

    private int _value;

    ExternalSourceType(int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }

    public static ExternalSourceType getExternalSource(int value) {
        for (ExternalSourceType data : ExternalSourceType.values()) {
            if (data.getValue() == value) {
                return data;
            }
        }

        // Any code that matches no constant, such as 0 or 5, gives UNKNOWN, never null.
        return UNKNOWN;
    }
}
