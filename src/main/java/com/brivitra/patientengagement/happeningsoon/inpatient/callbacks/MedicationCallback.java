package com.brivitra.patientengagement.happeningsoon.inpatient.callbacks;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails;

public interface MedicationCallback {
    /**
     * Shows a single medication; the provider callback receives any provider the user selects from
     * its row.
     */
    void bindMedication(MedicationDetails.Medication medication, EncounterContext encounterContext, Boolean isGroup, IPETheme theme, ProviderCallback callback, Boolean isInnerOrLastLinkedMed);
}
