/*
 * Declares the contract for building the web request that loads the medications for one encounter,
 * returned as EncounterMedications.
 */
package com.brivitra.patientengagement.medications;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.medications.model.encounter.EncounterMedications;

public interface MedicationsRequest {

    /**
     * The encounter context supplies the URL, credentials and patient index.
     */
    @WebRequest
    IWebService<EncounterMedications> createRequest(@Context EncounterContext encounterContext);

}
