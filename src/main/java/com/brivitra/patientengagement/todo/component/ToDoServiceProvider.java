package com.brivitra.patientengagement.todo.component;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.TaskViewRecord;
import com.brivitra.patientengagement.todo.models.responses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskInstancesResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskListResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;
import com.brivitra.patientengagement.todo.models.responses.TimeZoneListResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoDataResponse;

import java.util.List;

/**
 * A provider for the desired todo web service implementation.
 *
 */
public class ToDoServiceProvider {

    /**
     * Holds the shared implementation. It is null until the first getInstance call assigns it, and
     * no code in this class resets it afterwards.
     */
    private static ToDoWebService instance = null;

    /**
     * @return The instance of our service implementation.
     */
    public static ToDoWebService getInstance() {
        // Lazy creation: the first call builds the implementation and every later call returns
        // that same object. Because the implementation holds no fields, one instance can serve
        // every caller.
        if (instance == null) {
            instance = new ToDoServiceImpl();
        }
        return instance;
    }

    private static class ToDoServiceImpl implements ToDoWebService {

        /**
         * Gets the web service to call GetToDos
         */
        @Override
        public IWebService<ToDoDataResponse> getToDos(PatientContext patient, List<String> toDoEventTypes) {
            // A fresh request object per call, typed to the response class this operation parses
            // into. Every method in this class passes the same false constructor argument.
            IWebService<ToDoDataResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            // The base URL is resolved in this order: the patient's own Interconnect URL, then the
            // user's if that is null or empty, then the provider default below. A null patient
            // skips both lookups and goes straight to the default.
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            // Last fallback, reached whenever neither the patient nor the user supplied a
            // non-empty URL. This includes the case where the patient context itself is null.
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // The suffix is appended to the base text itself, not added as a new path segment, so
            // a base B becomes B_2017. The methods in this class do not all use the same suffix,
            // so a new method copied from this one needs its suffix chosen deliberately.
            baseUrl += "_2017";
            // The whole base URL string is stored as an already-encoded path on a builder that has
            // no scheme or authority. It is therefore not escaped, and the built Uri's toString
            // gives back this string followed by the appended segments.
            urlBuilder.encodedPath(baseUrl);
            // The text before the slash is a placeholder for the patient index, and the part after
            // it is the operation name.
            String endpoint = "{PatientIndex}/gettodos";
            // Only a patient object that implements IPEPatientIndex supplies an index. For
            // example, index 3 turns the endpoint into 3/gettodos. In every other case, including
            // a null patient, the placeholder text stays in the path exactly as written.
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            // Inserts a slash between base and endpoint when the base does not already end with
            // one, giving a path such as B_2017/3/gettodos. The endpoint is also treated as
            // already encoded.
            urlBuilder.appendEncodedPath(endpoint);
            // The URL is fixed here, before any header or parameter is set, and this method does
            // not change it afterwards.
            service.setUrl(urlBuilder.build().toString());

            // The user agent string is requested from the shared provider on every call rather
            // than being stored in this class.
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            // From here on, the patient, its user and its organization are dereferenced without
            // checks, so all three must be non-null even though the URL steps above accept a null
            // patient. The authorization value is a fixed scheme word, a space, and then the
            // user's token of the selected type.
            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            // Locale, device ID and the organization's website name travel as three custom
            // headers. Every method in this class adds the same three.
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ToDoDataResponse.class, patient));

            // The event type list is added whole under one key, not as one entry per type. It is
            // left to the JSON request processor to serialize.
            service.addParameter("ToDoEventTypes", toDoEventTypes);

