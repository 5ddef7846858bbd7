/*
 * Shows the symptom checker web page inside the app's JavaScript web view activity and turns
 * certain page navigations into native screens. readIntentExtras builds the request parameters and
 * title and loads the page; handleOutsideWebView intercepts URLs for visit lists, visit details,
 * e-check-in and messages. When the page was opened with a tree id, a link to the symptomchecker
 * path or to inside.asp without a mode closes the activity. Closing first runs the page's close
 * hook, and a back press first tries to dismiss web popups before stepping through history.
 */
package epic.mychart.android.library.symptomchecker;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SymptomCheckerWebViewActivity extends JavaScriptWebViewActivity {
    /**
     * Set only when the launching intent carried a treeid parameter; it turns on the exit rules in
     * handleOutsideWebView.
     */
    private boolean hasTreeId = false;

    @Override
    protected void readIntentExtras(Intent intent) {
        menuType = MENU_CLOSE;

        // default title
        title = SpringboardFeature.SYMPTOMCHECKER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = new ArrayList<>();
        // Always sent, as the string true or false from TelemedicineUtil.isTelehealthEnabled.
        parameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isTelehealthEnabled())));

        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            List<Parameter> queryparameters = getIntent().getParcelableArrayListExtra("queryparameters");
            if (queryparameters != null) {
                for (Parameter param : queryparameters) {
                    // Names match case-insensitively; a treeid is re-added under the lowercase
                    // name, and every matching entry is added, so duplicates pass through. A title
                    // entry replaces the default title, the last one winning, and other entries
                    // are ignored.
                    if ("treeid".equalsIgnoreCase(param.getName())) {
                        parameters.add(new Parameter("treeid", param.getValue()));
                        hasTreeId = true;
                    }
                    else if ("title".equalsIgnoreCase(param.getName())) {
                        title = param.getValue();
                    }
                }
            }
        }

        loadWebPage("symptomchecker", parameters, true);
    }

    @Override
    protected void initWebView() {
        // Uses the title chosen in readIntentExtras, either the feature name or one passed in the
        // extras.
        this.setTitle(title);
    }


    @Override
    protected boolean handleOutsideWebView(Uri uri) {
        // Lowercased only for the substring checks; csn is read from the original URI, so its name
        // is case-sensitive. Checks run in order, so a URL containing visitslist is never treated
        // as visitdetails or echeckin.
        String url = uri.toString().toLowerCase();
        String csn = uri.getQueryParameter("csn");

        if (url.contains("visitslist")) {
            startActivity(AppointmentsFragment.createIntent(this));
            return true;
        }
        else if (url.contains("visitdetails")) {
            startActivity(FutureAppointmentFragment.intentForVisit(this, csn, true, null, null, false));
            return true;
        }
        else if (url.contains("echeckin")) {
            startActivity(WPAPIAppointments.makeECheckInIntent(this, csn, true));
            return true;
        }
        else if (hasTreeId) {
            if("symptomchecker".equalsIgnoreCase((uri.getLastPathSegment()))){
                logoutAndExit();
                return true;
            }

            if("inside.asp".equalsIgnoreCase((uri.getLastPathSegment()))) {
                if( uri.getQueryParameter("mode") == null) {
                    logoutAndExit();
                    return true;
                }
            }
        }

        Set<String> parameters = uri.getQueryParameterNames();
        // Opens a message only when mode is messages in any case and emid has a value; returning
        // false leaves the URL unhandled here.
        if (parameters.contains("mode") && "messages".equals(uri.getQueryParameter("mode").toLowerCase())) {
            if (parameters.contains("emid") && uri.getQueryParameter("emid") != null) {
                startActivity(MessagesActivity.createMessageIntent(this, uri.getQueryParameter("emid"), true));
                return true;
            }
        }

        return false;
    }

    @Override
    protected void logoutAndExit() {
        // The base logout runs inside the callback, so the page's close hook completes before the
        // activity exits; the returned value is ignored.
        webView.evaluateJavascript("$$WPSelfTriageUtil.OnMobileClose()", new ValueCallback() {
            @Override
            public void onReceiveValue(Object s) {
                handleResult((String) s);
            }

            public void handleResult(String result) {
                SymptomCheckerWebViewActivity.super.logoutAndExit();
            }
        });
    }

    @Override
    protected void goBackOrPrevious() {
        // Back first goes through the popup check rather than leaving the page directly.
        closePopups();
    }

    @Override
    protected void closePopups() {
        // The callback is installed before the script runs so the bridge's answer reaches this
        // handler.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
            @Override
            public void onNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // WebView calls must run on the UI thread, hence runOnUiThread; with
                        // history it steps back and clears backPending, without it it leaves
                        // through navigatePreviousStep.
                        if (webView.canGoBack()) {
                            webView.goBack();
                            backPending.set(false);
                        }
                        else {
                            navigatePreviousStep();
                        }
                    }
                });
            }

            @Override
            public void onFound() {
                // Clicks each visible lightbox overlay; if the script throws, Android.closeWindow
                // is called instead.
                runJavascript("javascript:(function(){try{$(\".lightbox_overlay:visible\").each(function(index){$(this).click();});}catch(err){Android.closeWindow();}})()");
            }
        });

        // Passes the count of elements with class Popup to the bridge's findElement; the answer is
        // expected at the callback set above.
        String elementsJS = "javascript:(function(){Android.findElement(document.getElementsByClassName('Popup').length);})()";

        runJavascript(elementsJS);
    }
}
