/*
 * Shows the appointment-details page as an extra step after check-in, in a JavaScript web view
 * with no menu. createIntent stores the CSN and organization. readIntentExtras reads them back,
 * falls back to a non-external organization, and loads "ApptDetails" with a csn parameter. If the
 * CSN is missing, it shows a toast and finishes instead.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebPostCheckInOnlineActivity extends JavaScriptWebViewActivity {

    /**
     * Creates an Intent for showing this activity
     * @param context The context to use to set up the activity
     * @param csn The CSN for this activity
     * @param orgInfo Org info for this appointment
     */
    public static Intent createIntent(Context context, String csn, OrganizationInfo orgInfo) {
        // Returns null when there is no context or CSN, so callers must check the result before
        // starting it.
        if (context == null || StringUtils.isNullOrEmpty(csn)) {
            return null;
        }
        Intent intent = new Intent(context, WebPostCheckInOnlineActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptcsnkey", csn);
        intent.putExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptorgkey", orgInfo);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        menuType = MENU_NONE;
        title = getString(R.string.wp_futureappointment_additionalstep_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        // The intent passed in is dereferenced without a check, so it must not be null.
        final String apptCsn = intent.getStringExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptcsnkey");
        orgInfo = intent.getParcelableExtra("epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptorgkey");
        if (orgInfo == null) {
            orgInfo = new OrganizationInfo(false);
        }
        // A missing CSN produces a short toast and closes the screen, rather than showing an error
        // page in the web view.
        if (StringUtils.isNullOrEmpty(apptCsn)) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            List<Parameter> queryParams = new ArrayList<>();
            queryParams.add(new Parameter("csn", apptCsn));

            loadWebPageWithSession("ApptDetails", queryParams, true, orgInfo.isExternal(), orgInfo.getOrganizationId());
        }
    }

    @Override
    protected void initWebView(){
        setTitle(title);
    }

    @Override
    protected void handleWorkflowUrl(String itemURL) {
        // The URL is not inspected. Any workflow URL just sets the flag.
        setFlagValue(true);
    }

    @Override
    public void onBackPressed() {
        // Back logs out and exits, instead of stepping back through the web page.
        super.logoutAndExit();
    }
}
