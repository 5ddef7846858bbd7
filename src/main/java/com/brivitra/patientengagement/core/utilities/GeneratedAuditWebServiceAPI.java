/*
 * Builds the web request that submits a list of audit log entries for a user. getInstance creates
 * one shared implementation on first use and returns it after that. The implementation takes the
 * base URL from the user or from the global UrlProvider, adds the audit path, and sets the user
 * agent, the authorization and the locale, device and website headers. It then sets JSON request
 * and response processors, adds the entries as the only parameter, and returns the configured
 * request.
 */
package com.brivitra.patientengagement.core.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.UserContext;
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

/**
 * Generated code for AuditWebServiceAPI.
 */
class GeneratedAuditWebServiceAPI {

    /**
     * Created on the first getInstance call and reused for every later one.
     */
    private static IAuditWebServiceAPI instance;

    static IAuditWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new AuditWebServiceAPIImpl();
        }
        return instance;
    }

    private static class AuditWebServiceAPIImpl implements IAuditWebServiceAPI {

        @Override
        public IWebService<Void> submitAuditLogEntries(UserContext context, List<AuditUtil.E1MAuditLogEntry> entries) {
            IWebService<Void> webService = new WebService<>(false);
            Uri.Builder urlBuilder = new Uri.Builder();
            // The base URL is the user's Interconnect URL, or the global UrlProvider's when the user
            // has none.
            String baseUrl = null;
            if (context != null && context.getUser() != null) {
                baseUrl = context.getUser().getUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            urlBuilder.encodedPath(baseUrl + "_2019");
            urlBuilder.appendEncodedPath("Audit/SubmitAuditLogEntries");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The header value is "MyChart " followed by the user's MyChart token.
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            // Request Processor
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));

            // Response Processor
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Void.class, context));

            // The entries go out under the single parameter name "Entries".
            webService.addParameter("Entries", entries);
            return webService;
        }
    }
}
