/*
 * Opens the questionnaires web page for one appointment inside the JavaScript web view screen.
 * newIntent packs the appointment CSN and optional organization info; readIntentExtras, called by
 * the base class, reads them back, sets the menu and title, and loads the page with the session,
 * choosing the web app name from feature and patient flags. Back handling walks the web view
 * history before logging out.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Appointment Questionnaires webview for a single appointment.
 */
public class WebAppointmentQuestionnairesActivity extends JavaScriptWebViewActivity {

    /**
     * The key for the organization information parcelable.
     * This maps to an {@link epic.mychart.android.library.sharedmodel.OrganizationInfo} object.
     */
    public static final String ORG_INFO = "epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity#apptorgkey";

    /**
     * The key for the appointment CSN string.
     */
    public static final String APPOINTMENT_CSN = "epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity#apptcsnkey";

    /**
     * Returns null instead of an intent when the context is null or the CSN is null or empty, so
     * callers must check before starting it.
     */
    public static Intent newIntent(Context context, String appointmentCsn, OrganizationInfo organizationInfo){
        if(context == null || StringUtils.isNullOrEmpty(appointmentCsn)){
            return null;
        }
        Intent intent = new Intent(context, WebAppointmentQuestionnairesActivity.class);
        intent.putExtra(APPOINTMENT_CSN, appointmentCsn);
        intent.putExtra(ORG_INFO, organizationInfo);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        menuType = MENU_FINISH_LATER;
        title = SpringboardFeature.QUESTIONNAIRES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        orgInfo = intent.getParcelableExtra(ORG_INFO);
        String appointmentCsn = intent.getStringExtra(APPOINTMENT_CSN);
        // Without a CSN nothing is loaded and a server error is shown.
        if (StringUtils.isNullOrEmpty(appointmentCsn)) {
            showServerError();
        } else {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("csn", appointmentCsn));
            //Direct-URL sessions outside external orgs pick the webapp by patient flag; others use "AppointmentQuestionnaires"
            boolean isFilterEnv = Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_DIRECT_URL) && (orgInfo == null || !orgInfo.isExternal());
            // For example, with MO_DIRECT_URL on, no org info and the GENERALQUESTIONNAIRE patient
            // flag set, the page is "apptquestionnaire"; for an external org it is
            // "AppointmentQuestionnaires".
            String baseUrl = isFilterEnv
                    ? (Session.hasPatientFlag("GENERALQUESTIONNAIRE", Session.getPatientAccess(getOrgContextId())) ? "apptquestionnaire" : "appthistques")
                    : "AppointmentQuestionnaires";
            // The last two arguments mark an external organization and pass its id, falling back
            // to false and null when orgInfo is absent.
            loadWebPageWithSession(baseUrl, parameters, true,
                    orgInfo != null && orgInfo.isExternal(), orgInfo != null ? orgInfo.getOrganizationId() : null);
        }
    }

    @Override
    protected void initWebView() {
       setTitle(title);
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        // Every workflow URL sets the flag to true, whatever the URL.
        setFlagValue(true);
    }

    @Override
    protected void goBackOrPrevious() {
        closePopups();
    }

    @Override
    protected void goBackOrExit() {
        if (webView.canGoBack()){
            webView.goBack();
            // After stepping back in the web history the pending-back marker is cleared; with no
            // history left the session is logged out and the screen exits.
            backPending.set(false);
        } else {
            logoutAndExit();
        }
    }
}
