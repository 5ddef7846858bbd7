package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;

public interface OrderCallback {
    /**
     * Opens the given task within its encounter.
     */
    void openOrder(InpatientTask task, EncounterContext encounterContext);
}
