/*
 * Supplies one shared, lazily created CovidStatusRequest whose default implementation builds a
 * JSON web request for the infection-control COVID status endpoint. The base URL comes from the
 * patient, then the user, then the app-wide URL provider. A versioned suffix and a patient-index
 * path are added to it. The user agent, authorization token, locale, device ID and website-name
 * headers are then taken from the context. The caller receives a configured request that has not
 * been run, and must attach listeners and execute it.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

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
import com.brivitra.patientengagement.infectioncontrol.data.CovidStatus;

public class CovidStatusRequestProvider {

    /**
     * Null until the first getInstance call; after that, every caller shares the same object.
     */
    private static CovidStatusRequest instance = null;

    /**
     * Creates the default implementation on the first call and returns that same object on every
     * later call.
     */
    public static CovidStatusRequest getInstance() {
        if (instance == null) {
            instance = new DefaultCovidStatusRequest();
        }

        return instance;
    }

    private static class DefaultCovidStatusRequest implements CovidStatusRequest {
        @Override
        public IWebService<CovidStatus> createRequest(PatientContext ptContext, String platform) {
            IWebService<CovidStatus> request = new WebService<>(true);

            Uri.Builder requestUrlBuilder = new Uri.Builder();
            String interconnectInstanceBaseUrl = null;

            // First, check if we need to use a special interconnect url
            if(ptContext != null) {
                if (ptContext.getPatient() != null) {
                    interconnectInstanceBaseUrl = ptContext.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectInstanceBaseUrl)) {
                    if (ptContext.getUser() != null) {
                        interconnectInstanceBaseUrl = ptContext.getUser().getUrl(UrlType.Interconnect);
                    }
                }
            }

            // Use the interconnect settings above or the standard interconnect url.
            String interconnectUrlToUse = StringUtils.isNullOrEmpty(interconnectInstanceBaseUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectInstanceBaseUrl;
            // The suffix is joined to the base string with no separator, so a base of X becomes
            // X_2020.
            requestUrlBuilder.encodedPath(interconnectUrlToUse + "_2020");
            // Only a patient implementing IPEPatientIndex supplies an index; any other patient, or
            // a null context, leaves the value null.
            final String PATIENT_INDEX_VALUE = ptContext != null && ptContext.getPatient() instanceof IPEPatientIndex ? String.valueOf(((IPEPatientIndex) ptContext.getPatient()).getIndex()) : null;

            StringBuilder encodedPath = new StringBuilder();
            String path;
            // Contextual
            encodedPath.append("{PatientIndex}/InfectionControl/GetCovidStatus");

            // With index 3 the path becomes 3/InfectionControl/GetCovidStatus; without an index
            // the template text is appended unchanged.
            if (PATIENT_INDEX_VALUE != null) {
                path = encodedPath.toString().replace("{PatientIndex}", PATIENT_INDEX_VALUE);
            }
            else {
                path = encodedPath.toString();
            }
            // Appending adds the path after the versioned base, joining the two with a slash.
            requestUrlBuilder.appendEncodedPath(path);

            request.setUrl(requestUrlBuilder.build().toString());
            request.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            request.setAuthorization("MyChart " + ptContext.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", ptContext.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", ptContext.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", ptContext.getOrganization().getWebsiteName());

            // Requests are encoded as JSON, and the response processor uses CovidStatus.class and
            // the context to parse the reply.
            request.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            request.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, CovidStatus.class, ptContext));

            // The platform value passed by the caller is added as a request parameter.
            request.addParameter("Platform", platform);

            return request;
        }
    }

}
