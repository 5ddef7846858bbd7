package epic.mychart.android.library.api.alerts;

/**
 * An Alert for a new visit summary
 */
@SuppressWarnings("unused")
public interface IWPVisitSummaryAlert extends IWPAlert {

    /**
     * @return The contact identifier of the visit
     */
    String getVisitDAT();

    /**
     * @return The date of the visit
     */
    IWPFormattedDate getVisitDate();

    /**
     * @return The name of the provider
     */
    String getProviderName();

    /**
     * @return The type of the visit
     */
    String getVisitType();
}
