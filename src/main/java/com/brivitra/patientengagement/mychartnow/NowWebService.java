package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Describes the NOW context request. The default implementation in NowWebServiceProvider builds
 * the request by hand, using the same parameter name.
 */
public interface NowWebService {

    /**
     * Create a web request to fetch the NowInfo.
     *
     * @return the web request to be fired.
     */
    @WebRequest
    IWebService<NowInfo> createRequest(@Context PatientContext patientContext,
                                       @Parameter boolean includeNonOriginalFeatures);
}
