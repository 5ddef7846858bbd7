package epic.mychart.android.library.api.alerts;

/**
 * An Alert for new letters
 */
@SuppressWarnings("unused")
public interface IWPNewLettersAlert extends IWPAlert {
}