            // Returned unsent: nothing in this class executes the request, so the caller decides
            // when and how it runs.
            return service;
        }

        /**
         * Gets the web service to call GetToDoChanges
         */
        @Override
        public IWebService<ToDoChangesResponse> getToDoChanges(PatientContext patient, int changeCount, int timeRange) {
            // Builds the changes request on the same _2017 base as getToDos. The URL differs from
            // that method only in its endpoint name.
            IWebService<ToDoChangesResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            baseUrl += "_2017";
            urlBuilder.encodedPath(baseUrl);
            // With index 3 and base B, this yields B_2017/3/gettodochanges.
            String endpoint = "{PatientIndex}/gettodochanges";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ToDoChangesResponse.class, patient));

            // Both counts are sent as plain ints with no range checks in this class. Zero or
            // negative values reach the server unchanged.
            service.addParameter("ChangeCount", changeCount);
            service.addParameter("TimeRange", timeRange);

            return service;
        }

        /**
         * Gets the web service to call PutTaskStatus
         */
        @Override
        public IWebService<SuccessResponse> putTaskStatus(PatientContext patient, String taskID, String taskInstant, int status, int educationPointStatus) {
            // Sends a status and an education point status, as ints the caller chooses, for one
            // task identified by ID and instant.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Same _2017 suffix as the two read methods above, giving B_2017/3/puttaskstatus for
            // index 3.
            baseUrl += "_2017";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/puttaskstatus";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into SuccessResponse, which several other update methods in this
            // class also use.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The task ID and task instant are strings passed through as given. No null or format
            // check happens here, and the status ints are not range-checked either.
            service.addParameter("TaskID", taskID);
            service.addParameter("TaskInstant", taskInstant);
            service.addParameter("Status", status);
            service.addParameter("EducationPointStatus", educationPointStatus);

            return service;
        }

        /**
         * Gets the web service to call PutTaskInstances
         */
        @Override
        public IWebService<TaskInstancesResponse> putTaskInstances(PatientContext patient, List<TaskUpdateResponse> taskInstances) {
            // Sends a batch of task updates in one request rather than one request per task.
            IWebService<TaskInstancesResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // This endpoint uses the _2018 suffix, unlike putTaskStatus, so base B gives
            // B_2018/3/puttaskinstances.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/puttaskinstances";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Unlike the other update methods here, the reply parses into TaskInstancesResponse
            // instead of SuccessResponse.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TaskInstancesResponse.class, patient));

            // The list of TaskUpdateResponse items goes in whole under TaskInstances. Its size and
            // contents are not inspected here, so an empty list is sent as is.
            service.addParameter("TaskInstances", taskInstances);

            return service;
        }

        /**
         * Gets the web service to call PutViewedToDoChange
         */
        @Override
        public IWebService<SuccessResponse> putViewedToDoChange(PatientContext patient, String changeID, String changeDAT) {
            // Marks one change as viewed, identified by the caller's change ID and ChangeDAT
            // strings.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2017, as getToDoChanges does, giving B_2017/3/putviewedtodochange.
            baseUrl += "_2017";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/putviewedtodochange";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // Both values are the caller's strings; this method neither parses nor validates
            // either one.
            service.addParameter("ChangeID", changeID);
            service.addParameter("ChangeDAT", changeDAT);

            return service;
        }

        /**
         * Gets the web service to call LogTaskInstances
         */
        @Override
        public IWebService<SuccessResponse> logTaskInstances(PatientContext patient, List<TaskViewRecord> taskInstances) {
            // Sends a batch of task view records in one request.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Same _2018 suffix as putTaskInstances.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/logtaskinstances";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The reply is a SuccessResponse, whereas putTaskInstances, which uses the same
            // TaskInstances key, expects TaskInstancesResponse.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // Shares the TaskInstances key with putTaskInstances but carries TaskViewRecord items
            // instead of TaskUpdateResponse items. The two must not be mixed up when editing
            // either method.
            service.addParameter("TaskInstances", taskInstances);

            return service;
        }

        /**
         * Gets the web service to call GetNotificationSettings
         */
        @Override
        public IWebService<SettingsResponse> getNotificationSettings(PatientContext patient) {
            // A read request with no parameters: only the URL and headers identify what is asked
            // for.
            IWebService<SettingsResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2018, as do the other notification and time zone methods further down.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/getnotificationsettings";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            // Still uses the JSON request processor even though it adds no parameters.
            // getPersonalizedGroups, by contrast, picks the Get format.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into SettingsResponse, which is a different type from the
            // NotificationSettingsResponse used for personalized groups.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SettingsResponse.class, patient));

            return service;
        }

        /**
         * Gets the web service to call PutNotificationSettings
         */
        @Override
        public IWebService<SuccessResponse> putNotificationSettings(PatientContext patient, boolean recieveTaskReminders, boolean useDailyDigest, String dailyDigestTimeUTC, NotificationSettings setting) {
            // Sends all four notification values in one request, so the caller must supply every
            // value, not just the one that changed.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Same _2018 suffix as getNotificationSettings.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/putnotificationsettings";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The booleans are serialized by the JSON request processor. DailyDigestTimeUTC is
            // passed as the caller's string, so any time formatting happens before this call.
            service.addParameter("ReceiveTaskReminders", recieveTaskReminders);
            service.addParameter("UseDailyDigest", useDailyDigest);
            service.addParameter("DailyDigestTimeUTC", dailyDigestTimeUTC);
            // The NotificationSettings object goes in whole under Setting, and the request
            // processor serializes it.
            service.addParameter("Setting", setting);

            return service;
        }

        /**
         * Gets the web service to call GetPersonalizedGroups
         */
        @Override
        public IWebService<NotificationSettingsResponse> getPersonalizedGroups(PatientContext patient) {
            // A read request that adds no parameters and uses a different request format from the
            // other reads.
            IWebService<NotificationSettingsResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses the _2017 suffix, unlike the _2018 notification settings methods above.
            baseUrl += "_2017";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/getpersonalizedgroups";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            // One of two methods here that pick the Get request format instead of JSON;
            // getPatientCreatedTasks is the other.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            // The reply is parsed into NotificationSettingsResponse.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, NotificationSettingsResponse.class, patient));

            return service;
        }

        /**
         * Gets the web service to call PutPersonalizedTime
         */
        @Override
        public IWebService<SuccessResponse> putPersonalizedTime(PatientContext patient, String groupID, String personalizedTimeInSeconds) {
            // Sets a personalized time for one group, with both values supplied as strings.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2017, matching getPersonalizedGroups, giving B_2017/3/putpersonalizedtime.
            baseUrl += "_2017";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/putpersonalizedtime";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The time in seconds arrives as text, so the caller does any number formatting. This
            // class neither converts nor checks it.
            service.addParameter("GroupID", groupID);
            service.addParameter("PersonalizedTimeInSeconds", personalizedTimeInSeconds);

            return service;
        }

        /**
         * Gets the web service to call PutTaskReminderTime. The reminder time travels as the hour
         * of the day and the minute of the hour, as the patient picked them.
         */
        @Override
        public IWebService<SuccessResponse> updateTaskSchedule(PatientContext patient, String taskId, String taskInstant, int hourOfDay, int minuteOfHour) {
            // The method name differs from the endpoint: the request it builds targets
            // puttaskremindertime.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2017, as putTaskStatus does.
            baseUrl += "_2017";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/puttaskremindertime";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The taskId argument is sent under the TaskID key. Hour and minute go as separate
            // ints with no range checks here, so 7 and 30 are sent as HourOfDay 7 and MinuteOfHour
            // 30.
            service.addParameter("TaskID", taskId);
            service.addParameter("TaskInstant", taskInstant);
            service.addParameter("HourOfDay", hourOfDay);
            service.addParameter("MinuteOfHour", minuteOfHour);

            return service;
        }

        /**
         * Gets the web service to call PutTimeZoneAlertSetting
         */
        @Override
        public IWebService<SuccessResponse> putTimeZoneAlertSetting(PatientContext patient, boolean alertWhenTimeZoneDiffers) {


            // Sends a single flag that controls time-zone-difference alerts.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2018, giving B_2018/3/puttimezonealertsetting.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/puttimezonealertsetting";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The only parameter is the boolean, serialized by the JSON request processor.
            service.addParameter("AlertWhenTimeZoneDiffers", alertWhenTimeZoneDiffers);


            return service;
        }

        /**
         * Gets the web service to call PutNotificationTimeZoneSetting
         */
        @Override
        public IWebService<SuccessResponse> putNotificationTimeZoneSetting(PatientContext patient, String timeZoneTitle) {
            // Selects a notification time zone by its title string.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2018, as getTimeZoneList does.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/putnotificationtimezonesetting";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex) patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The title is sent exactly as given; no lookup or check against any list happens in
            // this class.
            service.addParameter("TimeZoneTitle", timeZoneTitle);

            return service;
        }

        /**
         * Gets the web service to call GetTimeZoneList
         */
        @Override
        public IWebService<TimeZoneListResponse> getTimeZoneList(PatientContext patient) {
            // A read request with no parameters that fetches the time zone list.
            IWebService<TimeZoneListResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses _2018, giving B_2018/3/gettimezonelist.
            baseUrl += "_2018";
            urlBuilder.encodedPath(baseUrl);
            String endpoint = "{PatientIndex}/gettimezonelist";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            // Uses the JSON request processor even though the request carries no parameters.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into TimeZoneListResponse.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TimeZoneListResponse.class, patient));

            return service;
        }

        /**
         * Gets the web service to call GetPatientCreatedTasks
         */
        @Override
        public IWebService<TaskListResponse> getPatientCreatedTasks(PatientContext patient) {
            // Reads the patient-created tasks without adding any parameters.
            IWebService<TaskListResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            // Uses the _2019 suffix, as do the three methods that follow.
            baseUrl += "_2019";
            urlBuilder.encodedPath(baseUrl);
            // The endpoint name is mixed case. It is appended verbatim and never lowercased, so it
            // is sent with exactly this case.
            String endpoint = "{PatientIndex}/getPatientCreatedTasks";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            // Uses the Get request format, as getPersonalizedGroups does, rather than JSON.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TaskListResponse.class, patient));

            return service;
        }

        /**
         * Gets the web service to call DiscontinuePatientCreatedTask
         */
        @Override
        public IWebService<SuccessResponse> discontinuePatientCreatedTask(PatientContext patient, PatientCreatedTask task) {
            // Ends one patient-created task, identified by the task object the caller supplies.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            baseUrl += "_2019";
            urlBuilder.encodedPath(baseUrl);
            // For index 3 and base B, this gives B_2019/3/discontinuePatientCreatedTask.
            String endpoint = "{PatientIndex}/discontinuePatientCreatedTask";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The whole PatientCreatedTask goes under the Task key. submitPatientCreatedTask uses
            // the same key, type, suffix and response class, so only the endpoint tells the two
            // requests apart.
            service.addParameter("Task", task);

            return service;
        }

        /**
         * Gets the web service to call SubmitPatientCreatedTask
         */
        @Override
        public IWebService<SuccessResponse> submitPatientCreatedTask(PatientContext patient, PatientCreatedTask task) {
            // Identical in every step to discontinuePatientCreatedTask except for the endpoint
            // name.
            IWebService<SuccessResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            baseUrl += "_2019";
            urlBuilder.encodedPath(baseUrl);
            // For index 3 and base B, this gives B_2019/3/submitPatientCreatedTask.
            String endpoint = "{PatientIndex}/submitPatientCreatedTask";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patient));

            // The task object is sent whole; no field of it is read or checked here.
            service.addParameter("Task", task);

            return service;
        }

        /**
         * Gets the web service to call GetProgressData
         */
        @Override
        public IWebService<TaskProgressResponse> getProgressData(PatientContext patient, int days, String clientDate) {
            // Requests progress data for a span of days, measured relative to a date string the
            // caller supplies.
            IWebService<TaskProgressResponse> service = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patient != null) {
                if (patient.getPatient() != null)
                    baseUrl = patient.getPatient().getUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(baseUrl) && patient.getUser() != null)
                    baseUrl = patient.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl))
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            baseUrl += "_2019";
            urlBuilder.encodedPath(baseUrl);
            // The endpoint name starts with an uppercase letter and is kept that way, so index 3
            // gives B_2019/3/GetProgressData.
            String endpoint = "{PatientIndex}/GetProgressData";
            if (patient != null && patient.getPatient() instanceof IPEPatientIndex)
                endpoint = endpoint.replace("{PatientIndex}",
                        ((IPEPatientIndex)patient.getPatient()).getIndex() + "");
            urlBuilder.appendEncodedPath(endpoint);
            service.setUrl(urlBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            service.setAuthorization("MyChart " + patient.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patient.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into TaskProgressResponse.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TaskProgressResponse.class, patient));

            // Days is an int sent without range checks. ClientDate is the caller's string, so this
            // class imposes no date format.
            service.addParameter("Days", days);
            service.addParameter("ClientDate", clientDate);

            return service;
        }

    }
}
