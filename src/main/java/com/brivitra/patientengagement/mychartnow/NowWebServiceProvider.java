/*
 * Builds the web request that fetches the current NOW context (a NowInfo) for a patient.
 * getInstance lazily creates one default implementation and keeps it in a static field.
 * createRequest picks a base URL, adds the patient-index path, then sets authorization, headers,
 * JSON processors and the feature parameter. It returns the request unexecuted, so the caller
 * attaches listeners and calls execute, as fetchNowInfo does.
 */
package com.brivitra.patientengagement.mychartnow;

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
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * A helper class used to get the NowWebService instance with internal default values.
 */
public class NowWebServiceProvider {

    /**
     * Created on the first getInstance call and then reused by every later caller.
     */
    private static NowWebService instance;

    /**
     * Returns the shared NowWebService instance.
     * @return the shared instance.
     */
    public static NowWebService getInstance() {
        if (instance == null) {
            instance = new DefaultNowWebService();
        }

        return instance;
    }

    private static class DefaultNowWebService implements NowWebService {

        @Override
        public IWebService<NowInfo> createRequest(PatientContext patientContext,
                                                  boolean includeNonOriginalFeatures) {
            IWebService<NowInfo> request = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            //Start with the patient's Interconnect endpoint, then the user's
            String baseUrl = null;
            // Base URL fallback: the patient's Interconnect URL, then the user's if that is null
            // or empty, then the UrlProvider default if both are.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isNullOrEmpty(baseUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : baseUrl;

            // encodedPath takes the base as already encoded, and the suffix is joined straight
            // onto its text, so a base "X" becomes "X_2018".
            uriBuilder.encodedPath(baseUrl + "_2018");

            String path = "{PatientIndex}/Now/GetCurrentContext";
            // The placeholder is filled only when the patient exposes an index, e.g. index 3 gives
            // "3/Now/GetCurrentContext"; otherwise "{PatientIndex}" stays in the path as written.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getIndex() + "");
            }

            uriBuilder.appendEncodedPath(path);

            request.setUrl(uriBuilder.build().toString());

            request.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());

            // The MyChart token goes in the Authorization header behind the "MyChart " scheme
            // prefix.
            request.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));

            request.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            request.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));

            // The JSON response is parsed into a NowInfo, and the processor also receives the
            // patient context.
            request.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, NowInfo.class, patientContext));

            // fetchNowInfo passes true here.
            request.addParameter("IncludeNonOriginalFeatures", includeNonOriginalFeatures);

            return request;
        }
    }
}
