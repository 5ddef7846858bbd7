package epic.mychart.android.library.api.alerts;

/**
 * An Alert inviting the patient to join research studies
 */
@SuppressWarnings("unused")
public interface IWPJoinResearchStudiesAlert extends IWPAlert {
}
