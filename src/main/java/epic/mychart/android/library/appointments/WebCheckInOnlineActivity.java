/*
 * Runs the e-check-in web workflow for one appointment inside a JavaScript web view. The static
 * builders pack the appointment CSN, organization and flags into an Intent. readIntentExtras reads
 * either those extras or a "queryparameters" list of Parameter objects, picks the title, and loads
 * the "Echeckin" page with a csn parameter. It loads through the session and organization for a
 * normal start, or for a specific patient index on a geofence arrival. getOrgContextId reads the
 * same geofence extras again, so onDestroy refreshes alerts for that patient.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity {
    /**
     * Creates an Intent for starting this activity
     * @param context
     * @param csn the Csn value of the appointment we want to Check in to.
     * @param orgInfo The OrgInfo for this appointment, if it is an external appointment
     * @return the intent for this activity
     */
    public static Intent createIntent(Context context, String csn, OrganizationInfo orgInfo, Boolean isInpatient, final Boolean isEncrypted, Boolean isEVisit) {
        // isEncrypted is unboxed in the if below, so it must not be null. The other two Booleans
        // are stored as extras and read back with getBooleanExtra, which defaults to false.
        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey", csn);
        intent.putExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptorgkey", orgInfo);
        // The key "isInpateint" must match the key read in readIntentExtras exactly, or the
        // inpatient title is never chosen.
        intent.putExtra("isInpateint", isInpatient);
        intent.putExtra("isEVisit", isEVisit);
        if (isEncrypted) {
            // The flag is only added when true. readIntentExtras checks it with hasExtra, so any
            // stored value marks the CSN as encrypted.
            intent.putExtra("IsEncrypted", "1");
        }
        return intent;
    }

    /**
     * Creates an Intent for starting WebCheckInOnline from a geofence
     * @param context the context
     * @param csn the Csn value of the appointment we want to Check in to
     * @param patientIndex the index of the patient
     * @return an Intent to WebCheckInOnline for the given appointment, or null if the given context is null or the given csn is null or empty
     */
    public static Intent createGeofenceIntent(Context context, String csn, int patientIndex) {
        // Returns null instead of an intent without a CSN, so callers must check the result before
        // starting it.
        if (context == null || StringUtils.isNullOrEmpty(csn)) {
            return null;
        }
        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey", csn);
        intent.putExtra("geofence#patientIndexKey", patientIndex);
        // The arrival flag makes readIntentExtras load the page for the stored patient index, and
        // makes getOrgContextId return that index.
        intent.putExtra("geofence#arrivalkey", true);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent data){
        String csn = null;
        OrganizationInfo orgInfo = null;
        // These locals start out as a plain, unencrypted, non-inpatient check-in that is not a
        // geofence arrival.
        boolean isEncrypted = false, isEVisit = false, isInpatient = false, isGeofenceArrival = false;
        // A "queryparameters" list takes priority. When it is present, every other extra is
        // ignored, including the geofence and e-visit flags.
        if (data != null && data.hasExtra("queryparameters")) {
            ArrayList<Parameter> params = data.getParcelableArrayListExtra("queryparameters");
            for (Parameter param : params) {
                // Names match case-insensitively, and any csn parameter here counts as encrypted.
                // If csn appears twice, the later value wins.
                if (param.getName().equalsIgnoreCase("csn")) {
                    isEncrypted = true;
                    csn = param.getValue();
                }
                // An h2g_org_id parameter becomes an external OrganizationInfo with that id.
                if (param.getName().equalsIgnoreCase("h2g_org_id")) {
                    orgInfo = new OrganizationInfo(param.getValue(),null,true);
                }
            }
        } else if (data != null) {
            isEVisit = data.getBooleanExtra("isEVisit", false);
            isInpatient = data.getBooleanExtra("isInpateint", false);
            csn = data.getStringExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey");
            orgInfo = data.getParcelableExtra("epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptorgkey");
            isGeofenceArrival = data.getBooleanExtra("geofence#arrivalkey", false);
            if (data.hasExtra("IsEncrypted")) {
                isEncrypted = true;
            }
        }
        this.menuType = MENU_FINISH_LATER;
        // E-visit is checked before inpatient, so an intent with both flags set gets the e-visit
        // title.
        if (isEVisit) {
            title = BrandingStrings.getString(this, BrandingStrings.BrandingStringType.EVisitTitle);
        } else if (isInpatient) {
            title = BrandingStrings.getString(this, BrandingStrings.BrandingStringType.ECheckInForInpatient);
        } else {
            title = BrandingStrings.getString(this, BrandingStrings.BrandingStringType.ECheckIn);
        }
        loadingContainer = findViewById(R.id.Loading_Container);
        // With no organization supplied, a non-external OrganizationInfo is used, so the
        // isExternal and getOrganizationId calls below always have an object.
        if (orgInfo == null) {
            this.orgInfo = new OrganizationInfo(false);
        }
        else {
            this.orgInfo = orgInfo;
        }
        // A missing CSN shows the server error and stops before any page load. The title and
        // orgInfo are already set by this point.
        if (StringUtils.isNullOrEmpty(csn)){
            showServerError();
            return;
        }
        // Example: csn "123" with encryption gives the parameters csn=123 and IsEncrypted=1.
        List<Parameter> queryParams = new ArrayList<>();
        queryParams.add(new Parameter("csn", csn));
        if (isEncrypted) {
            queryParams.add(new Parameter("IsEncrypted", "1"));
        }
        if (!isGeofenceArrival) {
            loadWebPageWithSession("Echeckin", queryParams, true, this.orgInfo.isExternal(),
                    this.orgInfo.getOrganizationId());
        } else {
            // data is non-null here, because isGeofenceArrival can only be true on the extras
            // branch. The patient index defaults to the local user's index.
            int patientIndex = data.getIntExtra("geofence#patientIndexKey", Session.getLocalUserIndex());
            // Patient access is switched before the load, so the page opens for the patient who
            // arrived, not the current one.
            setPatientAccess(Session.getPatientAccess(patientIndex));
            loadWebPageForOrg("Echeckin", queryParams, true, patientIndex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Refresh the alerts for the patient of this workflow.
        AlertCache alertCache = AlertCache.getInstance();
        // Alerts are refreshed for the patient from getOrgContextId, which is the geofence patient
        // on an arrival.
        alertCache.refreshAccount(this, Session.getPatientAccess(getOrgContextId()));
        // Let listeners update their geolocation permission states.
        Intent locationPermissionsUpdated = new Intent("GEOLOCATION_PERMISSIONS_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(locationPermissionsUpdated);
    }

    @Override
    protected int getOrgContextId() {
        // Uses the same extras and default as readIntentExtras, so both resolve to the same
        // patient.
        if (getIntent() != null && getIntent().getBooleanExtra("geofence#arrivalkey", false)) {
            return getIntent().getIntExtra("geofence#patientIndexKey", Session.getLocalUserIndex());
        }
        return super.getOrgContextId();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing pause clears the suppression, not a trip to the background.
        if (isFinishing()) {
            GeofenceManager.setPromptSuppressed(false);
        }
    }

    @Override
    protected void initWebView(){
        // Uses the title set in readIntentExtras.
        setTitle(title);
    }

    @Override
    protected void handleWorkflowUrl(String itemURL) {
        Uri uri = Uri.parse(itemURL);

        // Only the exact value "1" counts. For example, "...?isEVisit=1&csn=42" opens visit
        // details for CSN 42 and then closes this screen.
        String value = uri.getQueryParameter("isEVisit");
        boolean isEVisit = (value != null && value.equals("1"));

        if (isEVisit) {
            Intent intent = FutureAppointmentFragment.intentForVisit(this,
                    uri.getQueryParameter("csn"), true, null, null, false);
            startActivity(intent);
            setFlagValue(true);
            onCloseSelected();
        } else {
            setFlagValue(true);
            super.handleWorkflowUrl(itemURL);
        }
    }

    // Also counts completed e-check-in sections on the page
    @Override
    protected String getContinueLaterCheckScript() {
        // In JavaScript, when the base check returns 0, the || yields the count of
        // echeckincomplete elements. For example, 0 with two complete sections gives 2.
        return super.getContinueLaterCheckScript() + "||document.getElementsByClassName('echeckincomplete').length";
    }

    @Override
    public void onBackPressed() {
        // Before any navigation, back simply finishes. Afterward, getAndSet lets only the first
        // press start closePopups until backPending is cleared.
        if (!navigated) {
            finish();
        } else {
            if (!backPending.getAndSet(true)) {
                exitRequested = true;
                closePopups();
            }
        }
    }

    /**
     * The try/catch makes the script return 0 instead of failing when jQuery or the lookup throws.
     */
    @Override
    protected String getCancelWorkflowCheckScript() {
        // Returns 1 if any cancel button on the page is visible
        return "(function(){try{var n=0;$('.button.cancelworkflow').filter(':visible').each(function()" +
                "{if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    }

    @Override
    protected boolean isDownloadEnabled() {
        // Turns on downloads for this web view.
        return true;
    }
}
