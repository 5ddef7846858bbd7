/*
 * Builds the request for an encounter's problem list. getProvider lazily creates one shared
 * default implementation. That implementation resolves a base Interconnect URL from the context,
 * appends the patient index and the endpoint path, and sets the authorization, the locale, device
 * and website headers, and the JSON request and response processors. The caller adds parameters
 * and executes the returned request.
 */
package com.brivitra.patientengagement.problemlist;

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
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;

public class ProblemListWebServiceProvider {

    private static ProblemListWebService instance;

    /**
     * Creates the default implementation on the first call and returns that same instance on every
     * later call.
     */
    public static ProblemListWebService getProvider() {
        if (instance == null) {
            instance = new DefaultProblemListWebService();
        }
        return instance;
    }

    private static class DefaultProblemListWebService implements ProblemListWebService {

        @Override
        public IWebService<EncounterSpecificProblemArray> createEncounterProblemRequest(EncounterContext context) {

            IWebService<EncounterSpecificProblemArray> webService = new WebService<>(false);

            Uri.Builder b = new Uri.Builder();

            // Takes the base URL from the most specific source that has one: the encounter, then
            // the patient, then the user. The global UrlProvider is used only when all of these
            // give null or empty.
            String interconnectUrl = null;
            if(context != null){
                if(context.getEncounter() != null) {
                    interconnectUrl = context.getEncounter().getUrl(UrlType.Interconnect);
                }

                if(StringUtils.isNullOrEmpty(interconnectUrl) && context.getPatient() != null) {
                    interconnectUrl = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if(StringUtils.isNullOrEmpty(interconnectUrl) && context.getUser() != null) {
                    interconnectUrl = context.getUser().getUrl(UrlType.Interconnect);
                }
            }

            if(StringUtils.isNullOrEmpty(interconnectUrl)) {
                interconnectUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            // The _2018 suffix is joined to the base URL itself, so a base of X becomes the path
            // X_2018 before the endpoint segments are added.
            b.encodedPath(interconnectUrl + "_2018");
            String urlString;
            // Only a patient implementing IPEPatientIndex fills the placeholder; for example,
            // index 3 gives 3/ClinicalInfo/GetEncounterSpecificProblemList. Otherwise the literal
            // {PatientIndex} text stays in the path.
            if(context != null && context.getPatient() instanceof IPEPatientIndex) {
                urlString = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProblemList".replace("{PatientIndex}", ""+((IPEPatientIndex)context.getPatient()).getIndex());
            } else {
                urlString = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProblemList";
            }

            b.appendEncodedPath(urlString);

            webService.setUrl(b.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // These lines read the user and the organization without null checks, so unlike the
            // URL lookup they require a context with both set.
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getShortName());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor receives the target class and the context, so the JSON body
            // is parsed into an EncounterSpecificProblemArray.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EncounterSpecificProblemArray.class, context));

            return webService;
        }
    }
}
