package epic.mychart.android.library.api.alerts;

/**
 * An Alert for errors in a billing account's automatic payments
 */
@SuppressWarnings("unused")
public interface IWPBillingAutopayErrorsAlert extends IWPAlert {

    /**
     * @return The ID of the billing account
     */
    String getAccountId();

    /**
     * @return The number of guarantor accounts the Alert covers
     */
    Integer getGuarantorCount();
}
