package epic.mychart.android.library.appointments;

/**
 * Callback for wait list interactions
 */
public interface WaitListActionCallback {
    /**
     * Called once the user confirms the dialog action.
     */
    void onComplete();
}
