/*
 * Renders a group of task-added actions as one row with a fixed title, a fixed icon, and a detail
 * that lists every added task.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;

import java.util.List;

/**
 * Builds views based on lists of TasksAddedChangeActions.
 */
public class TasksAddedChangeActionItem extends ChangeActionItem<List<TasksAddedChangeAction>> {

    public TasksAddedChangeActionItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle(Context context, List<TasksAddedChangeAction> action) {
        return context.getResources().getString(R.string.wp_todo_change_task_added_title);
    }

    @Override
    public String getDetail(Context context, List<TasksAddedChangeAction> action) {
        // The detail joins one formatted line per added task across all actions, with a newline
        // only between entries. For example, two actions holding 1 and 2 tasks give three lines
        // and two separators. An empty list gives "", which bind hides.
        StringBuilder detailBuilder = new StringBuilder();
        for (int x = 0; x < action.size(); x++) {
            // getAddedTasks must be non-null here. Unlike addTaskChanges, this loop does not skip null
            // lists.
            for (int y = 0; y < action.get(x).getAddedTasks().size(); y++) {
                if (detailBuilder.length() > 0) {
                    detailBuilder.append("\n");
                }
                String taskTitle = action.get(x).getAddedTasks().get(y).getTitle();
                detailBuilder.append(context.getResources().getString(R.string.wp_todo_change_task_added_detail,
                        taskTitle));
            }
        }
        return detailBuilder.toString();
    }

    @Override
    public Drawable getIcon(Context context, List<TasksAddedChangeAction> action) {
        return context.getDrawable(R.drawable.wp_icon_general_task);
    }
}
