package epic.mychart.android.library.general;

/**
 * Stores the status of a {@link PatientAccess}
 */
public enum AccountStatus {
    /**
     * The account is active.
     */
    ACTIVE("active"),
    /**
     * The account is expiring soon.
     */
    EXPIRING_SOON("activewarn"),
    /**
     * The account has expired.
     */
    EXPIRED("expired");

    private String _rawValue;

    private AccountStatus(String rawValue) {
        _rawValue = rawValue;
    }

    /**
     * An AccountStatus object.
     *
     * @param rawValue The raw (originally set) value of the AccountStatus (ex. "EXPIRING_SOON" -> "activewarn")
     * @return An {@link AccountStatus} corresponding to the raw value given, or null if none matches.
     */
    public static AccountStatus fromValue(String rawValue) {
        // Matching is case-sensitive and exact, using the raw server values, not the constant
        // names.
        for(AccountStatus status : values()) {
            if(status._rawValue.equals(rawValue)) {
                return status;
            }
        }

        // Callers must handle null for an unknown value.
        return null;
    }
}
