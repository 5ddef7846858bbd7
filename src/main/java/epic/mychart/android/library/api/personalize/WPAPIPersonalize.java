package epic.mychart.android.library.api.personalize;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.personalize.LegacyPersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeComponentFragment;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Used to check access to the Personalize feature and retrieve the Personalize Intent.
 */
public class WPAPIPersonalize {

    /**
     * Determines if a user has access to the Personalize feature.
     *
     * @return WPAccessResult the state of the user's access to the Personalize feature.
     */
    public static WPAccessResult accessResultForPersonalize() {
        // Checks run in a fixed order, so an unauthenticated user gets NOT_AUTHENTICATED even if
        // the patient also lacks the PERSONALIZE flag.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (!Session.hasPatientFlag("PERSONALIZE", Session.getPatient())) {
            return WPAccessResult.MISSING_SECURITY;

        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an Intent to show Personalize, or null if the user does not have
     * access to view Personalize.
     *
     * @param context An instance of {@link Context} that will be used to create the intent.
     * @return Returns an Intent to show Personalize, or null if the user cannot view Personalize.
     */
    public static Intent makePersonalizeIntent(Context context) {
        // Any result other than ACCESS_ALLOWED yields null, so callers must null-check before
        // starting the activity.
        if (WPAPIPersonalize.accessResultForPersonalize() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The Homepage check only picks the screen, not access: with Homepage allowed the newer
        // fragment is hosted in a ComponentActivity, otherwise the legacy activity is used.
        if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED) {
            PersonalizeComponentFragment fragment = PersonalizeComponentFragment.newInstance(ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()));
            return ComponentActivity.makeIntent(
                    context, fragment, false, false);
        } else {
            return LegacyPersonalizeActivity.newIntent(context);
        }

    }
}
