package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new billing letters
 */
@SuppressWarnings("unused")
public interface IWPNewBillingLettersAlert extends IWPAlert {

    /**
     * @return The number of guarantor accounts the Alert covers
     */
    Integer getGuarantorCount();

    /**
     * @return The ID of the billing account
     */
    String getAccountId();
}
