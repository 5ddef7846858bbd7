package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Inline Education Web Services API for Patient Engagement. This APIs are for fetching inline
 * education content.
 */

public interface IInlineEducationWebServiceAPI {
    /**
     * Constructs a web request for an extensible link for a given patient.
     * @param context The patient and organization context.
     * @return IWebService for a WebUrl.
     */
    @WebRequest
    IWebService<WebUrl> createPatientService(@Context PatientContext context);
    /**
     * Constructs a web request for an extensible link for a given encounter.
     * @param context The patient, encounter, and organization context.
     * @return IWebService for a WebUrl.
     */
    @WebRequest
    IWebService<WebUrl> createEncounterService(@Context EncounterContext context);
}
