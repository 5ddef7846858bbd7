package epic.mychart.android.library.api.education;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Public entry points for the Education component. Access requires a logged-in user, a patient context, the
 * Education component and the component's approval for that patient.
 */
public final class WPAPIEducation {
    private WPAPIEducation() {
    }

    /**
     * Get the associated MyChart Now description for this Activity.
     *
     * @return The descriptor of the Education feature.
     */
    public static String getMyChartNowFeatureName() {
        return SpringboardFeature.EDUCATION.getActivityDescriptor();
    }

    /**
     * This method allows the host app to determine if access to the Education feature is available.
     *
     * @return The access result for the Education feature.
     */
    public static WPAccessResult accessResultForEducation() {
        // The component API and patient context are looked up before the login check; a null
        // context is treated the same as being logged out.
        IEducationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
        ContextProvider contextProvider = ContextProvider.getInstance();
        PatientContext patientCtx = contextProvider.getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());

        if (!CurrencyFormatter.isLoggedIn() || patientCtx == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // A missing Education component is only reported once the user is known to be logged in
        // with a patient context.
        if (api == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }

        // The component's own result is mapped onto WPAccessResult; any value other than the three
        // handled here becomes UNKNOWN_ERROR.
        ComponentAccessResult result = api.getPatientEducationAccess(patientCtx);
        if (result == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (result == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        } else if (result != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.UNKNOWN_ERROR;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Call this method to make an intent that can be started to take the user to the Education view. This intent will be null if the user cannot access the Education feature.
     *
     * @param context The current Context.
     * @return The Education Activity Intent, or null if the user can't navigate there.
     */
    public static Intent makeEducationIntent(Context context) {
        // The patient context is fetched again below, so it reflects the session at intent
        // creation rather than the one used for the access check.
        if (accessResultForEducation() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Make the Education Intent
        return SpringboardFeature.EDUCATION.getComponentIntent(context,
                ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }
}
