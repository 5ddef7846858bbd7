package epic.mychart.android.library.trackmyhealth;

/**
 * A listener allowing notifications when the action completes or is canceled.
 */
public interface FlowsheetActionListener {
    /**
     * Invokes this listener when a specific action is completed for a flowsheet.
     */
    void onAction();

    /**
     * Called when the action is canceled.
     */
    void onCancel();
}
