package epic.mychart.android.library.api.shareeverywhere;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Used to check access to the Share Everywhere feature and retrieve the Share Everywhere Intent.
 */
public final class WPAPIShareEverywhere {
    private WPAPIShareEverywhere() {
    } //Private constructor to prevent instantiating the class.

    /**
     * Determines if a user has access to the Share Everywhere feature.
     * 
     * @return WPAccessResult The state of the user's access to the Share Everywhere feature.
     */
    public static WPAccessResult accessResultForShareEverywhere() {
        IShareEverywhereComponentAPI shareEverywhereAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
        PatientContext context = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // A missing patient context is reported as NOT_AUTHENTICATED, the same as being signed
        // out.
        if(!CurrencyFormatter.isLoggedIn() || context == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // The component lookup can return null when the Share Everywhere component is not
        // registered, which is reported as missing rather than as an error.
        if(shareEverywhereAPI == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }
        // Access is asked of the component for the current patient context and mapped onto
        // WPAccessResult values.
        ComponentAccessResult accessResult = shareEverywhereAPI.getShareAccess(context);
        if (accessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (accessResult == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;

        } else if(accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            // Any component result besides the three known ones becomes UNKNOWN_ERROR.
            return WPAccessResult.UNKNOWN_ERROR;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an Intent to show Share Everywhere, or null if the user does not have
     * access to view Share Everywhere.
     * 
     * @return Returns an Intent to show Share Everywhere, or null if the user cannot view Share Everywhere.
     */
    public static Intent makeShareEverywhereIntent(Context context){
        if (WPAPIShareEverywhere.accessResultForShareEverywhere() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The patient context is fetched again here instead of reusing the one checked above.
        return SpringboardFeature.SHARE_EVERYWHERE.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }
}
