/*
 * Loads the patient estimates web page in a JavaScript web view with a close menu. The mode comes
 * from the estimate_mode_key extra and defaults to patientestimates, and any query parameters are
 * encoded before loading. The current patient's alert cache is refreshed on load and on every
 * onStop, so it also refreshes when the app goes to the background.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Activity to handle displaying the Patient Estimates webpage for the Billing Subsystem
 *
 */
public class WebPatientEstimatesActivity extends JavaScriptWebViewActivity{

    @Override
    protected void readIntentExtras(Intent intent){
        menuType = MENU_CLOSE;
        title = SpringboardFeature.PATIENT_ESTIMATES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = null;
        if(intent.hasExtra("queryparameters")) {
            parameters = intent.getParcelableArrayListExtra("queryparameters");
            // Each value is replaced by its encoded form, but only when the queryparameters extra
            // is present.
            for(Parameter parameter : parameters){
                parameter.setValue(parameter.getEncodedValue());
            }
        }

        final String mode = intent.hasExtra("estimate_mode_key") ? intent.getStringExtra("estimate_mode_key") : "patientestimates";
        loadWebPage(mode, parameters, true);
        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess()); // Refresh the alerts cache
    }

    @Override
    protected void initWebView() {
        setTitle(title);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Runs on every stop, not only when finishing, and after the base onStop has completed.
        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
    }
}
