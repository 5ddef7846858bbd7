/*
 * Declares the test results web calls, each returning a service for a TestResultListResponse built
 * from a patient or encounter context; TestResultsWebRequestsProvider supplies the implementation.
 */
package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

public interface TestResultsWebRequests {

    /**
     * Plain list request that takes only the context and is sent as a GET with no parameters.
     */
    @WebRequest
    IWebService<TestResultListResponse> getTestResultList(@Context PatientContext context);

    /**
     * The trackers are sent as the nextLabMaps parameter and the advanced access flag as
     * showExternal, as the provider builds it.
     */
    @WebRequest
    IWebService<TestResultListResponse> getIncrementalTestResults(@Context PatientContext context,
                                                              @Parameter IncrementalLoadingTracker[] nextLabMaps,
                                                              @Parameter boolean isAdvancedAccess,
                                                              @Parameter boolean loadCachedH2GData);

    /**
     * Same request scoped to an encounter context, which also passes the current encounter's CSN
     * and UCI values as parameters.
     */
    @WebRequest
    IWebService<TestResultListResponse> getEncounterTestResults(@Context EncounterContext context,
                                                                @Parameter IncrementalLoadingTracker[] nextLabMaps,
                                                                @Parameter boolean isAdvancedAccess,
                                                                @Parameter String nowEncounterCSN,
                                                                @Parameter String nowEncounterUCI,
                                                                @Parameter boolean loadCachedH2GData);
}
