/*
 * Declares the inpatient schedule web requests: one for the schedule over a date window, and five
 * for the details of a single event, one per event kind. Every method takes the encounter context,
 * marked @Context, and the two current-encounter identifiers, marked @Parameter. Each returns an
 * IWebService typed to the reply model it expects. InpatientWebServiceFactory provides the
 * implementation that fills in the URL, headers and parameters.
 */
package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ActionDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsWrapper;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProcedureDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ScheduleResponse;

import java.util.Date;

/**
 * Defines the web requests for the inpatient schedule and the details of its events.
 */

public interface InpatientScheduleApi {

    /**
     * Fetches the schedule between start and end. The factory implementation sends these as the
     * Start and End parameters alongside the two encounter identifiers.
     */
    @WebRequest
    IWebService<ScheduleResponse> getInpatientSchedule(@Context EncounterContext encounterContext,
                                                       @Parameter String nowEncounterCsn,
                                                       @Parameter String nowEncounterUci,
                                                       @Parameter Date start,
                                                       @Parameter Date end);

    /**
     * Each details method takes an event id, which the factory sends as EventID. The details
     * methods differ from one another only in endpoint name and reply model; this one parses into
     * EventDetailsResponse.
     */
    @WebRequest
    IWebService<EventDetailsResponse> getAppointmentEventDetails(@Context EncounterContext encounterContext,
                                                         @Parameter String nowEncounterCsn,
                                                         @Parameter String nowEncounterUci,
                                                         @Parameter String eventId);

    /**
     * The reply is parsed into MedicationDetailsResponse.
     */
    @WebRequest
    IWebService<MedicationDetailsResponse> getMedAdminEventDetails(@Context EncounterContext encounterContext,
                                                                   @Parameter String nowEncounterCsn,
                                                                   @Parameter String nowEncounterUci,
                                                                   @Parameter String eventId);

    /**
     * Surgery event details come back as ProcedureDetailsResponse.
     */
    @WebRequest
    IWebService<ProcedureDetailsResponse> getSurgeryEventDetails(@Context EncounterContext encounterContext,
                                                                 @Parameter String nowEncounterCsn,
                                                                 @Parameter String nowEncounterUci,
                                                                 @Parameter String eventId);

    /**
     * Task event details come back as ActionDetailsResponse.
     */
    @WebRequest
    IWebService<ActionDetailsResponse> getTaskEventDetails(@Context EncounterContext encounterContext,
                                                           @Parameter String nowEncounterCsn,
                                                           @Parameter String nowEncounterUci,
                                                           @Parameter String eventId);

    /**
     * User events are the one details request whose reply type is EventDetailsWrapper rather than
     * a class named as a details response.
     */
    @WebRequest
    IWebService<EventDetailsWrapper> getUserEventDetails(@Context EncounterContext encounterContext,
                                                         @Parameter String nowEncounterCsn,
                                                         @Parameter String nowEncounterUci,
                                                         @Parameter String eventId);

}
