/*
 * Callback contract for displaying one inpatient task; implementers receive the task and its
 * encounter context together in one call.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;

public interface OrderCallback {
    /**
     * Shows the given task within its encounter.
     */
    void bindTask(InpatientTask task, EncounterContext encounterContext);
}
