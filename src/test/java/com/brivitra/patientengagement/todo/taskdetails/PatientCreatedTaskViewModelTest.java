/*
 * Checks that tasks with no schedule keep the server's order after PatientCreatedTaskViewModel
 * loads them. The web call is replaced by a lambda that completes at once with a response parsed
 * from a JSON literal.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.responses.TaskListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatientCreatedTaskViewModelTest {

    @Test
    public void tasksWithoutAScheduleKeepTheServersOrder() {
        TaskListResponse answer = GsonUtil.getGson().fromJson("{\"Tasks\":[{\"TaskID\":\"P1\",\"Title\":\"Water the plants\"},"
                + "{\"TaskID\":\"P2\",\"Title\":\"Call my sister\"}]}", TaskListResponse.class);
        // A one-slot array lets the observer lambda store the result, because a lambda can only
        // capture effectively final locals.
        PatientCreatedTaskViewModel.TaskListResult[] shown = new PatientCreatedTaskViewModel.TaskListResult[1];
        // loadTasks gets no patient, and its loader calls the success callback synchronously with
        // the parsed answer and never calls the failure callback.
        new PatientCreatedTaskViewModel().loadTasks(null, (patient, done, failed) -> done.onWebServiceComplete(answer))
                .observeForever(result -> shown[0] = result);
        // Running pending main-looper work delivers the observed value before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<PatientCreatedTask> tasks = shown[0].getTasks();
        assertEquals("Water the plants", tasks.get(0).getTitle());
        assertEquals("Call my sister", tasks.get(1).getTitle());
    }
}
