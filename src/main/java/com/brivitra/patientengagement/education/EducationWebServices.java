package com.brivitra.patientengagement.education;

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
import com.brivitra.patientengagement.education.models.EducationListResponse;
import com.brivitra.patientengagement.education.models.EducationResponse;
import com.brivitra.patientengagement.education.models.TitleStatus;

import java.util.List;

/**
 * Factory Class for {@link EducationWebApi} interface.
 * Generates an implementation of that interface and returns it.
 */
public class EducationWebServices {
    /**
     * Created lazily on first use, and the same instance is shared by all callers.
     */
    private static EducationWebApi instance;

    public static EducationWebApi getInstance() {
        if (instance == null) {
            instance = new EducationWebServiceImpl();
        }

        return instance;
    }

    /**
    * EducationWebService is the set of all Web Service call definitions for the Education feature.
    * Responsible for creating and setting up a WebService request that can then be called with WebServiceManager.
    */
    private static class EducationWebServiceImpl implements EducationWebApi {

        /**
         * Creates and sets up a GetEducationTitles web service for bedside mode.
         *
         * @param encounterContext The encounter context associated with this request
         * @param nowEncounterCSN The CSN contextual variable
         * @param nowEncounterUCI The UCI contextual variable
         * @return The web service object, ready to be called with WebServiceManager
         */
        @Override
        public IWebService<EducationResponse> getEncounterEducationTitles(
                EncounterContext encounterContext,
                String nowEncounterCSN,
                String nowEncounterUCI) {

            // The URL is resolved from the most specific source first: encounter, then patient,
            // then user, then the global provider. Each fallback runs only while the URL is still
            // null or empty.
            IWebService<EducationResponse> pWebService = new WebService<>(false);

            // Setting Url
            String instanceUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    instanceUrl = encounterContext.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && encounterContext.getPatient() != null) {
                    instanceUrl = encounterContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && encounterContext.getUser() != null) {
                    instanceUrl = encounterContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(instanceUrl)) {
                instanceUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // Suffix appended straight to the base URL. For example, a base of ".../api" becomes
            // ".../api_2018" before the education path is added.
            String fullUrl = instanceUrl + "_2018";
            // Set the url to the webservice.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedPath(fullUrl);
            String educationPath = "{PatientIndex}/Education/GetEducationTitles";
            // The placeholder is replaced only when the patient implements IPEPatientIndex.
            // Otherwise the literal "{PatientIndex}" stays in the path.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                educationPath = educationPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(educationPath);
            String sUrl = uriBuilder.build().toString();
            pWebService.setUrl(sUrl);

            // Adding Headers
            pWebService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // Unlike the URL lookup above, these header lines dereference the context, user and
            // organization directly, so all three must be non-null here.
            pWebService.setAuthorization(
                "MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            pWebService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            pWebService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            pWebService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getShortName());

            // Setting Request Processors
            pWebService.setRequestProcessor(
                    WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The context passed here gives the response processor access to the user's context,
            // which is where a refreshed token from the response would go.
            pWebService.setResponseProcessor(
                    WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EducationResponse.class, encounterContext));

            // Adding Parameters
            pWebService.addParameter("NowEncounterCSN", nowEncounterCSN);
            pWebService.addParameter("NowEncounterUCI", nowEncounterUCI);

            return pWebService;
        }

        /**
         * Creates and sets up a GetEducationTitles web service for MyChart mode.
         *
         * @param titleId Id of education title to request
         * @param patientContext The patient context associated with this request
         * @return The web service object, ready to be called with WebServiceManager
         */
        @Override
        public IWebService<EducationResponse> getEducationTitles(
                String titleId,
                PatientContext patientContext) {

            IWebService<EducationResponse> pWebService = new WebService<>(false);

            // Setting Url
            String instanceUrl = null;
            // Patient mode has no encounter, so the URL lookup starts at the patient, then falls
            // back to the user and then the global provider.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    instanceUrl = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && patientContext.getUser() != null) {
                    instanceUrl = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(instanceUrl)) {
                instanceUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            String fullUrl = instanceUrl + "_2018";
            // Set the url to the webservice.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedPath(fullUrl);
            String educationPath = "{PatientIndex}/Education/GetEducationTitles";
            // Same rule as bedside mode: the index is substituted only for IPEPatientIndex
            // patients.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                educationPath = educationPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(educationPath);
            String sUrl = uriBuilder.build().toString();
            pWebService.setUrl(sUrl);

            // Adding Headers
            pWebService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The patient context, its user and its organization must be non-null here, even
            // though the URL lookup above tolerates a null context.
            pWebService.setAuthorization(
                "MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            pWebService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            pWebService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            pWebService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getShortName());

            // Setting Request Processors
            pWebService.setRequestProcessor(
                    WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            pWebService.setResponseProcessor(
                    WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EducationResponse.class, patientContext));

            // Adding Parameters
            pWebService.addParameter("TitleId", titleId);

            return pWebService;
        }

        /**
         * Creates and sets up a web service for a title's details in bedside mode.
         *
         * @param titleId Id of education title to request
         * @param encounterContext The encounter context associated with this request
         * @param nowEncounterCSN The CSN contextual variable
         * @param nowEncounterUCI The UCI contextual variable
         * @return The web service object, ready to be called with WebServiceManager
         */
        @Override
        public IWebService<EducationListResponse> getEncounterEducationDetails(
                String titleId,
                EncounterContext encounterContext,
                String nowEncounterCSN,
                String nowEncounterUCI) {

            // Same URL resolution order as getEncounterEducationTitles: encounter, then patient,
            // then user, then the global provider.
            IWebService<EducationListResponse> pWebService = new WebService<>(false);

            // Setting Url
            String instanceUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    instanceUrl = encounterContext.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && encounterContext.getPatient() != null) {
                    instanceUrl = encounterContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && encounterContext.getUser() != null) {
                    instanceUrl = encounterContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(instanceUrl)) {
                instanceUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            String fullUrl = instanceUrl + "_2018";
            // Set the url to the webservice.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedPath(fullUrl);
            // The title and its details share this endpoint path; TitleId is what distinguishes
            // the details request.
            String educationPath = "{PatientIndex}/Education/GetEducationTitles";
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                educationPath = educationPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(educationPath);
            String sUrl = uriBuilder.build().toString();
            pWebService.setUrl(sUrl);

            // Adding Headers
            pWebService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            pWebService.setAuthorization(
                "MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            pWebService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            pWebService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            pWebService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getShortName());

            // Setting Request Processors
            pWebService.setRequestProcessor(
                    WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The details response is parsed as EducationListResponse, even though it uses the
            // same path as the titles request.
            pWebService.setResponseProcessor(
                    WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON ,EducationListResponse.class, encounterContext));

            // Adding Parameters
            pWebService.addParameter("TitleId", titleId);
            pWebService.addParameter("NowEncounterCSN", nowEncounterCSN);
            pWebService.addParameter("NowEncounterUCI", nowEncounterUCI);

            return pWebService;
        }

        /**
         * Creates and sets up a web service for a title's details in MyChart mode.
         *
         * @param titleId         Id of education title to request
         * @param patientContext The patient context associated with this request
         * @return The web service object, ready to be called with WebServiceManager
         */
        @Override
        public IWebService<EducationListResponse> getEducationDetails(
                String titleId,
                PatientContext patientContext) {

            // Patient-mode URL resolution: patient, then user, then the global provider.
            IWebService<EducationListResponse> pWebService = new WebService<>(false);

            // Setting Url
            String instanceUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    instanceUrl = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && patientContext.getUser() != null) {
                    instanceUrl = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(instanceUrl)) {
                instanceUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            String fullUrl = instanceUrl + "_2018";
            // Set the url to the webservice.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedPath(fullUrl);
            String educationPath = "{PatientIndex}/Education/GetEducationTitles";
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                educationPath = educationPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(educationPath);
            String sUrl = uriBuilder.build().toString();
            pWebService.setUrl(sUrl);

            // Adding Headers
            pWebService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            pWebService.setAuthorization(
                "MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            pWebService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            pWebService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            pWebService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getShortName());


            // Setting Request Processors
            pWebService.setRequestProcessor(
                    WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            pWebService.setResponseProcessor(
                    WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON ,EducationListResponse.class, patientContext));

            // Adding Parameters
            pWebService.addParameter("TitleId", titleId);

            return pWebService;
        }

        /**
         * Creates and sets up a UpdateEducationStatus web service.
         *
         * @param statuses The list of websitecontent items whose statuses have changed
         * @param encounterContext The encounter context associated with this request
         * @param nowEncounterCSN The CSN contextual variable
         * @param nowEncounterUCI The UCI contextual variable
         * @return The web service object, ready to be called with WebServiceManager
         */
        @Override
        public IWebService<Void> updateEducationStatus(
                List<TitleStatus> statuses,
                EncounterContext encounterContext,
                String nowEncounterCSN,
                String nowEncounterUCI) {

            // The response type is Void, so only the success or failure of the update matters to
            // the caller.
            IWebService<Void> pWebService = new WebService<>(false);

            // Setting Url
            String instanceUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    instanceUrl = encounterContext.getEncounter().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && encounterContext.getPatient() != null) {
                    instanceUrl = encounterContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(instanceUrl) && encounterContext.getUser() != null) {
                    instanceUrl = encounterContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(instanceUrl)) {
                instanceUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            String fullUrl = instanceUrl + "_2018";
            // Set the url to the webservice.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.encodedPath(fullUrl);
            // The only endpoint in this class that writes data; the others read titles or details.
            String educationPath = "{PatientIndex}/Education/UpdateEducationStatus";
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                educationPath = educationPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getIndex());
            }
            uriBuilder.appendEncodedPath(educationPath);
            String sUrl = uriBuilder.build().toString();
            pWebService.setUrl(sUrl);

            // Adding Headers
            pWebService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            pWebService.setAuthorization(
                "MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            pWebService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            pWebService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            pWebService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getShortName());

            // Setting Request Processors
            pWebService.setRequestProcessor(
                    WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Void.class is passed as the response type, so no response payload is expected back
            // from this call.
            pWebService.setResponseProcessor(
                    WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Void.class, encounterContext));

            // Adding Parameters
            pWebService.addParameter("Statuses", statuses);
            pWebService.addParameter("NowEncounterCSN", nowEncounterCSN);
            pWebService.addParameter("NowEncounterUCI", nowEncounterUCI);

            return pWebService;
        }
    }
}
