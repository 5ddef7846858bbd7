/*
 * Runs the "communitymanage" web workflow for linking and managing community accounts. Extras
 * choose the linked tab, a close toast and the update-context URL. A local broadcast receiver,
 * registered in `onCreate` and removed in `onDestroy`, reloads the page when the refresh banner
 * reports an update that is not still loading. With the async-loading flag on, a URL carrying a
 * linked organization id records an updating entry and triggers a status refresh through
 * `CommunityAccountManager`. On completion the activity broadcasts, activates community and logs
 * out.
 */
package epic.mychart.android.library.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity
{
    /**
     * Becomes true in `onWorkflowCompleteAndClose`; until then `isLogoutUrl` returns false for
     * every URL.
     */
    private boolean workflowComplete = false;
    private boolean showToastOnClose = false;
    /**
     * Update-context value later combined into the URL stored with updating entries; defaults to
     * the manage-my-account context.
     */
    protected String communityContextUrl = "";

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // MENU_HELP applies only when the new connection alert feature is off. Otherwise the
        // inherited value stays.
        if (!Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.NewCommunityConnectionAlert))
        {
            menuType = MENU_HELP;
        }
        // Both extras default to false when absent, as with intents from `createIntent`.
        showToastOnClose = intent.getBooleanExtra("showToastWhenClose", false);
        title = getString(R.string.wp_community_link_my_accounts_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        boolean linkOrg = intent.getBooleanExtra("linkOrg", false);
        communityContextUrl= intent.getStringExtra("communityUpdateContextURL");
        if (communityContextUrl == null)
        {
            communityContextUrl = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }
        List<Parameter> params = new ArrayList<>();
        // `showDXROrgInMO=1` is always sent; `tab=linked` is added only for link-organization
        // intents.
        params.add(new Parameter("showDXROrgInMO", "1"));
        if (linkOrg)
        {
            params.add(new Parameter("tab", "linked"));
        }
        loadWebPageForOrg("communitymanage", params, true, getOrgContextId());
    }

    /**
     * Handles only the refresh-banner update action; any other action, including a null intent or
     * action mapped to "", falls to the default and does nothing.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";
            switch(action){
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus loadingStatus =
                            (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra(
                                    "epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY"
                            );
                    //Don't refresh the web view if the refresh banner is refreshing.
                    if(loadingStatus == CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING){
                        // Returning while the banner is loading defers the reload to a later
                        // broadcast with another status.
                        return;
                    }

                    // Reload the page when it was opened without query parameters.
                    Uri uri = Uri.parse(webView.getUrl());
                    // A manage page opened without a query is reloaded with the same parameters a
                    // link-organization intent sends. An update-data page without a query is
                    // reloaded as is, and pages that already have a query are left alone.
                    if(webView.getUrl().contains("/Community/Manage")&&uri.getQuery()==null){
                        webView.loadUrl(webView.getUrl() + "?showDXROrgInMO=1&tab=linked");
                    }
                    else if(webView.getUrl().contains("/Community/UpdateData")&&uri.getQuery()==null){
                        webView.reload();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
        // Registered for this activity's lifetime; `onDestroy` unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,intentFilter);
    }


    @Override
    protected int getOrgContextId(){
        // When an organization context exists and supports the home page, the inherited context id
        // is used. Otherwise proxy sessions get -1 and others 0.
        return ContextProvider.getInstance().getOrganizationContext()!=null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)?
                super.getOrgContextId() : Session.isUserProxy() ? -1 : 0;
    }

    @Override
    protected void initWebView()
    {
        setTitle(title);
    }

    @Override
    protected void onHelpSelected()
    {
        // Help opens the generic onboarding screen with no subtitle.
        startActivity(CommunityOnboardingActivity.createIntent(this, R.string.wp_community_onboarding_title_generic, 0));
    }

    @Override
    protected void handleWorkflowUrl(String poUrl)
    {
        super.handleWorkflowUrl(poUrl);

        // Runs after the base handling for every workflow URL this activity sees.
        setFlagValue(true);

    }

    public static Intent createIntent(Context poContext)
    {
        return new Intent(poContext, WebCommunityManageMyAccountsActivity.class);
    }

    public static Intent createLinkOrgIntent(Context poContext, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext)
    {
        // Opens on the linked tab and carries the given update context for later updating entries.
        Intent intent = new Intent(poContext, WebCommunityManageMyAccountsActivity.class);
        intent.putExtra("linkOrg", true);
        intent.putExtra("communityUpdateContextURL", communityUpdateContext.getValue());
        return intent;
    }

    public static Intent createIntentWithCloseToast(Context poContext, boolean showToast)
    {
        // Without this extra, `showToastOnClose` defaults to false and no toast appears on
        // completion.
        Intent intent = createIntent(poContext);
        intent.putExtra("showToastWhenClose", showToast);
        return intent;
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        // Broadcast and activation happen before logout. `workflowComplete` is set after
        // `logoutAndExit`, so logout URLs are recognized from then on.
        CommunityUtil.broadcastConnectionUpdate(this);

        CommunityUtil.activateCommunity(this);

        logoutAndExit();

        workflowComplete = true;
        if (showToastOnClose)
        {
            Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_link_my_accounts), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isHomeEnabled()
    {
        // Uses the same organization-context condition as `getOrgContextId`.
        return ContextProvider.getInstance().getOrganizationContext()!=null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);
    }

    @Override
    protected boolean handleUrlOverride(WebView poWebView, String psUrl) {
        // Intercept external URLs before the normal handling.
        if (handleExternalUrl(psUrl)) {
            // True tells the WebView the URL was handled, so none of the steps below run for it.
            return true;
        }
        String asynLoadUrlKey = "linkedFhirOrgId";

        if(Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.H2GPP_ASYN_LOADING)) {
            // The linked organization id arrives as a query parameter of the navigated URL; with
            // the flag off or the parameter empty, nothing is recorded.
            String linkedOrgFhirId = Uri.parse(psUrl).getQueryParameter(asynLoadUrlKey);
            if (!StringUtils.isNullOrEmpty(linkedOrgFhirId)) {
                String communityUpdateContextUrl =
                        CommunityUtil.buildCommunityUrl(communityContextUrl, Session.getCurrentAccountId(), Session.getServer().getBaseUrl());
                // The entry is stored before the refresh so `requestUpdateStatus` includes its
                // key. Resetting `featureId` afterwards affects only later requests, because a
                // request started here has already read the old value.
                CommunityUtil.storeUpdatingValue(this, true, linkedOrgFhirId, communityUpdateContextUrl);
                CommunityAccountManager.refreshIfIdle(this);
                CommunityAccountManager.getInstance().setFeatureId("-1");
            }
        }
        // Same logout sequence as the initial-connection screen: the first logout URL is recorded,
        // and the next navigation finishes the activity.
        pageLoaded = true;
        if(loggedOut){
            finish();
        }
        else{
            loggedOut = isLogoutUrl(psUrl);
            handleWorkflowUrl(psUrl);
        }
        return false;
    }

    @Override
    protected boolean isLogoutUrl(String poUrl)
    {
        // Only treat the URL as a logout once the workflow has completed.
        return workflowComplete && super.isLogoutUrl(poUrl);
    }

    @Override
    protected boolean isInternalPage (String url) {
        return CommunityUtil.isSuccessfulUrl(url);
    }

    @Override
    protected void handleReceivedSslError (final WebView view, final SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_community_untrusted_ssl_certificate_title)
                .setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text)
                .setNegativeButton(R.string.wp_generic_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onDestroy(){
        // Unregistered before the base teardown so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean shouldOpenInBrowser(String psUrl)
    {
        // Every URL stays inside the WebView.
        return false;
    }
}
