/*
 * Builds configured web service objects for the inpatient schedule requests declared by
 * InpatientScheduleApi. getInstance lazily creates one shared DefaultInpatientWebServices, and all
 * six of its methods follow the same steps. They resolve a base URL from the encounter context
 * with a global fallback, then append a fixed suffix and a patient-indexed endpoint path. They set
 * the user agent, authorization and custom headers from the context's user and organization, and
 * attach JSON request and response processors for the endpoint's model class. Finally they add the
 * encounter identifiers plus either a date range or an event id as parameters, and return the
 * service to the caller to send.
 */
package com.brivitra.patientengagement.happeningsoon;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ActionDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsWrapper;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProcedureDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ScheduleResponse;

import java.util.Date;

/**
 * Factory Class intended to return instantiated and Url-assigned {@link IWebService} objects.
 */

public class InpatientWebServiceFactory {
    /**
     * Shared implementation handed out by getInstance. It stays null until the first call, and
     * this class only assigns it while it is still null.
     */
    private static InpatientScheduleApi instance;

    /**
     * Creates the default implementation on first use and returns that same object on every later
     * call. DefaultInpatientWebServices has no fields, so sharing it carries no per-request state
     * between callers.
     */
    public static InpatientScheduleApi getInstance() {
        if (instance == null) {
            instance = new DefaultInpatientWebServices();
        }
        return instance;
    }

    /**
     * Holds no fields. Each method builds a fresh WebService on every call, so two requests never
     * share headers, URL or parameters.
     */
    private static class DefaultInpatientWebServices implements InpatientScheduleApi {

        /**
         * Builds the schedule request for the window from start to end. Example: with a resolved
         * base URL B and a patient whose index is 42, the URL becomes
         * B_2018/42/EncounterSchedule/GetInpatientSchedule. The parameters NowEncounterCSN,
         * NowEncounterUCI, Start and End carry the four non-context arguments.
         */
        @Override
        public IWebService<ScheduleResponse> getInpatientSchedule(EncounterContext context,
                                                                  String nowEncounterCsn,
                                                                  String nowEncounterUci,
                                                                  Date start, Date end) {
            WebService<ScheduleResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            // Starts as null so the chain below can tell that nothing has been found yet. Each
            // later step runs only while the URL is still null or empty, as judged by
            // StringUtils.isEmpty.
            String baseUrl = null;
            // The encounter's URL wins over the patient's, which wins over the user's; each holder
            // is consulted only if it is non-null. A null context skips the whole chain and goes
            // straight to the UrlProvider fallback.
            if(context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            // Last resort when the context gave nothing, either because context is null or because
            // every holder returned an empty URL.
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            // The suffix is added to whichever base URL was chosen, including the global fallback.
            // Every request built here therefore targets the suffixed base.
            baseUrl = baseUrl+"_2018";

            // The whole base URL, scheme and host included, is stored as the builder's
            // already-encoded path. With no scheme or authority set on the builder,
            // build().toString() gives back that text followed by the appended endpoint.
            builder.encodedPath(baseUrl);
            String path = "{PatientIndex}/EncounterSchedule/GetInpatientSchedule";
            // The placeholder is replaced only when the patient implements IPEPatientIndex. With
            // any other patient, or a null context, the literal text {PatientIndex} stays in the
            // path. The index is turned into text by concatenating it with an empty string.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getIndex()+"");
            }
            // appendEncodedPath joins the endpoint to the base with a slash separator and does not
            // encode the substituted index.
            builder.appendEncodedPath(path);
            String url = builder.build().toString();
            service.setUrl(url);

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The authorization value is a fixed scheme word, a space, then the user's token of
            // the matching TokenType. This line and the header lines below read the user and the
            // organization directly, so they require a non-null context with both present.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            // Three custom headers carry the user's locale, the user's device id and the
            // organization's short name, in that order.
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());


            // JSON is used in both directions. The response processor is given the model class, so
            // the reply is parsed into ScheduleResponse, and it also receives the context.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    ScheduleResponse.class, context));
            // Parameter names are exact strings, and renaming one changes the request that is
            // sent. The encounter identifiers pass through unchanged, and Start and End are added
            // as Date objects, leaving their formatting to the request processor.
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            service.addParameter("Start", start);
            service.addParameter("End", end);

            return service;
        }

