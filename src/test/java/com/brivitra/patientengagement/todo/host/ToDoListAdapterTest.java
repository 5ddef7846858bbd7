package com.brivitra.patientengagement.todo.host;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ToDoListAdapterTest {

    @Test
    public void markingAllMedicationsDoneWhileDoneOnesAreHiddenMarksEachOne() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // The status endpoint is answered with success for any status updates the adapter
            // sends.
            portal.publish("rest_2017/0/puttaskstatus", "application/json", "{\"Success\":true}");
            PatientContext patient = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS", "ASSIGNEDTASKSACTON");
            // Shared JSON for one open, actionable dose. Each instance only appends its own
            // TaskInstant, which gives doses 1, 2 and 3 with the same due time.
            String open = "{\"IsActionable\":true,\"TaskStatus\":{\"Value\":\"0\"},\"DueTime\":\"2026-12-01T08:00:00Z\",\"TaskInstant\":\"";
            Task meds = GsonUtil.getGson().fromJson("{\"TaskID\":\"M1\",\"DocType\":{\"Value\":\"1\"},\"Title\":\"Take aspirin\",\"TaskInstances\":["
                    + open + "1\"}," + open + "2\"}," + open + "3\"}]}", Task.class);
            HeaderItem list = new HeaderItem();
            // The single task goes in as the only non-null list argument of populate.
            list.populate(patient, null, null, null, Collections.singletonList(meds), null, null, null);
            ToDoListAdapter adapter = new ToDoListAdapter(null, new Fragment(), patient, false, false, true, false, false);
            adapter.setModel(list);

            adapter.completeMarTasks();
            for (TaskInstance dose : meds.getTaskInstances()) {
                assertEquals(Task.TaskStatus.COMPLETED, dose.getStatus());
            }
        }
    }
}
