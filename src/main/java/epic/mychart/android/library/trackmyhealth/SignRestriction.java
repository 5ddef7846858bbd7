package epic.mychart.android.library.trackmyhealth;

/**
 * Domain restrictions on values
 */
enum SignRestriction {
    /**
     * No restrictions on the sign
     */
    ALL_ALLOWED,
    /**
     * Values must always be positive
     */
    POSITIVE_ONLY,
    /**
     * Values must always be greater than or equal to zero
     */
    POSITIVE_OR_ZERO,
    /**
     * Values must always be negative (zero not acceptable)
     */
    NEGATIVE_ONLY,
    /**
     * Values must always be less than or equal to zero
     */
    NEGATIVE_OR_ZERO
}
