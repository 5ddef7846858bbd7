package epic.mychart.android.library.api.alerts;

/**
 * An Alert for changes to the patient's To Do tasks
 */
@SuppressWarnings("unused")
public interface IWPToDoChangeTaskAlert extends IWPAlert {

    /**
     * @return The number of changed tasks
     */
    int getTaskChangeCount();
}
