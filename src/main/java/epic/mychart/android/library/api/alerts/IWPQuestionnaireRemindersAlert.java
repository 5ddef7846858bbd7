package epic.mychart.android.library.api.alerts;

/**
 * An Alert for questionnaires waiting to be filled in
 */
@SuppressWarnings("unused")
public interface IWPQuestionnaireRemindersAlert extends IWPAlert {
}
