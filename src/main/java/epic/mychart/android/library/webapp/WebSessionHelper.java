package epic.mychart.android.library.webapp;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

public class WebSessionHelper {
    /**
     * Starts a web session
     *
     * @param context       context to retrieve objects
     * @param patientIndex  index of the patient access
     */
    public static void startWebSession(Context context, int patientIndex) {
        // Builds the user and patient contexts from the current Session on each call.
        WebSessionManager.startSession(context, getUserContext(), getPatientContext(patientIndex));
    }

    /**
     * Update user access index.
     *
     * @param context       context to retrieve objects
     * @param patientIndex  index of the new patient access index
     */
    public static void switchWebSession(Context context, int patientIndex) {
        // Switches the session context to the given patient.
        WebSessionManager.switchContext(context, getUserContext(), getPatientContext(patientIndex));
    }

    /**
     * Get the patient index of the current web session
     *
     * @return the index of the current patient access, -100 if there is no current user,
     * or -1 if there is no current patient access
     */
    public static int getCurrentPatientIndex() {
        // Returns -100 when there is no user and -1 when there is no patient, so callers can tell
        // the two cases apart.
        if (WebSessionManager.getCurrentUser() == null) {
            return -100;
        }

        PatientContext currentPatient = WebSessionManager.getCurrentPatient();
        if (currentPatient == null) {
            return -1;
        }

        IPEPatient patient = currentPatient.getPatient();
        // A patient of any other type also reports -1.
        if (patient instanceof PatientAccess) {
            return ((PatientAccess) patient).getIndex();
        }

        return -1;
    }

    /**
     * Refresh web session
     *
     * @param context       context to refresh session
     * @param patientIndex  index of the patient access
     */
    public static void refreshWebSession(Context context, int patientIndex) {
        WebSessionManager.activateSession(context, getUserContext(), getPatientContext(patientIndex));
    }

    /**
     * End the web session if the patient context differs from it
     *
     * @param context       context to refresh session
     * @param patientIndex  index of the patient access
     */
    public static void endWebSessionIfChanged(Context context, int patientIndex) {
        WebSessionManager.endSessionIfContextChanged(context, getUserContext(), getPatientContext(patientIndex));
    }

    /**
     * Checks whether there exists a web session
     *
     * @return true if there exists a web session, otherwise false
     */
    public static boolean hasWebSession() {
        return WebSessionManager.isSessionActive();
    }

    private static UserContext getUserContext() {
        // The context is built fresh from the Session server and user on each call.
        return ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
    }

    private static PatientContext getPatientContext(int patientIndex) {
        return ContextProvider.getInstance().getPatientContext(Session.getServer(),
                Session.getUser(), Session.getPatientAccess(patientIndex));
    }
}
