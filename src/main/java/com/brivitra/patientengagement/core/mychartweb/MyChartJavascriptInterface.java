/*
 * Bridges a WebView page and native code in both directions. Methods marked @JavascriptInterface
 * can be called from page script, and they forward close and refresh requests to a Listener.
 * Package-private methods run fixed script snippets in the page and report results through
 * ValueCallback. Every snippet goes through evaluate, which wraps it in an immediately invoked
 * function so that its top-level return statements are legal, and posts the evaluation to the
 * activity's UI thread. Query methods turn the string result into a boolean with isTruthy; action
 * methods pass a null callback and discard the result.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Interface allowing MyChart Javascript to invoke Java methods.
 */

class MyChartJavascriptInterface {

    /**
     * Yields the page's logout URL built by makeLink, or an empty string if makeLink is missing or
     * throws.
     */
    private final String logoutLinkScript = "try { return makeLink('Home/Logout'); } catch(err) { return ''; }";
    /**
     * True only when jQuery has at least one handler bound on window for the custom mobile_back
     * event; a page without jQuery makes the script throw, which gives no usable result.
     */
    private final String mobileBackHandlerScript =
            "if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return true;}return false;";
    /**
     * Fires mobile_back through the page's $afe.jq wrapper; it is meaningful only after
     * hasMobileBackHandler has reported true.
     */
    private final String triggerMobileBackScript = "$afe.jq(window).trigger(\"mobile_back\");";
    /**
     * Yields 1 if any visible previous-step button is not display:none, otherwise 0; any script
     * error also yields 0.
     */
    private final String visiblePreviousStepScript =
            "try {var n=0;$('.button.previousstep').filter(':visible').each( function() {if($(this).css('display')!=='none') {n=1;return;}});return n;} catch(err) {return 0;}";
    /**
     * Returning false from the each callback stops jQuery's iteration, so at most one
     * previous-step button is clicked.
     */
    private final String clickPreviousStepScript =
            "try {$('.button.previousstep').filter(':visible').each( function() {if($(this).css('display')==='none') {return;}$(this).click();return false;});} catch(err) {return false;}return true;";
    private final String popupCountScript = "return document.getElementsByClassName('Popup').length;";
    private final String closeLightboxScript =
            "try {$('.lightbox_overlay:visible').each(function(index) {$(this).click();});} catch(err) { return false;}return true;";
    /**
     * A space-separated class list makes getElementsByClassName match only elements carrying both
     * classes, button and cancelworkflow.
     */
    private final String cancelWorkflowCountScript =
            "return document.getElementsByClassName('button cancelworkflow').length;";
    /**
     * When no matching element exists, indexing gives undefined and .click() throws, so the catch
     * returns false.
     */
    private final String clickCancelWorkflowScript =
            "try {document.getElementsByClassName('button cancelworkflow')[0].click();} catch(err) {return false;}return true;";
    private final String continueLaterCountScript =
            "return document.getElementsByClassName('button continuelater').length;";
    private final String clickContinueLaterScript =
            "try {document.getElementsByClassName('button continuelater')[0].click();} catch(err) {return false;}return true;";

    private final Activity activity;
    private final WebView webView;
    private final Listener listener;

    MyChartJavascriptInterface(Activity activity, WebView webView, Listener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Page script can ask whether downloads are supported; the answer is always true.
     */
    @JavascriptInterface
    public boolean webViewDownloadEnabled() { return true; }

    @JavascriptInterface
    public void closeWindow() {
        closeWindow(null);
    }

    @JavascriptInterface
    public void webViewIsActive() {
        // A page-side signal that the WebView is active, passed on as an application refresh.
        listener.onApplicationRefresh();
    }

    @JavascriptInterface
    public void closeWindow(String message) {
        // The toast is shown only for a non-empty message, but the close request is forwarded
        // either way.
        if (!StringUtils.isNullOrEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
        listener.onCloseRequested();
    }

    void getLogoutLink(final ValueCallback<String> callback) {
        // The callback receives the JSON-encoded text that evaluateJavascript produces, so a
        // returned URL arrives wrapped in quotes.
        evaluate(logoutLinkScript, callback);
    }

    void hasMobileBackHandler(final ValueCallback<Boolean> callback) {
        evaluate(mobileBackHandlerScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                // For example, "true" gives true and "false" gives false.
                callback.onReceiveValue(isTruthy(result));
            }
        });
    }

    void triggerMobileBack() {
        evaluate(triggerMobileBackScript, null);
    }

    void hasVisiblePreviousStep(final ValueCallback<Boolean> callback) {
        evaluate(visiblePreviousStepScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                callback.onReceiveValue(isTruthy(result));
            }
        });
    }

    void clickPreviousStep() {
        evaluate(clickPreviousStepScript, null);
    }

    void hasPopup(final ValueCallback<Boolean> callback) {
        // A count of "0" maps to false and "3" maps to true.
        evaluate(popupCountScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                callback.onReceiveValue(isTruthy(result));
            }
        });
    }

    void closeLightboxes() {
        evaluate(closeLightboxScript, null);
    }

    void hasCancelWorkflowButton(final ValueCallback<Boolean> callback) {
        evaluate(cancelWorkflowCountScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                callback.onReceiveValue(isTruthy(result));
            }
        });
    }

    void clickCancelWorkflowButton() {
        evaluate(clickCancelWorkflowScript, null);
    }

    void hasContinueLaterButton(final ValueCallback<Boolean> callback) {
        evaluate(continueLaterCountScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                callback.onReceiveValue(isTruthy(result));
            }
        });
    }

    void clickContinueLaterButton() {
        evaluate(clickContinueLaterScript, null);
    }

    private void evaluate(final String script, final ValueCallback<String> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, popupCountScript becomes "(function(){return
                // document.getElementsByClassName('Popup').length;})();".
                String wrapped = "(function(){" + script + "})();";
                webView.evaluateJavascript(wrapped, callback);
            }
        });
    }

    /**
     * Treats null, "false", "0", "null" and "" as false, and any other result text as true, such
     * as "true", "1" or "2".
     */
    private boolean isTruthy(String value) {
        if (value == null) { return false; }
        if (value.equals("false")) { return false; }
        if (value.equals("0")) { return false; }
        if (value.equals("null")) { return false; }
        if (value.equals("")) { return false; }
        return true;
    }

    interface Listener {
        void onCloseRequested();
        void onApplicationRefresh();
    }
}
