package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new insurance invoices
 */
@SuppressWarnings("unused")
public interface IWPNewInsuranceInvoicesAlert extends IWPAlert {

    /**
     * @return The ID of the account
     */
    String getAccountId();
}
