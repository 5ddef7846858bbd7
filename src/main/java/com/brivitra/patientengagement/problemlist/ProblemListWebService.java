/*
 * Declares the web request that fetches an encounter's problem list. It takes an encounter context
 * and returns a request whose response is an EncounterSpecificProblemArray once the request is
 * configured and executed.
 */
package com.brivitra.patientengagement.problemlist;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;

public interface ProblemListWebService {
    @WebRequest
    IWebService<EncounterSpecificProblemArray> createEncounterProblemRequest(@Context EncounterContext context);
}
