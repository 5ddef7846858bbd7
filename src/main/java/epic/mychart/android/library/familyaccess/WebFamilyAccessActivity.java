/*
 * Shows the family access web page inside a JavaScript-enabled web view. readIntentExtras sets up
 * the close menu, the title, the loading container and the page load, and marks the family access
 * new-feature alert as seen. initWebView then only applies that title.
 */
package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.DeviceManager;

public class WebFamilyAccessActivity extends JavaScriptWebViewActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, WebFamilyAccessActivity.class);
    }

    @Override
    protected int getOrgContextId() {
        return 0;
    }

    @Override
    protected boolean isNavigationHidden() {
        return false;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        menuType = MENU_CLOSE;
        title = getString(R.string.wp_family_access_title);

        // Loading indicator container
        loadingContainer = findViewById(R.id.Loading_Container);

        // Load the family access page
        loadWebPage("familyaccess", null, true);
        DeviceManager.setNewFeatureAlertSeen(String.valueOf(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess));
    }

    @Override
    protected void initWebView() {
        // Uses the title field that readIntentExtras assigns from the family access string
        // resource.
        setTitle(title);
    }
}
