/*
 * Declares the single annotated web request for fetching a provider photo, which
 * GeneratedBlobImageWebServiceAPI implements.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

interface IBlobImageWebServiceAPI
{

    /**
     * The context supplies the URL and credentials, and each annotated argument becomes a request
     * parameter.
     */
    @WebRequest
    IWebService<ProviderBlobPhotoResponse> getProviderBlobPhoto(@Context PatientContext patientContext, @Parameter final String serID, @Parameter final String organizationID, @Parameter final boolean isExternal, @Parameter final boolean isSerIdEncrypted);
}
