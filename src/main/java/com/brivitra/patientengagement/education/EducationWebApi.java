package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.education.models.EducationListResponse;
import com.brivitra.patientengagement.education.models.EducationResponse;
import com.brivitra.patientengagement.education.models.TitleStatus;

import java.util.List;

/**
 * Web services for the Education feature.
 *
 * DEV GUIDE: Methods within this class have the following responsibilities:
 * 1.) Set the path to the WebService (e.g. "{PatientIndex}/Education/GetEducationTitles")
 * 2.) Set the authorization, or otherwise populate the headers of the request
 * 3.) Set the appropriate request processor
 * 4.) Set the appropriate response processor
 * 5.) Return a completed WebService object with the associated parameters added
 */

public interface EducationWebApi {
    /**
     * Creates the web service object for GetEducationTitles in bedside mode
     *
     * @param encounterContext The encounter context in which we are fetching titles
     * @param nowEncounterCSN The CSN contextual variable
     * @param nowEncounterUCI The UCI contextual variable
     * @return The web service object, ready to be called with WebServiceManager
     */
    @WebRequest
    IWebService<EducationResponse> getEncounterEducationTitles(
            @Context EncounterContext encounterContext,
            @Parameter String nowEncounterCSN,
            @Parameter String nowEncounterUCI);

    /**
     * Creates the web service object for a title's details in bedside mode
     *
     * @param titleId         Id of education title to request
     * @param encounterContext The encounter context in which we are fetching details
     * @param nowEncounterCSN The CSN contextual variable
     * @param nowEncounterUCI The UCI contextual variable
     * @return The web service object, ready to be called with WebServiceManager
     */
    @WebRequest
    IWebService<EducationListResponse> getEncounterEducationDetails(
            @Parameter String titleId,
            @Context EncounterContext encounterContext,
            @Parameter String nowEncounterCSN,
            @Parameter String nowEncounterUCI);

    /**
     * Creates the web service object for GetEducationTitles in MyChart mode
     *
     * @param titleId         Id of education title to request
     * @param patientContext The patient context in which we are fetching titles
     * @return The web service object, ready to be called with WebServiceManager
     */
    @WebRequest
    IWebService<EducationResponse> getEducationTitles(
            @Parameter String titleId,
            @Context PatientContext patientContext);

    /**
     * Creates the web service object for a title's details in MyChart mode
     *
     * @param titleId         Id of education title to request
     * @param patientContext The patient context in which we are fetching details
     * @return The web service object, ready to be called with WebServiceManager
     */
    @WebRequest
    IWebService<EducationListResponse> getEducationDetails(
            @Parameter String titleId,
            @Context PatientContext patientContext);

    /**
     * Creates and sets up a UpdateEducationStatus web service.
     *
     * @param statuses The list of titles whose statuses have changed
     * @param encounterContext The encounter context associated with this request
     * @param nowEncounterCSN The CSN contextual variable
     * @param nowEncounterUCI The UCI contextual variable
     * @return The web service object, ready to be called with WebServiceManager
     */
    @WebRequest
    IWebService<Void> updateEducationStatus(
            @Parameter List<TitleStatus> statuses,
            @Context EncounterContext encounterContext,
            @Parameter String nowEncounterCSN,
            @Parameter String nowEncounterUCI);
}
