/*
 * Hosts the web-based E-Visit workflow and watches workflow URLs to decide when to leave it. A
 * finished or complete-and-close status, or a link to check-in, the visit list or visit details,
 * sets the flag and finishes the activity, and the links also open the matching native screen.
 * Back navigation first walks the web view history and then a page's visible previous-step button,
 * which it finds through a two-step JavaScript round trip with the bridge callback. Logout waits
 * for the page's before-unload handler to run before the base logout.
 */
package epic.mychart.android.library.evisit;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebViewBridge;

/**
 * Web view activity that hosts the E-Visit workflow.
 */
public class EVisitWebViewActivity extends JavaScriptWebViewActivity
{
    /**
     * The intent is not read here. The method sets the close menu and the title, and starts
     * loading the E-Visit page.
     */
    @Override
    protected void readIntentExtras(Intent intent)
    {
        menuType = MENU_CLOSE;
        title = SpringboardFeature.EVISIT.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        // The page is loaded before the alert refresh, so a slow refresh does not hold up the
        // page.
        loadWebPage("evisit", null, true);

        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        Uri uri = Uri.parse(url);
        boolean isFinished = false;
        boolean shouldMakeCompleteAndClosePage = false;
        // A missing status parameter returns null, so the null check comes before equals.
        final String statusParam = uri.getQueryParameter("status");
        if(statusParam != null)
        {
            if(statusParam.equals("finished"))
            {
                isFinished = true;
            }
        }
        final String moWorkflowParam = uri.getQueryParameter("moworkflow");
        if(moWorkflowParam != null)
        {
            if(moWorkflowParam.equals("completeandclose"))
            {
                shouldMakeCompleteAndClosePage = true;
            }
        }
        // Only a finished status shows the submitted toast. A complete-and-close URL leaves
        // quietly.
        if(isFinished) {
            Toast.makeText(this, R.string.wp_evisit_submitted, Toast.LENGTH_SHORT).show();
        }

        // finish() does not return from this method, so the link checks below still run for the
        // same URL.
        if(isFinished || shouldMakeCompleteAndClosePage) {
            setFlagValue(true);
            navigateBackToTabbedBrowsing();
        }

        // These are case-insensitive substring matches over the whole URL, including its query.
        // For example, ".../EVisit/echeckin?csn=42" sets linkToCheckin, and csnVisitId becomes
        // "42".
        boolean linkToCheckin = uri.toString().toLowerCase().contains("echeckin");
        boolean linkToVisitsList = uri.toString().toLowerCase().contains("visitslist");
        boolean linkToVisitDetail = uri.toString().toLowerCase().contains("visitdetails");

        // This is null when the URL has no csn parameter, and that null is passed on to the
        // launched screens.
        String csnVisitId = uri.getQueryParameter("csn");

        if (linkToCheckin || linkToVisitDetail || linkToVisitsList) {
            // When several keywords appear, check-in wins over the visit list, and the visit list
            // wins over visit details.
            if(linkToCheckin) {
                startActivity(WebCheckInOnlineActivity.createIntent(this, csnVisitId, new OrganizationInfo(false), null, true, true));
            }
            else if(linkToVisitsList) {
                startActivity(AppointmentsFragment.createIntent(this));
            }
            else if(linkToVisitDetail) {
                startActivity(FutureAppointmentFragment.intentForVisit(this, csnVisitId, true, null, null, false));
            }
            setFlagValue(true);
            navigateBackToTabbedBrowsing();
        }
    }

    /**
     * Leaves the E-Visit workflow and returns to the screen it was opened from.
     */
    private void navigateBackToTabbedBrowsing()
    {
        finish();
    }

    @Override
    protected void initWebView() {
        // Only the title is applied here. The base web view setup is not called from this
        // override.
        setTitle(title);
    }

    @Override
    protected void goBackOrPrevious() {
        // Web history is consumed first, and popups are closed only when there is no page to go
        // back to.
        if (webView.canGoBack()) {
            webView.goBack();
            // This clears the pending-back flag once the web view has handled the back press.
            backPending.set(false);
        }else {
            closePopups();
        }
    }

    @Override
    protected void navigatePreviousStep(){
        // The callback must be registered before the probe script runs, because the bridge answers
        // through it.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
            @Override
            public void onFound() {
                // Clicks the first visible previous-step button whose display is not none.
                // Returning false stops the jQuery each after that one click. A script error
                // closes the window through the bridge.
                runJavascript("javascript:(function(){" +
                        "try{" +
                        "$('.button.previousstep').filter(':visible').each(function(){" +
                        "if($(this).css('display')==='none'){" +
                        "return;" +
                        "}" +
                        "$(this).click();" +
                        "return false;" +
                        "});" +
                        "}" +
                        "catch(err){" +
                        "Android.closeWindow();" +
                        "}" +
                        "})()");
            }

            @Override
            public void onNotFound() {
                // With no previous-step button, the cancel check runs only when the LOGOUT feature
                // flag is on. Otherwise nothing happens.
                if(Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.LOGOUT))
                {
                    checkCancelWorkflow();
                }
            }
        });
        // The probe passes 1 to Android.findElement when a visible previous-step button exists,
        // and 0 when none does or the script throws.
        runJavascript("javascript:(function(){" +
                "Android.findElement((function(){" +
                "try{" +
                "var n=0;" +
                "$('.button.previousstep').filter(':visible').each(function(){" +
                "if($(this).css('display')!=='none'){" +
                "n=1;" +
                "return;" +
                "}" +
                "});" +
                "return n;" +
                "}" +
                "catch(err){" +
                "return 0;" +
                "}" +
                "})());" +
                "})()");
    }

    /**
     * Runs the page's before-unload handler, then continues with the base behavior.
     */
    @Override
    protected void logoutAndExit()
    {
        // evaluateJavascript returns its result asynchronously, so the base logout runs only
        // inside the callback, after the page's handler has returned.
        webView.evaluateJavascript("$$WP.EVisit.EVisitWorkflowController.triggerBeforeUnload()", new ValueCallback()
        {
            @Override
            public void onReceiveValue(Object o)
            {
                String jsTriggerBeforeUnloadResult = (String)o;
                finishLogout(jsTriggerBeforeUnloadResult);
            }
            public void finishLogout(String jsTriggerBeforeUnloadResult)
            {
                EVisitWebViewActivity.super.logoutAndExit();
            }
        });
    }
}
