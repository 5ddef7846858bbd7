package epic.mychart.android.library.api.alerts;

/**
 * An Alert inviting the patient to sign up for paperless billing
 */
@SuppressWarnings("unused")
public interface IWPPaperlessSignupAlert extends IWPAlert {
}
