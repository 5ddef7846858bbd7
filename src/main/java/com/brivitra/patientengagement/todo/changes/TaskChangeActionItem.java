/*
 * Turns a single Task into a change row with the task's own title, no detail line, and an icon
 * chosen by task category.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;

/**
 * Builds views based on Tasks.
 */
public class TaskChangeActionItem extends ChangeActionItem<Task> {

    public TaskChangeActionItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle(Context context, Task task) {
        return task.getTitle();
    }

    @Override
    public Drawable getIcon(Context context, Task task) {
        // Categories without a case here fall out of the switch to the general task icon.
        switch (task.getCategory()) {
            case MAR:
                return context.getDrawable(R.drawable.wp_icon_med_task);
            case FLOWSHEET:
                return context.getDrawable(R.drawable.wp_icon_flowsheet_task);
            case EDUCATION:
                return context.getDrawable(R.drawable.wp_icon_education_task);
            case QUESTIONNAIRE:
                return context.getDrawable(R.drawable.wp_icon_questionnaire);
        }

        return context.getDrawable(R.drawable.wp_icon_general_task);
    }

    @Override
    public String getDetail(Context context, Task action) {
        // Null makes ChangeActionItem.bind hide the detail line for task rows.
        return null;
    }
}
