/*
 * Shows billing pages in a JavaScript web view and sends some links to native screens.
 * readIntentExtras picks the page mode and query parameters and loads the page for the org context
 * from getOrgContextId. handleOutsideWebView opens RecentStatementActivity for statement and
 * account-detail links, and PaperlessSignupActivity with request code 3 for the paperless link.
 * onActivityResult then reloads the web view when that signup reports success. createIntent
 * returns null when the user index has none of the billing list's security points, so callers must
 * check for null.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Handles displaying web views for the billing subsystem
 *
 */
public class WebBillingSummaryActivity extends JavaScriptWebViewActivity
{
    /**
     * Built once when the class loads and wrapped read-only, then shared by every createIntent
     * call.
     */
    private static final Set<String> billingSecurityPoints = Collections.unmodifiableSet(SpringboardFeature.BILLING_ACCOUNTS_LIST.getSecurityPointStrings());

    @Override
    protected void readIntentExtras(Intent intent){
        menuType = MENU_CLOSE;
        title = SpringboardFeature.BILLING_ACCOUNTS_LIST.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = null;
        if(intent.hasExtra("queryparameters")) {
            parameters = intent.getParcelableArrayListExtra("queryparameters");
            // Each value is replaced by its encoded form before the page loads. This happens only
            // when the queryparameters extra is present.
            for (Parameter parameter : parameters) {
                parameter.setValue(parameter.getEncodedValue());
            }
        }

        // Without a billing_mode_key extra, the accounts page is loaded.
        final String mode = intent.hasExtra("billing_mode_key") ? intent.getStringExtra("billing_mode_key") : "accounts";
        loadWebPageForOrg(mode, parameters, true, getOrgContextId());
    }

    @Override
    protected int getOrgContextId() {
        // When the server supports the home page, the base class picks the context. Otherwise a
        // proxy user gets -1 and anyone else gets their local user index.
        if (Session.getServer().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return super.getOrgContextId();
        }

        return Session.isUserProxy() ? -1 : Session.getLocalUserIndex();
    }

    @Override
    protected boolean handleOutsideWebView(final Uri uri){
        if(uri.getQueryParameterNames().contains("mode") && uri.getQueryParameter("mode") != null){
            // Lower-cased first, so the match ignores case; for example, mode=AccountDetail takes
            // the statement branch.
            switch(uri.getQueryParameter("mode").toLowerCase()){
                case "hbstatementimage":
                case "accountdetail":
                case "hbstatementdetail":
                case "sbostatementimage":
                case "sbostatementdetail":
                    String id = uri.getQueryParameter("id");
                    String ctx = uri.getQueryParameter("context");
                    // Both id and context are needed. If either is missing, the method returns
                    // false without passing the link to the base class.
                    if(TextHelper.isNullOrEmpty(id) || StringUtils.isNullOrEmpty(ctx)){
                        return false;
                    }
                    startActivity(RecentStatementActivity.createWebIntent(this, id, ctx));
                    return true;

                case "paperless":
                    // Start the paperless activity. If PaperlessUpdateSuccess is returned, refresh the webpage.
                    Intent intent = new Intent(this, PaperlessSignupActivity.class);
                    // Request code 3 must match the check in onActivityResult for the page to
                    // reload after paperless signup.
                    startActivityForResult(intent, 3);
                    return true;
            }
        }

        // Links with no mode, or with a mode not listed above, go to the base class.
        return super.handleOutsideWebView(uri);
    }

    @Override
    protected void initWebView() {
        // Here the only setup is setting the title already chosen in readIntentExtras.
        setTitle(title);
    }

    /**
     * Handles the result returned from a started activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for request code 3 with result code 100 and a true PaperlessUpdateSuccess
        // extra, and only while the web view exists. The base class still gets every result.
        if(requestCode == 3 && data != null) {
            Bundle extras = data.getExtras();
            // If the webview receives a SUCCESSFUL result from the Paperless sign up, refresh the webpage to reflect the new result
            if(resultCode == 100 && extras != null && extras.getBoolean("PaperlessUpdateSuccess") && webView != null){
                webView.reload();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logoutAndExit(){
        // Refresh the alerts cache for this account
        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
        // Alerts for the current patient are refreshed before the base logout runs.
        super.logoutAndExit();
    }

    static Intent createIntent(Context context, int userIndex){
        final Intent intent;
        // The user needs at least one of the billing list's security points at this index.
        if(Session.hasAnyFlagForIndex(billingSecurityPoints, userIndex)) {
            intent = new Intent(context, WebBillingSummaryActivity.class);
        }
        else{
            intent = null;
        }
        return intent;
    }
}
