package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.google.gson.annotations.SerializedName;

/**
 * Interface for IWebServices related to the Care Team page.
 * Implemented in the ProviderServiceLocator.
 */

public interface ProviderService {

    /**
     * Retrieves a list of Outpatient Providers.
     * @param patientContext the context of the current patient
     * @param sources an array of source strings used to filter the providers.
     * @param actions an array of action strings used to filter the providers.
     * @param showExternal a boolean to determine the use of external providers.
     * @return an IWebService object for the OutpatientProvidersResponse object.
     */
    @WebRequest
    IWebService<OutpatientProvidersResponse> getProviders(@Context PatientContext patientContext,
                                                          @Parameter String[] sources,
                                                          @Parameter String[] actions,
                                                          @Parameter boolean showExternal);

    /**
     * Uses the server's 2019 version; replies parse into EncounterSpecificListableProvider
     * entries.
     */
    @WebRequest
    IWebService<EncounterProvidersResponse> getEncounterProviders(@Context EncounterContext context,
                                                                  @Parameter String nowEncounterCSN,
                                                                  @Parameter String nowEncounterUCI,
                                                                  @Parameter boolean shouldGetRTLSProviders);

    /**
     * The older server version of the same request; replies parse into the 2018 provider model.
     */
    @WebRequest
    IWebService<EncounterProviders2018Response> getEncounterProvidersFor2018(@Context EncounterContext context,
                                                                  @Parameter String nowEncounterCSN,
                                                                  @Parameter String nowEncounterUCI,
                                                                  @Parameter boolean shouldGetRTLSProviders);

    /**
     * Retrieves the detailed bio for an encounter-specific provider
     * @param encounterContext the context of the current encounter
     * @param nowEncounterCsn the ID of the current encounter
     * @param nowEncounterUci the UCI ID of the current encounter
     * @param providerId the ID of the encounter-specific provider being requested
     * @return an IWebService object for the ProviderBioDetailsResponse object.
     */
    @WebRequest
    IWebService<ProviderBioDetailsResponse> getEncounterProviderBioDetails(
            @Context EncounterContext encounterContext,
            @Parameter String nowEncounterCsn,
            @Parameter String nowEncounterUci,
            @Parameter String providerId
    );

    /**
     * The older server version of the bio request. Unlike the list call, it shares the response
     * type with the newer version.
     */
    @WebRequest
    IWebService<ProviderBioDetailsResponse> getEncounterProviderBioDetailsFor2018(
            @Context EncounterContext encounterContext,
            @Parameter String nowEncounterCsn,
            @Parameter String nowEncounterUci,
            @Parameter String providerId
    );

    /**
     * Gson model; the providers array is null when the key is absent, so callers must check before
     * iterating.
     */
    class OutpatientProvidersResponse{
        @SerializedName("Providers")
        private OutpatientProvider[] providers;

        public OutpatientProvider[] getProviders(){
            return providers;
        }
    }

    /**
     * Same shape as the outpatient response; a missing "Providers" key leaves the array null.
     */
    class EncounterProvidersResponse{
        @SerializedName("Providers")
        private EncounterSpecificListableProvider[] providers;

        public EncounterSpecificListableProvider[] getProviders(){
            return providers;
        }
    }

    /**
     * Mirrors EncounterProvidersResponse but holds the 2018 provider model.
     */
    class EncounterProviders2018Response{
        @SerializedName("Providers")
        private EncounterSpecificListableProvider2018[] providers;

        public EncounterSpecificListableProvider2018[] getProviders(){
            return providers;
        }
    }

    /**
     * Holds a single provider under "Provider", not an array; it is null when the key is absent.
     */
    class ProviderBioDetailsResponse{
        @SerializedName("Provider")
        private EncounterSpecificProviderBioDetails provider;

        public EncounterSpecificProviderBioDetails getProvider() {
            return provider;
        }
    }
}
