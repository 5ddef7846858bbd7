package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * API for the application component, looked up through ComponentAPIProvider under the Application
 * key.
 */
public interface IApplicationComponentAPI extends IComponentAPI {

    /**
     * This call will start the Patient Engagement Application
     * @param context The context used to launch the activity.
     */
    void startApplication(Context context);

    /**
     *This call will start the Patient Engagement Application
     * @param context The context used to launch the activity.
     * @param person The person
     */
    void startApplicationForPerson(Context context, IPEPerson person );

    /**
     * Callers would check this before using the session getters below, which may have nothing to
     * return before initialization.
     */
    boolean isInitialized();

    String getAppVersion();

    void exitApplication(Context context);

    boolean isAuthenticated();

    void resetApplication();

    boolean hasPendingDeepLink();

    UserContext getUserContext();

    PatientContext getPatientContext();
}
