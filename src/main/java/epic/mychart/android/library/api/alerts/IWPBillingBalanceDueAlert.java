package epic.mychart.android.library.api.alerts;

/**
 * An Alert for a balance due on a billing account
 */
@SuppressWarnings("unused")
public interface IWPBillingBalanceDueAlert extends IWPAlert {

    /**
     * @return The balance due, formatted for display
     */
    String getBalanceDue();

    /**
     * @return Whether the balance is overdue
     */
    boolean getIsOverdue();

    /**
     * @return The ID of the billing account
     */
    String getAccountId();
}
