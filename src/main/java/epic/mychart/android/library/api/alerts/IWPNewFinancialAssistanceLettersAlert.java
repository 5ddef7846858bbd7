package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new financial assistance letters
 */
@SuppressWarnings("unused")
public interface IWPNewFinancialAssistanceLettersAlert extends IWPAlert {

    /**
     * @return The number of new letters
     */
    int getLettersCount();
}
