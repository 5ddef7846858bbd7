/*
 * Builds the to-do filter popup with a listener that records only the reminder and create-task
 * callbacks. It then checks that both menu rows show their labels, have been measured with a
 * height, and route clicks to the matching callback in order.
 */
package com.brivitra.patientengagement.todo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TodoFilterPopupTest {

    private final StringBuilder calls = new StringBuilder();

    /**
     * Only onManageReminders and onCreateTask append to calls; the other callbacks do nothing, and
     * isFinished reports false.
     */
    private final TodoFilterPopup.TodoFilterPopupListener listener = new TodoFilterPopup.TodoFilterPopupListener() {
        @Override public void onFinishedChanged(boolean newFinished) { }
        @Override public boolean isFinished() { return false; }
        @Override public void onManageReminders() { calls.append("reminders;"); }
        @Override public void onCreateTask() { calls.append("create;"); }
        @Override public void onDismissed() { }
    };

    @Test
    public void theMenuRowsShowTheirLabelsAndOpenRemindersAndTaskCreation() {
        TodoFilterPopup popup = TodoFilterPopup.create(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, listener, true, true);
        ViewGroup reminders = popup.getContentView().findViewById(R.id.wp_menu_todo_filter_item_manage_reminders);
        ViewGroup createTask = popup.getContentView().findViewById(R.id.wp_menu_todo_filter_item_create_task);

        assertEquals("Reminders", ((TextView) reminders.getChildAt(0)).getText().toString());
        // The reminders label is its row's first child, while the create-task label is its row's
        // second child.
        assertEquals("New task", ((TextView) createTask.getChildAt(1)).getText().toString());
        // A positive measured height shows the content was already measured by the time create
        // returned.
        assertTrue(reminders.getMeasuredHeight() > 0 && createTask.getMeasuredHeight() > 0);

        reminders.performClick();
        createTask.performClick();
        // The semicolon-separated log proves each click fired exactly one callback, in click
        // order.
        assertEquals("reminders;create;", calls.toString());
    }
}
