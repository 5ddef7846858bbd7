package epic.mychart.android.library.api.questionnaires;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Used to check access to the Questionnaires feature and retrieve the Questionnaires Intent.
 */
public final class WPAPIQuestionnaires {
    private WPAPIQuestionnaires() {
    } //Private constructor to prevent instantiating the class.

    /**
     * Gets the friendly name for the Questionnaires feature for analytics tracking purposes.
     *
     * @return The friendly name for the Questionnaires feature for analytics tracking purposes.
     */
    public static String getMyChartNowFeatureName() {
        // Used for analytics tracking, so changing the descriptor changes the reported feature
        // name.
        return SpringboardFeature.QUESTIONNAIRES.getActivityDescriptor();
    }

    /**
     * Determines if a user has access to the Questionnaires feature.
     *
     * @return WPAccessResult The state of the user's access to the Questionnaires feature.
     */
    public static WPAccessResult accessResultForQuestionnaires() {
         // Authentication is checked before server support and security, so the earliest failing
         // condition decides the result.
         if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (!SpringboardFeature.QUESTIONNAIRES.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (!SpringboardFeature.QUESTIONNAIRES.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;

        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns the Questionnaires Intent, or null if the user does not have
     * access to view Questionnaires.
     *
     * @return Returns the Questionnaires Intent, or null if the user cannot view Questionnaires.
     */
    public static Intent makeQuestionnairesIntent(Context context) {
        // Null is returned whenever access is not ACCESS_ALLOWED; callers must handle it.
        if (WPAPIQuestionnaires.accessResultForQuestionnaires() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The component intent carries the current patient context taken from the session at call
        // time.
        return SpringboardFeature.QUESTIONNAIRES.getComponentIntent(context,
                ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }
}
