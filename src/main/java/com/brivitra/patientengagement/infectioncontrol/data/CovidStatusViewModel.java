/*
 * Loads the COVID status once and keeps it in LiveData for as long as this ViewModel lives. The
 * first loadStatus call creates the LiveData and starts the web request. Later calls return the
 * same LiveData without a new request, even when another patient context is passed. On success the
 * LiveData receives the parsed status; on error it receives null, which observers treat as
 * failure.
 */
package com.brivitra.patientengagement.infectioncontrol.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public class CovidStatusViewModel extends ViewModel {
    private MutableLiveData<CovidStatus> covidStatus;

    public LiveData<CovidStatus> loadStatus(PatientContext patientContext) {
        // Because of this check, the request runs once per ViewModel instance.
        if (covidStatus == null) {
            covidStatus = new MutableLiveData<>();
            requestStatus(patientContext);
        }
        return covidStatus;
    }

    private void requestStatus(PatientContext patientContext){
        WebService<CovidStatus> serv = CovidStatus.fetchCovidStatus(patientContext);
        serv.setOnCompleteListener(new OnWebServiceCompleteListener<CovidStatus>() {
            @Override
            public void onWebServiceComplete(CovidStatus status) {
                covidStatus.setValue(status);
            }
        });
        serv.setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Null is the only failure signal; the exception itself is not passed on.
                covidStatus.setValue(null);
            }
        });
        serv.execute();
    }
}
