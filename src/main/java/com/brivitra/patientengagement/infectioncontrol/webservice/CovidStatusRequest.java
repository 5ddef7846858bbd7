/*
 * Declares the contract for building the web request that fetches a patient's COVID status, with
 * the response delivered as a CovidStatus.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.infectioncontrol.data.CovidStatus;

public interface CovidStatusRequest {

    /**
     * The patient context supplies the URLs and credentials, and the default implementation sends
     * platform as a request parameter.
     */
    @WebRequest
    IWebService<CovidStatus> createRequest(@Context PatientContext context, @Parameter String platform);

}
