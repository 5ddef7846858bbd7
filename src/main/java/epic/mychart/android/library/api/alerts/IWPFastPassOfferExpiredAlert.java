package epic.mychart.android.library.api.alerts;

/**
 * An Alert for an offer of an earlier appointment that has expired
 */
@SuppressWarnings("unused")
public interface IWPFastPassOfferExpiredAlert extends IWPAlert {
}
