/*
 * Builds ready-to-send JSON web-service requests that fetch an extensible link, returned as a
 * WebUrl, for either a patient or an encounter. getInstance hands out one shared implementation.
 * Each factory method picks an interconnect base URL from the most specific context object that
 * has one, falling back to UrlProvider. It then adds a fixed suffix and an endpoint path carrying
 * the patient index. Finally it sets the user agent, the token authorization and the locale,
 * device and website headers from the context, plus JSON request and response processors.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.WebUrl;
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
 * Generated code for InlineEducationWebServiceAPI.
 */
public class GeneratedInlineEducationWebServiceAPI {
    /**
     * Shared implementation, created on the first getInstance call and reused by every later call.
     */
    private static IInlineEducationWebServiceAPI instance;

    /**
     * Lazily creates the implementation on first use, so every call after that returns the same
     * object.
     */
    public static IInlineEducationWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new InlineEducationWebServiceAPIImpl();
        }
        return instance;
    }

    private static class InlineEducationWebServiceAPIImpl implements IInlineEducationWebServiceAPI {

        @Override
        public IWebService<WebUrl> createPatientService(PatientContext context) {

            IWebService<WebUrl> webService = new WebService<>(false);
            Uri.Builder urlBuilder = new Uri.Builder();
            // Stays null until a context object supplies a URL; the order tried is patient, then
            // user, then the global provider.
            String baseUrl = null;
            if(context != null)
            {
                if(context.getPatient() != null)
                {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                // The user is consulted only when the patient is absent or gave a null or empty
                // URL.
                if(StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null)
                {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            // Reached when the context is null or neither the patient nor the user had a URL.
            if(StringUtils.isNullOrEmpty(baseUrl))
            {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The suffix is appended to whichever base was chosen, including the provider
            // fallback.
            baseUrl += "_2016";
            urlBuilder.encodedPath(baseUrl);
            // The placeholder is replaced only when the patient implements IPEPatientIndex;
            // otherwise the literal placeholder segment stays in the path. For example, an index
            // of 3 yields "3/Extensibility/GetExtensibleLink".
            String endpointPath = "{PatientIndex}/Extensibility/GetExtensibleLink";
            if(context != null && context.getPatient() instanceof IPEPatientIndex) {
                endpointPath = endpointPath.replace("{PatientIndex}", "" + ((IPEPatientIndex)context.getPatient()).getIndex());
            }
            // Appended without further encoding after the base path set above.
            urlBuilder.appendEncodedPath(endpointPath);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // Unlike the URL lookup above, these lines require a non-null context, user and
            // organization.
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            // Request Processor
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));

            // Response Processor
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, WebUrl.class, context));

            return webService;
        }
        /**
         * Same request shape as the patient variant; only the base URL lookup differs, trying the
         * encounter first.
         */
        @Override
        public IWebService<WebUrl> createEncounterService(EncounterContext context) {

            IWebService<WebUrl> webService = new WebService<>(false);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if(context != null)
            {
                if(context.getEncounter() != null)
                {
                    baseUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                // Falls back to the patient only when the encounter was absent or gave a null or
                // empty URL.
                if(StringUtils.isNullOrEmpty(baseUrl) && context.getPatient() != null)
                {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if(StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null)
                {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if(StringUtils.isNullOrEmpty(baseUrl))
            {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            baseUrl += "_2016";
            urlBuilder.encodedPath(baseUrl);
            String endpointPath = "{PatientIndex}/Extensibility/GetExtensibleLink";
            // The index still comes from the patient, not the encounter, so an encounter-only
            // context leaves the placeholder in place.
            if(context != null && context.getPatient() instanceof IPEPatientIndex) {
                endpointPath = endpointPath.replace("{PatientIndex}", "" + ((IPEPatientIndex)context.getPatient()).getIndex());
            }
            urlBuilder.appendEncodedPath(endpointPath);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            // Request Processor
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));

            // Response Processor
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, WebUrl.class, context));

            return webService;
        }
    }
}
