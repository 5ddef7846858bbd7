/*
 * Declares the factory for the preference-save request and a helper that runs it.
 * PersonalizeSaver.savePreferences builds a UserContext from the session server and user, gets the
 * request from PersonalizeServiceProvider, attaches listeners and executes it.
 * SaveCallback.onSuccess is called only when the reply reports success. A missing user context, a
 * null reply, a false success flag or a service error all lead to onFailure.
 */
package epic.mychart.android.library.personalize;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.utilities.Session;

import java.util.List;

public interface PersonalizeWebService {
    /**
     * The Context and Parameter annotations mark which argument is the user context and which is
     * the request payload.
     */
    @WebRequest
    IWebService<SaveResponse> createRequest(
            @Context UserContext currentUserContext,
            @Parameter List<PersonalizedPatient> patients);

    class PersonalizeSaver {
        public static void savePreferences(
                List<PersonalizedPatient> patients,
                final SaveCallback callback) {
            final UserContext currentUserContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            // With no user context for the session, the callback fails at once and no request is
            // built.
            if (currentUserContext == null) {
                callback.onFailure();
                return;
            }

            PersonalizeWebService service = PersonalizeServiceProvider.getInstance();
            IWebService<SaveResponse> webService = service.createRequest(
                    currentUserContext,
                    patients);

            webService.setOnCompleteListener(new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(Object o) {
                    // The cast expects the response processor to produce a SaveResponse.
                    SaveResponse response = (SaveResponse) o;
                    if(response == null) {
                        callback.onFailure();
                        return;
                    }
                    boolean success = response.getSuccess();
                    if (success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            });

            webService.setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    callback.onFailure();
                }
            });

            // Both listeners are attached before execute is called.
            webService.execute();
        }
    }

    /**
     * Receives the save outcome from PersonalizeSaver.
     */
    interface SaveCallback {
        void onSuccess();
        void onFailure();
    }
}
