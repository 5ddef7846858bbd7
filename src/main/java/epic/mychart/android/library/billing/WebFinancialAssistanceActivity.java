/*
 * Loads the financial assistance web page in a JavaScript web view with a close menu. It refreshes
 * the current patient's alert cache when the page loads and again when the activity is finishing.
 * createIntent returns null unless the user index has a billing accounts list security point.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;

import java.util.Collections;

/**
 * Activity to handle displaying the Financial Assistance webpage for the Billing Subsystem
 *
 */
public class WebFinancialAssistanceActivity extends JavaScriptWebViewActivity{

    @Override
    protected void readIntentExtras(Intent intent){
        menuType = MENU_CLOSE;
        title = getString(R.string.wp_fa_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        // This page is loaded without query parameters.
        loadWebPage("financialassistance", null, true);
        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess()); // Refresh the alerts cache
    }

    @Override
    protected void initWebView() {
        setTitle(title);
    }

    public static Intent createIntent(Context context, int userIndex){
        final Intent intent;
        // Checks the same security points as the billing summary, but builds a new read-only set
        // on each call.
        if(Session.hasAnyFlagForIndex(Collections.unmodifiableSet(SpringboardFeature.BILLING_ACCOUNTS_LIST.getSecurityPointStrings()), userIndex)){
            intent = new Intent(context, WebFinancialAssistanceActivity.class);
        }
        else{
            intent = null;
        }

        return intent;
    }

    @Override
    protected void onPause(){
        // isFinishing limits the refresh to when the activity is closing, not to every pause.
        if(this.isFinishing()) {
            AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
        }
        super.onPause();
    }
}
