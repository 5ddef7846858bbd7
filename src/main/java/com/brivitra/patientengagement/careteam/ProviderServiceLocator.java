/*
 * Builds ready-to-run web requests for the care-team provider lists and provider bio details,
 * behind a lazily created shared instance. Each method resolves a base URL from the most specific
 * context that has one, then appends a version suffix and an endpoint path with the patient index
 * filled in. It then sets the user agent, authorization, headers, JSON processors and query
 * parameters on a new WebService. The methods only configure the request and return it; executing
 * it and reading the typed response is left to the caller. The five methods differ only in suffix,
 * path, response type and parameters.
 */
package com.brivitra.patientengagement.careteam;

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

/**
 * Service locator for the ProviderService.
 */

public class ProviderServiceLocator {
    /**
     * Once created, this instance is shared by all callers and is never reset here.
     */
    private static ProviderService instance;

    /**
     * Creates the default implementation on the first call and returns that same object on every
     * later call.
     */
    public static ProviderService getInstance(){
        if (instance == null){
            instance = new DefaultProviderService();
        }
        return instance;
    }

    /**
     * Its methods read the context's user and organization for authorization and headers without
     * checking them, so a context that has both is expected.
     */
    private static class DefaultProviderService implements ProviderService {

        /**
         * @param patientContext the context of the current patient.
         * @param sources an array of source strings used to filter the providers.
         * @param actions an array of action strings used to filter the providers.
         * @param showExternal a boolean to determine the use of external providers.
         * @return an IWebService object to be executed to retrieve an OutpatientProvidersResponse.
         */
        @Override
        public IWebService<OutpatientProvidersResponse> getProviders(PatientContext patientContext, String[] sources, String[] actions, boolean showExternal){
            IWebService<OutpatientProvidersResponse> result;

            // A fresh request object is made on each call, so two calls never share headers or
            // parameters.
            result = new WebService<>(false);
            Uri.Builder endpoint = new Uri.Builder();

            // The base URL comes from the patient first, and from the user only when the patient
            // gives none; a null or empty URL counts as none.
            String url = null;
            if(patientContext != null) {
                if (patientContext.getPatient() != null) {
                    url = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && patientContext.getUser() != null) {
                    url = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }

            // If no context object supplied a URL, the app-wide URL provider supplies the default.
            url = StringUtils.isNullOrEmpty(url) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : url;
            // The suffix is attached directly to the base with no separator. For base B and
            // patient index 3, the final string is B_2016/3/ClinicalInfo/GetProviders.
            url += "_2016";
            // The builder has no scheme or authority, so the whole base URL is kept as an
            // already-encoded path and comes back unchanged from build().
            endpoint.encodedPath(url);

            // If the patient does not implement the index interface, the placeholder text stays in
            // the path as written.
            String path = "{PatientIndex}/ClinicalInfo/GetProviders";
            if (patientContext != null) {
                Object patient = patientContext.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    IPEPatientIndex patientIndex = (IPEPatientIndex) patient;
                    // Concatenating with an empty string converts the index to text, whatever its
                    // type.
                    path = path.replace("{PatientIndex}", "" + patientIndex.getIndex());
                }
            }
            // appendEncodedPath adds a slash between the base and this path and does not re-encode
            // it.
            endpoint.appendEncodedPath(path);

            result.setUrl(endpoint.build().toString());
            result.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The authorization value is a fixed scheme word, a space, and the user's token of the
            // chosen type.
            result.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            result.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            result.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            result.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            // The JSON request and response processors are set together; the response processor is
            // given the target class and the context, so the body parses into
            // OutpatientProvidersResponse.
            result.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            result.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, OutpatientProvidersResponse.class, patientContext));

