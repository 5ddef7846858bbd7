/*
 * Supplies one shared, lazily created MedicationsRequest whose default implementation builds a
 * JSON web request for the encounter-specific medications endpoint. The base URL is taken from the
 * encounter, then the patient, then the user, then the app-wide URL provider, and a versioned
 * suffix and a patient-index path are added. Authorization, user agent, locale, device ID and
 * website-name headers come from the context. Callers add the encounter identifiers as parameters,
 * attach listeners and execute the request, as the encounter medications list fragment does.
 */
package com.brivitra.patientengagement.medications;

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
import com.brivitra.patientengagement.medications.model.encounter.EncounterMedications;

public class MedicationsRequestProvider {

    /**
     * Null until the first getInstance call; after that, every caller shares the same object.
     */
    private static MedicationsRequest instance = null;

    /**
     * Creates the default implementation on the first call and returns the same object on every
     * later call.
     */
    public static MedicationsRequest getInstance() {
        if (instance == null) {
            instance = new DefaultMedicationsRequest();
        }

        return instance;
    }

    private static class DefaultMedicationsRequest implements MedicationsRequest {
        @Override
        public IWebService<EncounterMedications> createRequest(EncounterContext encounterContext) {
            IWebService<EncounterMedications> request = new WebService<>(false);

            Uri.Builder requestUrlBuilder = new Uri.Builder();
            String interconnectInstanceBaseUrl = null;

            // First, check if we need to use a special interconnect url
            if(encounterContext != null) {

                // Check if encounter context is our interconnect source
                if (encounterContext.getEncounter() != null) {
                    interconnectInstanceBaseUrl = encounterContext.getEncounter().getUrl(UrlType.Interconnect);
                }

                // Check if there is an interconnect source on the patient.
                if(StringUtils.isNullOrEmpty(interconnectInstanceBaseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        interconnectInstanceBaseUrl = encounterContext.getPatient().getUrl(UrlType.Interconnect);
                    }
                }

                // Fall back to the user's interconnect url if neither of those options were valid.
                if(StringUtils.isNullOrEmpty(interconnectInstanceBaseUrl)) {
                    if (encounterContext.getUser() != null) {
                        interconnectInstanceBaseUrl = encounterContext.getUser().getUrl(UrlType.Interconnect);
                    }
                }
            }

            // Use the interconnect settings above or the standard interconnect url.
            String interconnectUrlToUse = StringUtils.isNullOrEmpty(interconnectInstanceBaseUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectInstanceBaseUrl;
            // The suffix is joined directly to the base string, so a base of X becomes X_2018.
            requestUrlBuilder.encodedPath(interconnectUrlToUse + "_2018");

            // Only a patient implementing IPEPatientIndex supplies an index; any other patient, or
            // a null context, leaves the value null.
            final String PATIENT_INDEX_VALUE = encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex ? String.valueOf(((IPEPatientIndex) encounterContext.getPatient()).getIndex()) : null;
            final String PATIENT_INDEX_KEY = "{PatientIndex}";

            StringBuilder encodedPath = new StringBuilder();
            String path;
            // Contextual
            encodedPath.append("{PatientIndex}/ClinicalInfo/GetEncounterSpecificMedications");

            // With index 0 the path becomes 0/ClinicalInfo/GetEncounterSpecificMedications;
            // without an index the template text is kept as is.
            if (PATIENT_INDEX_VALUE != null) {
                path = encodedPath.toString().replace(PATIENT_INDEX_KEY, PATIENT_INDEX_VALUE);
            } else {
                path = encodedPath.toString();
            }

            // Replace the key with the value, and add it
            requestUrlBuilder.appendEncodedPath(path);

            request.setUrl(requestUrlBuilder.build().toString());
            request.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The authorization value is a fixed scheme word followed by the user's token of the
            // matching type.
            request.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());

            request.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON reply is parsed into EncounterMedications, using the encounter context.
            request.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, EncounterMedications.class, encounterContext));
            return request;
        }
    }
}
