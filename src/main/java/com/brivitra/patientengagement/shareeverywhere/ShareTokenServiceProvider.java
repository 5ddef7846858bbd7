/*
 * Lazily creates one shared ShareTokenApi implementation and builds the web request that asks the
 * server for a Share Everywhere token. requestShareToken resolves a base URL and appends the token
 * path for the patient. It then sets the user agent, authorization and headers from the patient
 * context, sets up JSON request and ShareTokenInfo response processing, and adds the accessor name
 * as a parameter. The returned service is not started here; the caller attaches listeners and
 * executes it.
 */
package com.brivitra.patientengagement.shareeverywhere;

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

/**
 * Provides access to a service that manages Share Everywhere tokens.
 */
public class ShareTokenServiceProvider {

    /**
     * Created on the first getService call and reused by each later call.
     */
    private static ShareTokenApi service;

    /**
     * Get an instance of the service that manages Share Everywhere tokens. If the service is not yet
     * initialized, it will be lazily instantiated.
     * @return The service.
     */
    public static ShareTokenApi getService() {
        if (service == null) {
            service = new ShareTokenWebService();
        }
        return service;
    }

    private static class ShareTokenWebService implements ShareTokenApi {
        @Override
        public IWebService<ShareTokenInfo> requestShareToken(PatientContext patientContext, String accessorName) {
            IWebService<ShareTokenInfo> service = new WebService<ShareTokenInfo>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            // The base URL is the first non-empty one of the patient's Interconnect URL, the
            // user's Interconnect URL, and the app-wide one from UrlProvider.
            String interconnectURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    interconnectURL = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(interconnectURL) && patientContext.getUser() != null) {
                    interconnectURL = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            interconnectURL = StringUtils.isNullOrEmpty(interconnectURL) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectURL;
            // The suffix is added to the base before it becomes the encoded path, so a base ending
            // in /Interconnect gives a path ending in /Interconnect_2017.
            String minimumUrl = interconnectURL + "_2017";
            uriBuilder.encodedPath(minimumUrl);

            // For an indexed patient with index 3, the path becomes
            // 3/ShareEverywhere/GetShareToken; any other patient leaves the {PatientIndex}
            // placeholder in the path as written.
            String partialPath = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex
                                 ? "{PatientIndex}/ShareEverywhere/GetShareToken".replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getIndex())
                                 : "{PatientIndex}/ShareEverywhere/GetShareToken";
            uriBuilder.appendEncodedPath(partialPath);
            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // These header lines need a non-null patient context that carries a user and an
            // organization.
            String authorization = "MyChart " + patientContext.getUser().getToken(TokenType.MyChart);
            service.setAuthorization(authorization);
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getShortName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON response is turned into a ShareTokenInfo using the patient context, which
            // the caller's completion listener then casts and reads.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ShareTokenInfo.class, patientContext));

            service.addParameter("AccessorName", accessorName);

            return service;
        }
    }
}
