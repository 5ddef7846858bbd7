package epic.mychart.android.library.testresults;

/**
 * An enum for the severity of the values.
 *
 */
public enum ResultSeverity
{
    /**
     * Listed from most to least severe; any code that uses ordinal() depends on this order.
     */
    Panic,
    Abnormal,
    Normal;
}
