/*
 * Fetches and caches education title lists for TitlesFragment, keyed by patient or encounter
 * context. Each get method keeps one MutableLiveData per context, creating it and starting a web
 * service request only on the first call. Later calls return that same instance, so each context
 * is requested once per ViewModel. A finished request posts its response list into the LiveData,
 * and a failure goes to the single ErrorListener set most recently.
 */
package com.brivitra.patientengagement.education.titles;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationWebServices;
import com.brivitra.patientengagement.education.models.EducationResponse;
import com.brivitra.patientengagement.education.models.ElementList;

import java.util.HashMap;
import java.util.Map;

public class TitlesViewModel extends ViewModel {
    /**
     * An entry is added before its request starts, so the completion handler can look it up by the
     * same context.
     */
    private Map<PatientContext, MutableLiveData<ElementList>> patientTitles = new HashMap<>();
    private Map<EncounterContext, MutableLiveData<ElementList>> encounterTitles = new HashMap<>();
    /**
     * Only one listener is held, and each setErrorListener call replaces the previous one.
     */
    private ErrorListener errorListener;

    public interface ErrorListener {
        void onServiceError(WebServiceFailedException error);
    }

    public LiveData<ElementList> getPatientTitles(PatientContext context) {
        MutableLiveData<ElementList> titlesData = patientTitles.get(context);
        // On the first request for a context, the empty LiveData is stored before loading starts.
        // A repeat call while the request is still running therefore returns it without sending a
        // second request.
        if (titlesData == null) {
            titlesData = new MutableLiveData<>();
            patientTitles.put(context, titlesData);
            loadPatientTitles(context);
        }

        return titlesData;
    }

    public LiveData<ElementList> getEncounterTitles(EncounterContext context) {
        MutableLiveData<ElementList> titlesData = encounterTitles.get(context);
        if (titlesData == null) {
            titlesData = new MutableLiveData<>();
            encounterTitles.put(context, titlesData);
            loadEncounterTitles(context);
        }

        return titlesData;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    private void loadPatientTitles(final PatientContext context) {
        EducationWebServices.getInstance().getEducationTitles("", context)
                .setOnCompleteListener(new OnWebServiceCompleteListener<EducationResponse>() {
                    @Override
                    public void onWebServiceComplete(EducationResponse result) {
                        handleResponse(result);
                    }

                    public void handleResponse(EducationResponse response) {
                        // The entry is looked up again when the response arrives; if it is absent,
                        // the listener receives a null error instead of data.
                        MutableLiveData<ElementList> titlesData = patientTitles.get(context);
                        if (titlesData == null) {
                            if (errorListener != null) {
                                errorListener.onServiceError(null);
                            }
                        } else {
                            // postValue delivers the list on the main thread, so this works
                            // whichever thread runs the callback, and observers receive the latest
                            // posted value.
                            titlesData.postValue(response.getPatientEducationList());
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException error) {
                        // After an error the LiveData keeps no value but its entry stays cached,
                        // so later get calls for this context do not retry.
                        if (errorListener != null) {
                            errorListener.onServiceError(error);
                        }
                    }
                })
                .execute();
    }

    private void loadEncounterTitles(final EncounterContext context) {
        IPEEncounter encounter = context.getEncounter();
        // With no encounter, no request is made; the cached LiveData stays empty and observers
        // never receive a value.
        if (encounter == null) {
            return;
        }

        // The encounter's contact serial number and unique contact identifier are passed along
        // with the context to request this encounter's titles.
        EducationWebServices.getInstance().getEncounterEducationTitles(context, encounter.getContactSerialNumber(), encounter.getUniqueContactIdentifier())
                .setOnCompleteListener(new OnWebServiceCompleteListener<EducationResponse>() {
                    @Override
                    public void onWebServiceComplete(EducationResponse result) {
                        handleResponse(result);
                    }

                    public void handleResponse(EducationResponse response) {
                        MutableLiveData<ElementList> titlesData = encounterTitles.get(context);
                        if (titlesData == null) {
                            if (errorListener != null) {
                                errorListener.onServiceError(null);
                            }
                        } else {
                            titlesData.postValue(response.getPatientEducationList());
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException error) {
                        if (errorListener != null) {
                            errorListener.onServiceError(error);
                        }
                    }
                })
                .execute();
    }
}
