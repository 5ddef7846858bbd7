/*
 * Builds configured web service objects for the three test results requests. Each method resolves
 * a base URL from the most specific context holder that has one, falls back to the app-wide URL
 * provider, fills the patient index into the path, then sets the user agent, authorization,
 * locale, device and website headers plus the request and response processors. The incremental and
 * encounter requests use a base with a _2017 suffix, a JSON request format and added parameters,
 * while the plain list request is a GET. A single implementation is created lazily and shared
 * through getInstance.
 */
package com.brivitra.patientengagement.testresults;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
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
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

public class TestResultsWebRequestsProvider {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static TestResultsWebRequests instance;

    public static TestResultsWebRequests getInstance() {
        if (instance == null) {
            instance = new TestResultsWebRequestsImpl();
        }
        return instance;
    }

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    private static class TestResultsWebRequestsImpl implements TestResultsWebRequests {

        @Override
        public IWebService<TestResultListResponse> getTestResultList(PatientContext pContext) {
            IWebService<TestResultListResponse> service = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            // Base URL precedence: the patient's Interconnect URL, then the user's when the
            // patient's is null or empty, then the global provider's.
            String baseUrl = null;
            if (pContext != null) {
                if (pContext.getPatient() != null) {
                    baseUrl = pContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && pContext.getUser() != null) {
                    baseUrl = pContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            // The fallback applies when neither the patient nor the user gave a non-empty URL,
            // including when the context itself is null.
            baseUrl = "" + (StringUtils.isNullOrEmpty(baseUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl);
            // The base is set as an already encoded path, so it is not escaped again.
            uriBuilder.encodedPath(baseUrl);

            // If the patient does not implement IPEPatientIndex, the placeholder text stays in the
            // path unchanged; for index 3 the path becomes 3/testList/.
            String path = "{PatientIndex}/testList/";
            // Fill in the patient index when the patient provides one
            if (pContext != null && pContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", "" + ((IPEPatientIndex) pContext.getPatient()).getIndex());
            }
            // appendEncodedPath adds the path after the base with a separator and without
            // re-encoding it.
            uriBuilder.appendEncodedPath(path);
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // From here on the context, its user and its organization are dereferenced directly,
            // so callers must pass a non-null context that holds both.
            service.setAuthorization("MyChart " + pContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", pContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", pContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", pContext.getOrganization().getWebsiteName());
            // The list request is a GET and takes no parameters.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            // The response is parsed as JSON into TestResultListResponse, with the context handed
            // to the processor.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TestResultListResponse.class, pContext));
            return service;
        }

        @Override
        public IWebService<TestResultListResponse> getIncrementalTestResults(PatientContext pContext, IncrementalLoadingTracker[] trackers, boolean isAdvancedAccess, boolean loadCachedH2GData) {
            IWebService<TestResultListResponse> service = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUrl = null;
            if (pContext != null) {
                if (pContext.getPatient() != null) {
                    baseUrl = pContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && pContext.getUser() != null) {
                    baseUrl = pContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            // The _2017 suffix is appended to whichever base wins and joins its last segment, so a
            // base ending in api becomes api_2017.
            baseUrl = (StringUtils.isNullOrEmpty(baseUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl) + "_2017";
            uriBuilder.encodedPath(baseUrl);

            // Incremental loads use the TestResults/List path instead of testList.
            String path = "{PatientIndex}/TestResults/List";
            // Fill in the patient index when the patient provides one
            if (pContext != null && pContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", "" + ((IPEPatientIndex) pContext.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(path);
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + pContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", pContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", pContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", pContext.getOrganization().getWebsiteName());
            // JSON request format, matching the parameters added below, unlike the GET of the
            // plain list.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TestResultListResponse.class, pContext));
            // The trackers go out as nextLabMaps, and the advanced access flag goes out under the
            // name showExternal.
            service.addParameter("nextLabMaps", trackers);
            service.addParameter("showExternal", isAdvancedAccess);
            service.addParameter("loadCachedH2GData", loadCachedH2GData);
            return service;
        }

        @Override
        public IWebService<TestResultListResponse> getEncounterTestResults(EncounterContext context, IncrementalLoadingTracker[] trackers, boolean isAdvancedAccess, String nowEncounterCSN, String nowEncounterUCI, boolean loadCachedH2GData) {
            IWebService<TestResultListResponse> service = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            // Precedence here starts one level narrower: the encounter's URL, then the patient's,
            // then the user's, then the global provider's.
            String baseUrl = null;
            if (context != null) {
                if (context.getEncounter() != null) {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            baseUrl = (StringUtils.isNullOrEmpty(baseUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl) + "_2017";
            uriBuilder.encodedPath(baseUrl);

            // The patient index comes from the encounter context's patient, just as in the
            // patient-only requests.
            String path = "{PatientIndex}/TestResults/List";
            // Fill in the patient index when the patient provides one
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", "" + ((IPEPatientIndex) context.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(path);
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // Context, user and organization must be non-null here even though URL resolution
            // tolerated nulls.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TestResultListResponse.class, context));
            service.addParameter("nextLabMaps", trackers);
            service.addParameter("showExternal", isAdvancedAccess);
            // These two add the current encounter's identifiers on top of the incremental
            // parameters; their names are capitalized, unlike the others.
            service.addParameter("NowEncounterCSN", nowEncounterCSN);
            service.addParameter("NowEncounterUCI", nowEncounterUCI);
            service.addParameter("loadCachedH2GData", loadCachedH2GData);
            return service;
        }
    }
}
