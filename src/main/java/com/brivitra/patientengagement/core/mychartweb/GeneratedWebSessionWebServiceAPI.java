/*
 * Builds, without sending, the web service calls that ask the server for a MyChart login token or
 * a MyChart URL, each in a patient-context form and a user-context form. getInstance hands out one
 * lazily created implementation. Every method resolves a base Interconnect URL (patient, then
 * user, then the global UrlProvider), appends a version suffix and an endpoint path, then sets the
 * user agent, MyChart authorization, locale, device and website headers, the JSON request and
 * response processors, and the body parameters. The caller receives the configured IWebService and
 * runs it.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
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

import java.util.List;

public class GeneratedWebSessionWebServiceAPI {

    /**
     * The single implementation, created on the first getInstance call and reused afterwards.
     */
    private static IWebSessionWebServiceAPI instance;

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static IWebSessionWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new WebSessionWebServiceAPIImpl();
        }
        return instance;
    }

    /**
     * The four methods share one build sequence and differ only in how the base URL is found, the
     * version suffix, the endpoint path and the parameter set.
     */
    private static class WebSessionWebServiceAPIImpl implements IWebSessionWebServiceAPI {

        @Override
        public IWebService<GetLoginTokenResponse> getLoginToken(PatientContext context, String mode, List<Parameter> parameters, String access, String websiteName, boolean isExternal, String orgId) {
            IWebService<GetLoginTokenResponse> service = new WebService<>(false);
            

            Uri.Builder uriBuilder = new Uri.Builder();

            // The patient's own Interconnect URL is tried first; the user's URL is used only when
            // the patient has none (null or empty).
            String baseUrl = null;
            if (context != null) {
                if (context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            uriBuilder.encodedPath(((StringUtils.isNullOrEmpty(baseUrl))? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl) + "_2015");
            // The "{PatientIndex}" placeholder is replaced by the index only when the patient is
            // an IPEPatientIndex; otherwise the path keeps the placeholder text unchanged.
            uriBuilder.appendEncodedPath((context != null && context.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/GetMyChartLoginToken".replace("{PatientIndex}", ""+((IPEPatientIndex) context.getPatient()).getIndex()) : "{PatientIndex}/GetMyChartLoginToken");
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The context, its user and its organization are dereferenced from here on, so they
            // must be non-null even though the URL lookup above tolerates a null context.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale() );
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId() );
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName() );
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON reply is parsed into GetLoginTokenResponse, and the context is passed along
            // to the response processor.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetLoginTokenResponse.class, context));

            // The string names given here become the request's JSON keys; the Parameter list is
            // added as one value under "Parameters".
            service.addParameter("Mode", mode);
            service.addParameter("Parameters", parameters);
            service.addParameter("Access", access);
            service.addParameter("WebsiteName", websiteName);
            service.addParameter("IsExternal", isExternal);
            service.addParameter("OrgID", orgId);

            return service;
        }

        @Override
        public IWebService<GetLoginTokenResponse> getLoginToken(UserContext context, String mode, List<Parameter> parameters, String access, String websiteName, boolean isExternal, String orgId) {
            IWebService<GetLoginTokenResponse> service = new WebService<>(false);
            

            Uri.Builder uriBuilder = new Uri.Builder();

            // A user context has no patient, so only the user's URL is consulted before falling
            // back to the global UrlProvider.
            String baseUrl = null;
            if (context != null) {
                if (StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            // The user-context token call uses the "_2018" suffix and the
            // GetMyChartLoginTokenForNpp endpoint, with no patient index segment.
            uriBuilder.encodedPath(((StringUtils.isNullOrEmpty(baseUrl))? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl) + "_2018");
            uriBuilder.appendEncodedPath("GetMyChartLoginTokenForNpp");
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale() );
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId() );
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName() );
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetLoginTokenResponse.class, context));

            // The same six parameters as in the patient form are sent, so the server sees one body
            // shape for both token endpoints.
            service.addParameter("Mode", mode);
            service.addParameter("Parameters", parameters);
            service.addParameter("Access", access);
            service.addParameter("WebsiteName", websiteName);
            service.addParameter("IsExternal", isExternal);
            service.addParameter("OrgID", orgId);

            return service;
        }

        @Override
        public IWebService<GetMyChartUrlResponse> getMyChartUrl(PatientContext context, String mode, String websiteName, String access, List<Parameter> parameters) {
            IWebService<GetMyChartUrlResponse> service = new WebService<>(false);
            

            Uri.Builder uriBuilder = new Uri.Builder();

            // The URL is resolved exactly as in the patient-context token call, but with the
            // "_2018" suffix and the GetMyChartUrl endpoint.
            String baseUrl = null;
            if (context != null) {
                if (context.getPatient() != null) {
                    baseUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            uriBuilder.encodedPath(((StringUtils.isNullOrEmpty(baseUrl))? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl) + "_2018");
            uriBuilder.appendEncodedPath("GetMyChartUrl");
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale() );
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId() );
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName() );
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into GetMyChartUrlResponse, which holds the redirect URL, the
            // allowed hosts and the launch-outside-app flag.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetMyChartUrlResponse.class, context));

            // Unlike the token calls, the URL calls send no "IsExternal" or "OrgID" parameters.
            service.addParameter("Mode", mode);
            service.addParameter("WebsiteName", websiteName);
            service.addParameter("Access", access);
            service.addParameter("Parameters", parameters);

            return service;
        }

        @Override
        public IWebService<GetMyChartUrlResponse> getMyChartUrl(UserContext context, String mode, String websiteName, String access, List<Parameter> parameters) {
            IWebService<GetMyChartUrlResponse> service = new WebService<>(false);
            

            Uri.Builder uriBuilder = new Uri.Builder();

            // This form uses the same user-then-global URL fallback as the user-context token call
            // and the same endpoint as the patient-context URL call.
            String baseUrl = null;
            if (context != null) {
                if (StringUtils.isNullOrEmpty(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }
            uriBuilder.encodedPath(((StringUtils.isNullOrEmpty(baseUrl))? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : baseUrl) + "_2018");
            uriBuilder.appendEncodedPath("GetMyChartUrl");
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale() );
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId() );
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName() );
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetMyChartUrlResponse.class, context));

            service.addParameter("Mode", mode);
            service.addParameter("WebsiteName", websiteName);
            service.addParameter("Access", access);
            service.addParameter("Parameters", parameters);

            return service;
        }
    }
}
