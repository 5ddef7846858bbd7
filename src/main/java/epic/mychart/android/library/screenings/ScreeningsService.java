/*
 * Declares the single call that builds the screenings request: callers pass a patient context and
 * get back a web service that yields a ScreeningsResponse.
 */
package epic.mychart.android.library.screenings;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.healthsummary.ScreeningsResponse;

public interface ScreeningsService
{
    @WebRequest
    IWebService<ScreeningsResponse> buildRequest(@Context PatientContext context);
}
