package epic.mychart.android.library.trackmyhealth;

/**
 * Covers the four cases of having data in range, elsewhere, or none, and whether readings can be
 * added.
 */
enum DisplayState {
    DATA_DISPLAYED, // There is data to display
    EMPTY_NO_DATA_IN_RANGE, // There is data in another date range but not the current one
    EMPTY_TAP_TO_ADD_READINGS, // There is no data but the user can add readings
    EMPTY_NO_DATA // There is no data and the user can't add readings
}
