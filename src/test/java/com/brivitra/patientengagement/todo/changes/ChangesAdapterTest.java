/*
 * Checks that the to-do changes adapter groups changes under a header for each local calendar day,
 * and that the added-tasks row joins task titles. The default time zone is pinned before each test
 * and restored after, since day boundaries depend on it. Changes are built as JSON by a helper and
 * parsed with the app's Gson. resolveActions is called on each change before the adapter or row
 * item reads its typed actions.
 */
package com.brivitra.patientengagement.todo.changes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChangesAdapterTest {

    /**
     * TimeZone's default is process-wide, so the previous value is kept here and put back after
     * each test to avoid affecting later tests.
     */
    private TimeZone savedZone;

    @Before
    public void setZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Builds one change with an added-tasks action of type 1, holding one task per title, and a
     * second action of type 7. For example, change("C1", t, "A", "B") yields TasksAdded
     * [{"Title":"A"},{"Title":"B"}].
     */
    private static String change(String id, String instant, String... titles) {
        StringBuilder tasks = new StringBuilder();
        for (String title : titles) {
            // A comma goes before every task except the first, detected by the builder still being
            // empty.
            tasks.append(tasks.length() == 0 ? "" : ",").append("{\"Title\":\"").append(title).append("\"}");
        }
        return "{\"ChangeID\":\"" + id + "\",\"ChangeInstant\":\"" + instant + "\",\"ChangeReason\":[],"
                + "\"ChangeActions\":[{\"ChangeActionType\":1,\"TasksAdded\":[" + tasks + "]},{\"ChangeActionType\":7}]}";
    }

    @Test
    public void changesAreListedUnderAHeaderForEachLocalDay() {
        Context context = RuntimeEnvironment.getApplication();
        // 03:00 UTC on the 3rd is still the 2nd in Chicago
        ToDoChangesResponse response = GsonUtil.getGson().fromJson("{\"ToDoChanges\":["
                + change("C1", "2026-03-02T15:00:00Z", "A") + "," + change("C2", "2026-03-03T03:00:00Z", "B") + ","
                + change("C3", "2026-03-03T15:00:00Z", "C") + "]}", ToDoChangesResponse.class);
        for (ToDoChange change : response.getToDoChanges()) {
            // Each change must resolve its actions before setChanges, since rows are built from
            // the resolved, typed actions.
            change.resolveActions();
        }
        ChangesAdapter adapter = new ChangesAdapter(context, null);
        adapter.setChanges(context, response);

        int info = ChangesAdapter.ViewType.INFORMATION_HEADER.getValue();
        int header = ChangesAdapter.ViewType.HEADER.getValue();
        int item = ChangesAdapter.ViewType.TO_DO_CHANGE_ITEM.getValue();
        // One information header, then a day header over C1 and C2, which fall on the same local
        // day, then a header over C3.
        int[] expected = {info, header, item, item, header, item};
        assertEquals(expected.length, adapter.getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("row " + i, expected[i], adapter.getItemViewType(i));
        }

        // an added-tasks row lists every added task, one a line; an unknown action adds nothing
        ToDoChange twoActions = GsonUtil.getGson().fromJson("{\"ChangeActions\":[{\"ChangeActionType\":1,\"TasksAdded\":[{\"Title\":\"Walk\"}]},"
                + "{\"ChangeActionType\":1,\"TasksAdded\":[{\"Title\":\"Stretch\"},{\"Title\":\"Weigh in\"}]},{\"ChangeActionType\":7}]}", ToDoChange.class);
        twoActions.resolveActions();
        // Titles from both added-tasks actions are joined with newlines in their listed order; the
        // type 7 action contributes nothing.
        assertEquals("Walk\nStretch\nWeigh in", new TasksAddedChangeActionItem(context)
                .getDetail(context, twoActions.getActionsOfType(TasksAddedChangeAction.class)));
    }
}
