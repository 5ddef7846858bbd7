package epic.mychart.android.library.api.alerts;

/**
 * An Alert for a new connection to another organization
 */
@SuppressWarnings("unused")
public interface IWPNewCommunityConnectionAlert extends IWPAlert {
}
