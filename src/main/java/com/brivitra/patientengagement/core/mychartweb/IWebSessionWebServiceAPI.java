package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * The annotations describe the request shape. GeneratedWebSessionWebServiceAPI is the shown
 * implementation, and it builds each request by hand to match.
 */
interface IWebSessionWebServiceAPI {

    /**
     * Gets a MyChart url for the patient referenced in the PatientContext of the request.
     *
     * @param context                       The PatientContext of the requested patient.
     * @param mode                          The MyChart mode.
     * @param websiteName                   The MyChart website name.
     * @param access                        Access for the MyChart mode.
     * @param parameters                    Parameters for the MyChart mode.
     * @return An IWebService which returns a GetMyChartUrlResponse.
     */
    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrl(@Context PatientContext context, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String mode, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String websiteName, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String access, @com.brivitra.patientengagement.core.webservice.annotation.Parameter List<Parameter> parameters);

    /**
     * Gets a MyChart login token for the patient referenced in the PatientContext of the request.
     * If the patient is an IPEPatientIndex, its index is used in the request path.
     *
     * @param context                       The PatientContext of the requested patient.
     * @param mode                          The MyChart mode.
     * @param parameters                    Parameters for the MyChart mode.
     * @param access                        Access for the MyChart mode.
     * @param websiteName                   The MyChart website name.
     * @param isExternal                    Whether the request is external.
     * @param orgId                         An optional organization id.
     * @return An IWebService which returns a GetLoginTokenResponse.
     */
    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginToken(@Context PatientContext context, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String mode, @com.brivitra.patientengagement.core.webservice.annotation.Parameter List<Parameter> parameters, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String access, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String websiteName, @com.brivitra.patientengagement.core.webservice.annotation.Parameter boolean isExternal, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String orgId);

    /**
     * Gets a MyChart url for the logged in user.
     *
     * @param context                       The UserContext of the logged in user.
     * @param mode                          The MyChart mode.
     * @param websiteName                   The MyChart website name.
     * @param access                        Access for the MyChart mode.
     * @param parameters                    Parameters for the MyChart mode.
     * @return An IWebService which returns a GetMyChartUrlResponse.
     */
    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrl(@Context UserContext context, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String mode, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String websiteName, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String access, @com.brivitra.patientengagement.core.webservice.annotation.Parameter List<Parameter> parameters);

    /**
     * Gets a MyChart login token for the logged in user.
     *
     * @param context                       The UserContext of the logged in user.
     * @param mode                          The MyChart mode.
     * @param parameters                    Parameters for the MyChart mode.
     * @param access                        Access for the MyChart mode.
     * @param websiteName                   The MyChart website name.
     * @param isExternal                    Whether the request is external.
     * @param orgId                         An optional organization id.
     * @return An IWebService which returns a GetLoginTokenResponse.
     */
    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginToken(@Context UserContext context, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String mode, @com.brivitra.patientengagement.core.webservice.annotation.Parameter List<Parameter> parameters, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String access, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String websiteName, @com.brivitra.patientengagement.core.webservice.annotation.Parameter boolean isExternal, @com.brivitra.patientengagement.core.webservice.annotation.Parameter String orgId);

}
