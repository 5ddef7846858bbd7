package epic.mychart.android.library.appointments.Models;

/**
 * Defines the type of access that we can do something.
 */
public enum AccessType {

    /**
     * Values listed for reference: UNALLOWED, NATIVE, WEB.
     */
    UNALLOWED,
    NATIVE,
    WEB
}
