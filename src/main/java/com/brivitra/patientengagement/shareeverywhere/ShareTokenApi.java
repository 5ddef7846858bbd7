package com.brivitra.patientengagement.shareeverywhere;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

/**
 * Share token web service api that defines the supported web service calls.
 */
public interface ShareTokenApi {

    /**
     * Make a web service request to obtain a Share Everywhere token.
     * @param patientContext The current patient context.
     * @param accessorName The audience the share token should be for.
     * @return A {@link IWebService} that requests a share token.
     */
    @WebRequest
    IWebService<ShareTokenInfo> requestShareToken(@Context PatientContext patientContext, @Parameter String accessorName);
}
