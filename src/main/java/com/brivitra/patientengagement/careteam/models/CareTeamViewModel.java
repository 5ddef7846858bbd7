/*
 * Caches care-team provider lists for a screen, one LiveData per patient context and one per
 * encounter context, and fills each from a web service the first time it is requested. A caller
 * asks with getPatientProviders or getEncounterProviders. On a cache miss the method stores an
 * empty MutableLiveData, starts the matching fetch and returns that LiveData at once, so observers
 * get a ProviderListManager later when the response arrives. Successful responses pass through the
 * update methods, which set the value; failures and empty responses go only to the caller's
 * ProviderErrorCallback. The outpatient fetch also records the response's community links, which
 * getFailedOrganizations returns.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.careteam.ProviderService;
import com.brivitra.patientengagement.careteam.ProviderServiceLocator;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CareTeamViewModel extends ViewModel {
    /**
     * Community links from the latest successful outpatient fetch; null until one completes, and
     * overwritten by each later success.
     */
    private List<PEOrganizationInfo> organizations;
    /**
     * Both maps are created lazily on first use and keyed by the context object as HashMap
     * compares it, so equal contexts share one LiveData and one fetch.
     */
    private Map<PatientContext, MutableLiveData<ProviderListManager>> patientProviderLists;
    private Map<EncounterContext, MutableLiveData<ProviderListManager>> encounterProviderLists;

    /**
     * Receives fetch failures in place of a LiveData value; when the callback is null, failures
     * reach no one.
     */
    public interface ProviderErrorCallback {
        void onError(WebServiceFailedException error);
    }

    /**
     * The entry is put in the map before the fetch starts, so a second call for the same context
     * returns the same LiveData without another request, even while the first is pending. The
     * entry also stays after a failure, so later calls for that context return it without fetching
     * again, and observers see no value until a fetch succeeds.
     */
    public LiveData<ProviderListManager> getPatientProviders(final Context context, final PatientContext patientContext, final ProviderErrorCallback callback) {
        if (patientProviderLists == null) {
           patientProviderLists = new HashMap<>();
        }

        if (!patientProviderLists.containsKey(patientContext)) {
            patientProviderLists.put(patientContext, new MutableLiveData<ProviderListManager>());
            fetchPatientProviders(context, patientContext, callback);

        }

        return patientProviderLists.get(patientContext);
    }

    /**
     * Creates the map or entry if missing, so a response can land even when getPatientProviders
     * did not create the entry. LiveData.setValue must run on the main thread.
     */
    private void updatePatientProviders(PatientContext patientContext, ProviderListManager providerList) {
        if (patientProviderLists == null) {
            patientProviderLists = new HashMap<>();
        }

        if (!patientProviderLists.containsKey(patientContext)) {
            patientProviderLists.put(patientContext, new MutableLiveData<ProviderListManager>());
        }

        patientProviderLists.get(patientContext).setValue(providerList);
    }

    private void fetchPatientProviders(final Context context, final PatientContext patientContext, final ProviderErrorCallback callback) {
        // Requests the patient's outpatient providers with two empty string arrays and a true
        // flag; the returned service is cast to the outpatient response type before listeners are
        // attached.
        final WebService<ProviderService.OutpatientProvidersResponse> webService = (WebService<ProviderService.OutpatientProvidersResponse>) ProviderServiceLocator.getInstance().getProviders(patientContext, new String[]{}, new String[]{}, true);
        webService.setOnCompleteListener(new OnWebServiceCompleteListener<ProviderService.OutpatientProvidersResponse>() {
            @Override
            public void onWebServiceComplete(ProviderService.OutpatientProvidersResponse providersResponse) {
                // A null response or a null provider array counts as failure and is reported as
                // WebUnknownError instead of being published, so the LiveData keeps its previous
                // value.
                if (providersResponse != null && providersResponse.getProviders() != null) {
                    // Organizations are saved before the list is published, and setValue notifies
                    // active observers synchronously, so an observer reacting to the new value
                    // already sees them through getFailedOrganizations.
                    organizations = webService.getCommunityLinks();
                    updatePatientProviders(patientContext, new ProviderListManager(context, providersResponse.getProviders()));
                } else if (callback != null) {
                    callback.onError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                }
            }
        }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                // Transport errors are passed through unchanged.
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }).execute();
    }

    /**
     * Follows the same caching rules as getPatientProviders: one LiveData and one fetch per
     * encounter context, returned immediately and filled later.
     */
    public LiveData<ProviderListManager> getEncounterProviders(final Context context, final EncounterContext encounterContext, final ProviderErrorCallback callback) {
        if (encounterProviderLists == null) {
            encounterProviderLists = new HashMap<>();
        }

        if (!encounterProviderLists.containsKey(encounterContext)) {
            encounterProviderLists.put(encounterContext, new MutableLiveData<ProviderListManager>());
            fetchEncounterProviders(context, encounterContext, callback);

        }

        return encounterProviderLists.get(encounterContext);
    }

    /**
     * Mirror of updatePatientProviders for encounter lists.
     */
    private void updateEncounterProviders(EncounterContext encounterContext, ProviderListManager encounterProviderList) {
        if (encounterProviderLists == null) {
            encounterProviderLists = new HashMap<>();
        }

        if (!encounterProviderLists.containsKey(encounterContext)) {
            encounterProviderLists.put(encounterContext, new MutableLiveData<ProviderListManager>());
        }

        encounterProviderLists.get(encounterContext).setValue(encounterProviderList);
    }

    private void fetchEncounterProviders(final Context context, final EncounterContext encounterContext, final ProviderErrorCallback callback) {
        // Without an encounter there is no contact serial number or identifier to send, so no
        // request is made; the caller gets a RequestParsingError and the LiveData stays empty.
        if (encounterContext.getEncounter() == null) {
            if (callback != null) {
                callback.onError(new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, "IPEEncounter is required."));
            }
            return;
        }

        // Organizations that report the TREATMENT_TEAM_2019 feature use the newer encounter call;
        // a missing organization, or one without the feature, falls back to the 2018 call. Both
        // branches send the same contact serial number and unique contact identifier and publish
        // results the same way.
        if (encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM_2019)) {
            final WebService<ProviderService.EncounterProvidersResponse> webService = (WebService<ProviderService.EncounterProvidersResponse>) ProviderServiceLocator.getInstance().getEncounterProviders(encounterContext, encounterContext.getEncounter().getContactSerialNumber(), encounterContext.getEncounter().getUniqueContactIdentifier(), true);
            webService.setOnCompleteListener(new OnWebServiceCompleteListener<ProviderService.EncounterProvidersResponse>() {
                @Override
                public void onWebServiceComplete(ProviderService.EncounterProvidersResponse providersResponse) {
                    if (providersResponse != null && providersResponse.getProviders() != null) {
                        updateEncounterProviders(encounterContext, new ProviderListManager(context, providersResponse.getProviders()));
                    } else if (callback != null) {
                        callback.onError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                    }
                }
            }).setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            }).execute();
        } else {
            // The response type differs here, but its providers feed the same ProviderListManager
            // constructor.
            final WebService<ProviderService.EncounterProviders2018Response> webService = (WebService<ProviderService.EncounterProviders2018Response>) ProviderServiceLocator.getInstance().getEncounterProvidersFor2018(encounterContext, encounterContext.getEncounter().getContactSerialNumber(), encounterContext.getEncounter().getUniqueContactIdentifier(), true);
            webService.setOnCompleteListener(new OnWebServiceCompleteListener<ProviderService.EncounterProviders2018Response>() {
                @Override
                public void onWebServiceComplete(ProviderService.EncounterProviders2018Response providersResponse) {
                    if (providersResponse != null && providersResponse.getProviders() != null) {
                        updateEncounterProviders(encounterContext, new ProviderListManager(context, providersResponse.getProviders()));
                    } else if (callback != null) {
                        callback.onError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                    }
                }
            }).setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            }).execute();
        }
    }

    /**
     * Returns the community links stored by the last successful outpatient fetch, or null if none
     * has succeeded; encounter fetches never change it.
     */
    public List<PEOrganizationInfo> getFailedOrganizations() {
        return organizations;
    }
}
