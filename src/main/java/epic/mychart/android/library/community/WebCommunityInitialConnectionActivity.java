/*
 * Runs the "communityinitial" web workflow for the user's organization context. When the page
 * signals completion, it opens onboarding or shows a toast, broadcasts a connection update and
 * logs out. URLs count as logout only after completion is recorded, and SSL errors show a dialog
 * whose only action cancels the load. Links never open in an external browser, and the home button
 * is disabled.
 */
package epic.mychart.android.library.community;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

public class WebCommunityInitialConnectionActivity extends JavaScriptWebViewActivity
{

    private boolean connectionComplete = false;

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // No menu and a single-space title; the workflow page is requested right away with no
        // extra parameters.
        menuType = MENU_NONE;
        title = " ";
        loadingContainer = findViewById(R.id.Loading_Container);
        loadWebPageForOrg("communityinitial",null,true, getOrgContextId());
    }

    @Override
    protected int getOrgContextId(){
        // Proxy sessions use -1; otherwise the local user index selects the organization context.
        return Session.isUserProxy() ? -1 : Session.getLocalUserIndex();
    }

    @Override
    protected void initWebView()
    {
        setTitle(title);
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri poUri)
    {
        super.onWorkflowCompleteAndClose(poUri);
        // Only the exact string "true" leads to onboarding; any other value, or a missing
        // parameter, shows the toast instead.
        String nextStep = poUri.getQueryParameter("nextstep");
        if(!TextHelper.isNullOrEmpty(nextStep) && nextStep.equals("true")){
            Intent intent = CommunityOnboardingActivity.createIntent(this,
                                                                     R.string.wp_community_onboarding_title_connection_update,
                                                                     R.string.wp_community_onboarding_go_to_link_my_accounts);
            // Community is activated before the onboarding screen starts.
            CommunityUtil.activateCommunity(this);
            startActivity(intent);
        }
        else{
            Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_link_my_accounts), Toast.LENGTH_LONG).show();
        }

        CommunityUtil.broadcastConnectionUpdate(this);
        logoutAndExit();

        // Set after `logoutAndExit`, from which point `isLogoutUrl` starts recognizing logout
        // URLs.
        connectionComplete = true;
    }


    @Override
    protected boolean handleUrlOverride(WebView poWebView, String psUrl) {
        // Once a logout URL has been seen, the next navigation finishes the activity. Returning
        // false lets the WebView load the URL itself.
        pageLoaded = true;
        if (loggedOut) {
            finish();
        } else {
            loggedOut = isLogoutUrl(psUrl);
            handleWorkflowUrl(psUrl);
        }
        return false;
    }

    @Override
    protected boolean isInternalPage (String url) {
        return CommunityUtil.isSuccessfulUrl(url);
    }

    @Override
    protected void handleReceivedSslError (final WebView view, final SslErrorHandler handler, SslError error) {
        // The dialog offers only Close, which cancels the request, so the page with the
        // certificate error never loads.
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
    protected boolean isLogoutUrl(String poUrl)
    {
        // Only treat the URL as a logout once the connection workflow has completed.
        return connectionComplete && super.isLogoutUrl(poUrl);
    }

    @Override
    protected boolean shouldOpenInBrowser(String psUrl)
    {
        // Every URL stays inside the WebView.
        return false;
    }

    @Override
    protected boolean isHomeEnabled()
    {
        return false;
    }
}
