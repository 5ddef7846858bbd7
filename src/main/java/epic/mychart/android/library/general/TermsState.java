package epic.mychart.android.library.general;

/**
 * Enumerates possible scenarios for the presentation of terms.
 */
public enum TermsState
{
    /**
     * Do not show terms
     */
    DONOTSHOW,

    /**
     * Show new terms
     */
    NEWTERMS,

    /**
     * Show updated terms
     */
    UPDATEDTERMS,

    /**
     * Show proxy disclaimer
     */
    PROXYDISCLAIMERONLY,

    /**
     * Unknown term state.
     */
    UNKNOWN
}
