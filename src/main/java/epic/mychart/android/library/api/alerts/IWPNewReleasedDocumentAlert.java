package epic.mychart.android.library.api.alerts;

/**
 * An Alert for a newly released document
 */
@SuppressWarnings("unused")
public interface IWPNewReleasedDocumentAlert extends IWPAlert {
}
