/*
 * Checks two rules of TaskInstance. The first is which instances can be confirmed or undone in
 * place, depending on task kind, status, the actionable flag and the signed-in patient. The second
 * is that two separately loaded copies of the same instance are equal for set lookups. The
 * instance helper parses a one-instance task and attaches task info and the patient before each
 * check.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class TaskInstanceTest {

    /** The first instance of a task of the given kind, as the To Do list prepares it. */
    private static TaskInstance instance(PatientContext patient, int kind, int status, boolean actionable) {
        Task task = GsonUtil.getGson().fromJson("{\"TaskID\":\"T1\",\"DocType\":{\"Value\":\"" + kind + "\"},\"Title\":\"Task\","
                + "\"TaskInstances\":[{\"TaskInstant\":\"1\",\"IsActionable\":" + actionable + ",\"TaskStatus\":{\"Value\":\"" + status + "\"}}]}", Task.class);
        // Gson fills only the fields present in the JSON. The task info and patient context are
        // attached by hand because the checks read them, as the null patient case below shows.
        TaskInstance instance = task.getTaskInstances().get(0);
        instance.setTaskInfo(task.getTaskInfo());
        instance.setPatientContext(patient);
        return instance;
    }

    @Test
    public void onlyActionableGenericAndMedicationTasksCanBeDoneOrUndoneInPlace() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext canAct = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS", "ASSIGNEDTASKSACTON");
            TaskInstance generic = instance(canAct, 0, 0, true);
            assertTrue(generic.isConfirmable());
            assertTrue(generic.isUndoable());
            assertTrue(instance(canAct, 1, 0, true).isConfirmable());
            assertFalse(instance(canAct, 6, 0, true).isConfirmable());
            assertFalse(instance(canAct, 0, 0, false).isConfirmable());
            assertFalse(instance(canAct, 0, 0, false).isUndoable());
            // a done or skipped generic task can always be undone, a done questionnaire never
            assertTrue(instance(canAct, 0, 1, false).isUndoable());
            assertTrue(instance(canAct, 1, 5, false).isUndoable());
            assertFalse(instance(canAct, 22, 1, true).isUndoable());
            // Without a patient context, even an open, actionable task is not confirmable.
            assertFalse(instance(null, 0, 0, true).isConfirmable());

            // A second sign-in without ASSIGNEDTASKSACTON turns off confirming for the same open,
            // actionable task.
            PatientContext viewOnly = CorePortal.signIn(portal, null, "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled><Available2017Features>16384</Available2017Features>", "ASSIGNEDTASKS");
            assertFalse(instance(viewOnly, 0, 0, true).isConfirmable());
        }
    }

    @Test
    public void theSameInstanceLoadedAgainIsFoundInTheViewedSet() {
        TaskInstance viewed = instance(null, 0, 0, true);
        TaskInstance reloaded = instance(null, 0, 0, true);
        // The JSON has no DueTime, so both copies are given the same one before they are compared.
        viewed.setDueTime(new Date(0));
        reloaded.setDueTime(new Date(0));
        assertTrue(new HashSet<>(Collections.singleton(viewed)).contains(reloaded));
    }
}
