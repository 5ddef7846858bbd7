package com.brivitra.patientengagement.education.book;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationWebServices;
import com.brivitra.patientengagement.education.models.EducationChapter;
import com.brivitra.patientengagement.education.models.EducationListResponse;

/**
 * Observes data for an education book.
 */
public class BookViewModel extends ViewModel {
    /**
     * Only one book is held per view model. After the first call, later calls return the same data
     * without reloading, whatever id or context is passed.
     */
    private MutableLiveData<EducationChapter> bookLiveData;
    private ErrorListener errorListener;

    /**
     * Gets the education book associated with the given point for the caller's PatientContext.
     * @param pointId point to get education book for.
     * @return live data object for the education book.
     */
    MutableLiveData<EducationChapter> getBookForPatient(String pointId, PatientContext patientContext) {
        if (bookLiveData == null) {
            bookLiveData = new MutableLiveData<>();
            loadBookForPatient(pointId, patientContext);
        }
        return bookLiveData;
    }

    /**
     * Gets the education book associated with the given point for the caller's EncounterContext.
     * @param pointId point to get education book for.
     * @return live data object for the education book.
     */
    MutableLiveData<EducationChapter> getBookForEncounter(String pointId, EncounterContext encounterContext) {
        if (bookLiveData == null) {
            bookLiveData = new MutableLiveData<>();
            loadBookForEncounter(pointId, encounterContext);
        }
        return bookLiveData;
    }

    // Sets the listener to be notified when a service call error occurs.
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    // Load data associated with the book.
    private void loadBookForPatient(String pointId, PatientContext patientContext) {
        IWebService<EducationListResponse> webService = EducationWebServices.getInstance().getEducationDetails(pointId, patientContext);

        webService.setOnCompleteListener(new OnWebServiceCompleteListener<EducationListResponse>() {
            @Override
            public void onWebServiceComplete(EducationListResponse data) {
                handleBookResponse(data);
            }

            public void handleBookResponse(EducationListResponse response) {
                bookLiveData.postValue(response.getPatientEducationList());
            }
        }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }).execute();
    }

    private void loadBookForEncounter(String pointId, EncounterContext encounterContext) {
        // Without a selected encounter no request is made and no error is reported.
        IPEEncounter selectedEncounter = encounterContext.getEncounter();
        if(selectedEncounter == null) {
            return;
        }
        IWebService<EducationListResponse> webService = EducationWebServices.getInstance().getEncounterEducationDetails(pointId, encounterContext, selectedEncounter.getContactSerialNumber(), selectedEncounter.getUniqueContactIdentifier());

        webService.setOnCompleteListener(new OnWebServiceCompleteListener<EducationListResponse>() {
            @Override
            public void onWebServiceComplete(EducationListResponse data) {
                handleBookResponse(data);
            }

            public void handleBookResponse(EducationListResponse response) {
                bookLiveData.postValue(response.getPatientEducationList());
            }
        }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }).execute();
    }

    // Callback for service error.
    interface ErrorListener {
        void onError(WebServiceFailedException e);
    }
}
