package epic.mychart.android.library.api.alerts;

/**
 * An Alert telling that no email address is on file
 */
@SuppressWarnings("unused")
public interface IWPNoEmailOnFileAlert extends IWPAlert {
}
