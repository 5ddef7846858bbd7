package epic.mychart.android.library.api.alerts;

/**
 * An Alert for To Do tasks that are due
 */
@SuppressWarnings("unused")
public interface IWPTodoTasksAlert extends IWPAlert {
}