            // Parameter keys are sent exactly as spelled, including the lower-case showExternal,
            // so renaming a key changes the request.
            result.addParameter("Sources", sources);
            result.addParameter("Actions", actions);
            result.addParameter("showExternal", showExternal);
            return result;
        }

        /**
         * Builds the request for the providers of one encounter, parsed into
         * EncounterProvidersResponse.
         */
        @Override
        public IWebService<EncounterProvidersResponse> getEncounterProviders(EncounterContext context,
                                                                             String nowEncounterCSN,
                                                                             String nowEncounterUCI,
                                                                             boolean shouldGetRTLSProviders){
            IWebService<EncounterProvidersResponse> result;

            result = new WebService<>(false);
            Uri.Builder endpoint = new Uri.Builder();

            // The lookup widens step by step: encounter URL, then patient URL, then user URL. Each
            // step is tried only while the URL so far is null or empty.
            String url = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    url = context.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getPatient() != null) {
                    url = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getUser() != null) {
                    url = context.getUser().getUrl(UrlType.Interconnect);
                }
            }

            url = StringUtils.isNullOrEmpty(url) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : url;
            // This endpoint takes the _2019 suffix; its 2018 twin below is identical apart from
            // the suffix and response class. For base B and index 3, the URL is
            // B_2019/3/ClinicalInfo/GetEncounterSpecificProviders.
            url += "_2019";
            endpoint.encodedPath(url);

            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviders";
            if (context != null) {
                // The patient index comes from the encounter context's patient, not from the
                // encounter itself.
                Object patient = context.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    IPEPatientIndex patientIndex = (IPEPatientIndex) patient;
                    path = path.replace("{PatientIndex}", "" + patientIndex.getIndex());
                }
            }
            endpoint.appendEncodedPath(path);

            result.setUrl(endpoint.build().toString());
            result.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // Authorization and headers are built the same way as for the outpatient list, from
            // the context's user and organization.
            result.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            result.addHeader("X-Epic-Locale", context.getUser().getLocale());
            result.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            result.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            result.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            result.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EncounterProvidersResponse.class, context));

            // The two identifiers and the flag go out under these keys with no checks here, so
            // validating them is up to the caller.
            result.addParameter("NowEncounterCSN", nowEncounterCSN);
            result.addParameter("NowEncounterUCI", nowEncounterUCI);
            result.addParameter("ShouldGetRTLSProviders", shouldGetRTLSProviders);
            return result;
        }

        /**
         * Same request as getEncounterProviders except for the _2018 suffix and the
         * EncounterProviders2018Response body, so a change to one usually needs the same change in
         * the other.
         */
        @Override
        public IWebService<EncounterProviders2018Response> getEncounterProvidersFor2018(EncounterContext context,
                                                                             String nowEncounterCSN,
                                                                             String nowEncounterUCI,
                                                                             boolean shouldGetRTLSProviders){
            IWebService<EncounterProviders2018Response> result;

            result = new WebService<>(false);
            Uri.Builder endpoint = new Uri.Builder();

            String url = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    url = context.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getPatient() != null) {
                    url = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getUser() != null) {
                    url = context.getUser().getUrl(UrlType.Interconnect);
                }
            }

            url = StringUtils.isNullOrEmpty(url) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : url;
            // For base B and index 3, this yields
            // B_2018/3/ClinicalInfo/GetEncounterSpecificProviders: the same path as the newer call
            // with a different suffix.
            url += "_2018";
            endpoint.encodedPath(url);

            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviders";
            if (context != null) {
                Object patient = context.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    IPEPatientIndex patientIndex = (IPEPatientIndex) patient;
                    path = path.replace("{PatientIndex}", "" + patientIndex.getIndex());
                }
            }
            endpoint.appendEncodedPath(path);

            result.setUrl(endpoint.build().toString());
            result.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            result.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            result.addHeader("X-Epic-Locale", context.getUser().getLocale());
            result.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            result.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            result.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Parsing targets the 2018 response class, whose provider array holds
            // EncounterSpecificListableProvider2018 items.
            result.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EncounterProviders2018Response.class, context));

            result.addParameter("NowEncounterCSN", nowEncounterCSN);
            result.addParameter("NowEncounterUCI", nowEncounterUCI);
            result.addParameter("ShouldGetRTLSProviders", shouldGetRTLSProviders);
            return result;
        }

        /**
         * Builds the request for one provider's bio on an encounter; the URL lookup and headers
         * match the encounter list calls.
         */
        @Override
        public IWebService<ProviderBioDetailsResponse> getEncounterProviderBioDetails(EncounterContext context,
                                                                                      String nowEncounterCsn,
                                                                                      String nowEncounterUci,
                                                                                      String providerId){
            IWebService<ProviderBioDetailsResponse> result;

            result = new WebService<>(false);
            Uri.Builder endpoint = new Uri.Builder();

            String url = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    url = context.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getPatient() != null) {
                    url = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getUser() != null) {
                    url = context.getUser().getUrl(UrlType.Interconnect);
                }
            }

            url = StringUtils.isNullOrEmpty(url) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : url;
            // With the _2019 suffix, base B and index 3 give
            // B_2019/3/ClinicalInfo/GetEncounterSpecificProviderBioDetails.
            url += "_2019";
            endpoint.encodedPath(url);

            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviderBioDetails";
            if (context != null) {
                Object patient = context.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    IPEPatientIndex patientIndex = (IPEPatientIndex) patient;
                    path = path.replace("{PatientIndex}", "" + patientIndex.getIndex());
                }
            }
            endpoint.appendEncodedPath(path);

            result.setUrl(endpoint.build().toString());
            result.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            result.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            result.addHeader("X-Epic-Locale", context.getUser().getLocale());
            result.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            result.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            result.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Both bio calls parse into ProviderBioDetailsResponse, which holds a single provider
            // under the Provider key.
            result.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProviderBioDetailsResponse.class, context));

            result.addParameter("NowEncounterCSN", nowEncounterCsn);
            result.addParameter("NowEncounterUCI", nowEncounterUci);
            // The provider ID takes the place of the list calls' boolean flag and names which
            // provider's bio to fetch.
            result.addParameter("ProviderID", providerId);
            return result;
        }

        /**
         * Mirrors getEncounterProviderBioDetails with the _2018 suffix; both calls use the same
         * response class.
         */
        @Override
        public IWebService<ProviderBioDetailsResponse> getEncounterProviderBioDetailsFor2018(EncounterContext context,
                                                                                      String nowEncounterCsn,
                                                                                      String nowEncounterUci,
                                                                                      String providerId){
            IWebService<ProviderBioDetailsResponse> result;

            result = new WebService<>(false);
            Uri.Builder endpoint = new Uri.Builder();

            String url = null;
            if(context != null) {
                if (context.getEncounter() != null) {
                    url = context.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getPatient() != null) {
                    url = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url) && context.getUser() != null) {
                    url = context.getUser().getUrl(UrlType.Interconnect);
                }
            }

            url = StringUtils.isNullOrEmpty(url) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : url;
            // Base B and index 3 give
            // B_2018/3/ClinicalInfo/GetEncounterSpecificProviderBioDetails.
            url += "_2018";
            endpoint.encodedPath(url);

            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviderBioDetails";
            if (context != null) {
                Object patient = context.getPatient();
                if (patient instanceof IPEPatientIndex) {
                    IPEPatientIndex patientIndex = (IPEPatientIndex) patient;
                    path = path.replace("{PatientIndex}", "" + patientIndex.getIndex());
                }
            }
            endpoint.appendEncodedPath(path);

            result.setUrl(endpoint.build().toString());
            result.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            result.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            result.addHeader("X-Epic-Locale", context.getUser().getLocale());
            result.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            result.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            result.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            result.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProviderBioDetailsResponse.class, context));

            // These are the same three parameter keys as in the newer bio call.
            result.addParameter("NowEncounterCSN", nowEncounterCsn);
            result.addParameter("NowEncounterUCI", nowEncounterUci);
            result.addParameter("ProviderID", providerId);
            return result;
        }
    }
}
