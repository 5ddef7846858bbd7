package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new billing statements
 */
@SuppressWarnings("unused")
public interface IWPNewBillingStatementsAlert extends IWPAlert {

    /**
     * @return The date of the statement
     */
    IWPFormattedDate getStatementDate();

    /**
     * @return The number of guarantor accounts the Alert covers
     */
    Integer getGuarantorCount();

    /**
     * @return The ID of the billing account
     */
    String getAccountId();
}
