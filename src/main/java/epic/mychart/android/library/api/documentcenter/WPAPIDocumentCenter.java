package epic.mychart.android.library.api.documentcenter;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class WPAPIDocumentCenter {
    private WPAPIDocumentCenter() {}

    /**
     * This method allows the host app to determine if access to the DocumentCenter functionality is available.
     */
    public static WPAccessResult accessResultForDocumentCenter() {
        // It's not logged in
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.DOCUMENT_CENTER.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.DOCUMENT_CENTER.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Call this method to make an intent that can be started to take the user to the DocumentCenter view.
     * This intent will be null if the user cannot access the DocumentCenter feature.
     *
     * @param context The current Context.
     * @return The DocumentCenter Activity Intent, or null if the user can't navigate there.
     */
    public static Intent makeDocumentCenterIntent(Context context) {
        // Any result other than ACCESS_ALLOWED gives null, so callers cannot tell from the return
        // value why access was denied.
        if (accessResultForDocumentCenter() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Make the DocumentCenter intent
        return new Intent(context, SpringboardFeature.DOCUMENT_CENTER.getActivityClass());
    }
}