        /**
         * Builds the details request for an appointment event. It differs from the schedule
         * request only in the endpoint name, the EventDetailsResponse model, and a single EventID
         * parameter in place of Start and End.
         */
        @Override
        public IWebService<EventDetailsResponse> getAppointmentEventDetails(EncounterContext context,
                                                                            String nowEncounterCsn,
                                                                            String nowEncounterUci,
                                                                            String eventId) {
            WebService<EventDetailsResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            baseUrl = baseUrl+"_2018";

            builder.encodedPath(baseUrl);
            // Same placeholder scheme as the schedule path; only the last segment, which names the
            // appointment endpoint, differs.
            String path = "{PatientIndex}/EncounterSchedule/GetInpatientAppointmentEventDetails";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getIndex()+"");
            }
            builder.appendEncodedPath(path);
            String url = builder.build().toString();
            service.setUrl(url);

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());


            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    EventDetailsResponse.class, context));
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            // The event id is sent under EventID, and the other details requests below use the
            // same three parameter names.
            service.addParameter("EventID", eventId);

            return service;
        }

        /**
         * Medication-administration variant with the same URL resolution, headers and parameters;
         * its reply is parsed into MedicationDetailsResponse.
         */
        @Override
        public IWebService<MedicationDetailsResponse> getMedAdminEventDetails(EncounterContext context,
                                                                              String nowEncounterCsn,
                                                                              String nowEncounterUci,
                                                                              String eventId) {
            WebService<MedicationDetailsResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            baseUrl = baseUrl+"_2018";

            builder.encodedPath(baseUrl);
            String path = "{PatientIndex}/EncounterSchedule/GetInpatientMedAdminEventDetails";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getIndex()+"");
            }
            builder.appendEncodedPath(path);
            String url = builder.build().toString();
            service.setUrl(url);

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());


            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The class passed here matches the service's type argument, so the IWebService the
            // caller receives yields MedicationDetailsResponse objects.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    MedicationDetailsResponse.class, context));
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            service.addParameter("EventID", eventId);

            return service;
        }

        /**
         * Surgery variant: the path names the surgery endpoint, while the reply is parsed as
         * ProcedureDetailsResponse.
         */
        @Override
        public IWebService<ProcedureDetailsResponse> getSurgeryEventDetails(EncounterContext context,
                                                                            String nowEncounterCsn,
                                                                            String nowEncounterUci,
                                                                            String eventId) {
            WebService<ProcedureDetailsResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            baseUrl = baseUrl+"_2018";

            builder.encodedPath(baseUrl);
            String path = "{PatientIndex}/EncounterSchedule/GetInpatientSurgeryEventDetails";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getIndex()+"");
            }
            builder.appendEncodedPath(path);
            String url = builder.build().toString();
            service.setUrl(url);

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());


            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    ProcedureDetailsResponse.class, context));
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            service.addParameter("EventID", eventId);

            return service;
        }

        /**
         * Task variant, parsed into ActionDetailsResponse, with the same base URL fallback, suffix
         * and headers as the other methods.
         */
        @Override
        public IWebService<ActionDetailsResponse> getTaskEventDetails(EncounterContext context,
                                                                      String nowEncounterCsn,
                                                                      String nowEncounterUci,
                                                                      String eventId) {
            WebService<ActionDetailsResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            baseUrl = baseUrl+"_2018";

            builder.encodedPath(baseUrl);
            String path = "{PatientIndex}/EncounterSchedule/GetInpatientTaskEventDetails";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getIndex()+"");
            }
            builder.appendEncodedPath(path);
            String url = builder.build().toString();
            service.setUrl(url);

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());


            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    ActionDetailsResponse.class, context));
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            service.addParameter("EventID", eventId);

            return service;
        }

        /**
         * User-event variant. Unlike the appointment request, it parses the reply into
         * EventDetailsWrapper rather than EventDetailsResponse.
         */
        @Override
        public IWebService<EventDetailsWrapper> getUserEventDetails(EncounterContext context,
                                                                    String nowEncounterCsn,
                                                                    String nowEncounterUci,
                                                                    String eventId) {
            WebService<EventDetailsWrapper> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            baseUrl = baseUrl+"_2018";

            builder.encodedPath(baseUrl);
            // Each of the six methods repeats the URL, header and processor steps inline. Changing
            // how the URL or headers are built means editing all six to keep them consistent.
            String path = "{PatientIndex}/EncounterSchedule/GetInpatientUserEventDetails";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getIndex()+"");
            }
            builder.appendEncodedPath(path);
            String url = builder.build().toString();
            service.setUrl(url);

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());


            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    EventDetailsWrapper.class, context));
            service.addParameter("NowEncounterCSN", nowEncounterCsn);
            service.addParameter("NowEncounterUCI", nowEncounterUci);
            service.addParameter("EventID", eventId);

            return service;
        }
    }
}
