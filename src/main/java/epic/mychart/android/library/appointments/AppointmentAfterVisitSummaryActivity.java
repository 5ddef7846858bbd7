package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.AesEncryptor;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.BuildInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the after visit summary for a past appointment: one PDF inline, several PDFs as a list, or
 * the web page version when the server returns no PDFs but has one.
 */
public class AppointmentAfterVisitSummaryActivity extends TitledMyChartActivity implements AvsPdfListFragment.AvsPdfListListener {
    /**
     * Query parameter names are matched ignoring case.
     */
    private static String csnParameterName = "csn";
    PastAppointment pastAppointment;
    String             appointmentId;
    String csn;
    String orgId;
    View               loadingView;
    AvsPdfListFragment avsListFragment;
    PdfFragment pdfFragment;
    OrganizationInfo organizationInfo;
    String submode;
    View               rootView;
    TextView warningMessageView;
    /**
     * contentLoaded is set once content has been shown and detailsLoaded once the appointment
     * details arrive; both are reported to the base activity.
     */
    boolean contentLoaded, detailsLoaded;

    /**
     * Create an intent to pass to an AppointmentAfterVisitSummaryActivity
     *
     * @param context       A context used to create the intent
     * @param appointmentId appointmentId string from the appointment you want to view AVS for. NOTE: This activity also accepts Intent parameters with the keys:
     *                      csn - the csn of the encounter of the appointment you want to view AVS for, and
     *                      h2g_org_id - the reference org id of the appointment you want to view AVS for.
     *                      If you don't have an appointmentId but have csn and orgId -- you can instantiate the intent with a dummy appointmentId empty string and make this intent through this method.
     * @return An intent to the AppointmentAfterVisitSummaryActivity
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static Intent makeAvsIntent(Context context, String appointmentId) {
        // Without an org the appointment is treated as internal, so only the past appointment
        // security check below decides whether an Intent is made.
        OrganizationInfo org = new OrganizationInfo();
        org.setExternal("false");
        return AppointmentAfterVisitSummaryActivity.makeAvsIntentWithOrg(context, appointmentId, org);
    }

    /**
     * Create an intent to pass to an AppointmentAfterVisitSummaryActivity
     *
     * @param context       A context used to create the intent
     * @param appointmentId appointmentId string from the appointment you want to view AVS for. NOTE: This activity also accepts Intent parameters with the keys:
     *                      csn - the csn of the encounter of the appointment you want to view AVS for, and
     *                      h2g_org_id - the reference org id of the appointment you want to view AVS for.
     *                      If you don't have an appointmentId but have csn and orgId -- you can instantiate the intent with a dummy appointmentId empty string and make this intent through this method.
     * @param org           The OrganizationInfo for the past appointment you want to view/interact with.
     * @return An intent to the AppointmentAfterVisitSummaryActivity
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static Intent makeAvsIntentWithOrg(Context context, String appointmentId, OrganizationInfo org) {
        // External org appointments skip the security check; otherwise null is returned when the
        // past appointment feature is not enabled.
        if ((org != null && org.isExternal()) || SpringboardFeature.PAST_APPOINTMENT.isSecurityEnabled()) {
            final Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
            intent.putExtra("epic.mychart.android.library.appointments$Appointment", appointmentId);
            intent.putExtra("epic.mychart.android.library.appointments$AppointmentOrg", org);
            return intent;
        }
        return null;
    }

    /**
     * Checks if the appt details activity can be launched
     * @param context       A context used to create the intent
     * @param appointmentId appointmentId string from the appointment you want to view AVS for. NOTE: This activity also accepts Intent parameters with the keys:
     *                      csn - the csn of the encounter of the appointment you want to view AVS for, and
     *                      h2g_org_id - the reference org id of the appointment you want to view AVS for.
     *                      If you don't have an appointmentId but have csn and orgId -- you can instantiate the intent with a dummy appointmentId empty string and make this intent through this method.
     * @param org           The OrganizationInfo for the past appointment you want to view/interact with.
     * @param isPreVisit    Passed to the summary permission check
     * @return Intent to appt details activity if it can be opened, null otherwise
     */
    public static Intent makeAvsIntentChecked(Context context, String appointmentId, OrganizationInfo org, boolean isPreVisit){
        // Same as makeAvsIntentWithOrg, except that internal appointments are gated by the summary
        // permission check with the pre-visit flag.
        if((org != null && org.isExternal()) || AppointmentDisplayUtil.isSummaryPermitted(isPreVisit)) {
            final Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
            intent.putExtra("epic.mychart.android.library.appointments$Appointment", appointmentId);
            intent.putExtra("epic.mychart.android.library.appointments$AppointmentOrg", org);
            return intent;

        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Query parameters may carry csn, org id and submode; a later parameter with the same name
        // overwrites an earlier one.
        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
            for(Parameter parameter : parameters) {
                if (parameter.getName().equalsIgnoreCase(csnParameterName)) {
                    csn = parameter.getValue();
                }
                if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                    orgId = parameter.getValue();
                }
                if (parameter.getName().equalsIgnoreCase("submode")) {
                    submode = parameter.getValue();
                }
            }
        }

        // On a first launch the ids come from the Intent; after the activity has been killed and
        // recreated they come from the saved state.
        if (savedInstanceState == null) {
            appointmentId = getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment");
            organizationInfo = getIntent().getParcelableExtra("epic.mychart.android.library.appointments$AppointmentOrg");
        } else { // If savedInstanceState is populated, that means the activity was killed and state was restored.
            // Read the appointment ID, and request the appointment again so we can get the appointmentInfo.
            appointmentId = savedInstanceState.getString("epic.mychart.android.library.appointments$Appointment");
            organizationInfo = savedInstanceState.getParcelable("epic.mychart.android.library.appointments$AppointmentOrg");
        }


        // If appointmentId and CSN are null, we can't do anything. Finish this activity.
        if (appointmentId == null && csn == null){
            finish();
        }
        // Drops any AVS fragment left attached after recreation, so a fresh one is added once the
        // details load again.
        removeAvsFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_avs_activity;
    }

    @Override
    protected void loadData() {
        if (appointmentId == null && csn == null){
            // Nothing to request the past appointment details with.
            return;
        }
        // Copies are taken so the request and its callback use the values as they were when the
        // request started.
        final String appointmentIdLocal = appointmentId;
        final String csnLocal = csn;
        final String orgIdLocal = orgId;
        AppointmentService.getPastAppointmentDetails(appointmentIdLocal, csnLocal, organizationInfo, orgIdLocal, new AppointmentService.PastAppointmentCallback() {
            @Override
            public void onSuccess(PastAppointment pastAppointmentDetails) {
                // An external appointment with neither a csn nor a date has nothing to show, so it
                // is handled as a failure.
                if (organizationInfo != null && organizationInfo.isExternal() && StringUtils.isNullOrEmpty(pastAppointmentDetails.getCsn()) && StringUtils.isNullOrEmpty(pastAppointmentDetails.getAppointmentDate())) {
                    showDetailsUnavailableAlert(organizationInfo, true);
                } else {
                    // The address is hidden on this screen.
                    pastAppointmentDetails.setAddressHidden(true);
                    pastAppointment = pastAppointmentDetails;
                    // Org info from the Intent takes priority; otherwise the one from the response
                    // is used, and an empty OrganizationInfo takes its place if both are null.
                    if (organizationInfo != null) {
                        pastAppointment.setOrgInfo(organizationInfo);
                    } else {
                        organizationInfo = pastAppointment.getOrgInfo();
                    }
                    if (organizationInfo == null){
                        organizationInfo = new OrganizationInfo();
                    }
                    detailsLoaded = true;
                    displayData();
                }
            }

            @Override
            public void onFailure(ServiceResult error) {
                showDetailsUnavailableAlert(organizationInfo, true);
            }
        });
    }

    /**
     * @inheritDoc
     **/
    @Override
    protected void saveState(Bundle bundle) {
        if (pastAppointment != null) {
            // Once details are loaded the appointment id this activity was opened with is saved.
            bundle.putString("epic.mychart.android.library.appointments$Appointment", appointmentId);
            bundle.putParcelable("epic.mychart.android.library.appointments$AppointmentOrg", pastAppointment.getOrgInfo());
        } else {
            // Before details load, the original Intent extras are saved so the request can be made
            // again after recreation.
            bundle.putString("epic.mychart.android.library.appointments$Appointment", getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment"));
            bundle.putParcelable("epic.mychart.android.library.appointments$AppointmentOrg", getIntent().getParcelableExtra("epic.mychart.android.library.appointments$AppointmentOrg"));
        }
    }

    /**
     * @inheritDoc
     **/
    @Override
    protected void restoreState(Bundle inState) {
        appointmentId = inState.getString("epic.mychart.android.library.appointments$Appointment");
        organizationInfo = inState.getParcelable("epic.mychart.android.library.appointments$AppointmentOrg");
    }

    /**
     * @inheritDoc
     **/
    @Override
    protected void setupViews() {
        this.setTitle(getResources().getString(R.string.wp_after_visit_summary));
        rootView = findViewById(R.id.wp_root);
        // The accent background shows while loading; it is set to transparent once a single PDF is
        // shown.
        rootView.setBackgroundColor(Session.getServerAccentColor());
        loadingView = findViewById(R.id.wp_appointment_loading);
        warningMessageView = findViewById(R.id.wp_avs_warning_message);
    }

    // Removes an AVS fragment that is already attached to the content container.
    private void removeAvsFragment(){
        Fragment avsFragment = getSupportFragmentManager().findFragmentById(R.id.avs_pdf_content);
        // A transaction cannot be committed on a destroyed activity, so the removal is skipped in
        // that case.
        if (avsFragment != null && !isDestroyed()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(avsFragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected boolean restoreRetainedData(Object selection) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    /**
     * @inheritDoc
     **/
    @Override
    protected void displayData() {
        // Does nothing until details have loaded, so an early call leaves the loading view in
        // place.
        if (pastAppointment != null) {
            // Marking the AVS as viewed happens on every call that has details, before any branch
            // is chosen.
            markAvsViewed();
            loadingView.setVisibility(View.GONE);
            if (pastAppointment.getAvsPdfs() != null && pastAppointment.getAvsPdfs().size() > 0) {
                if (pastAppointment.getAvsPdfs().size() == 1) {
                    FragmentTransaction transaction;
                    // The null check keeps the PDF fragment from being added twice when this
                    // method runs again.
                    if (pdfFragment == null && !isDestroyed()) {
                        pdfFragment = PdfFragment.newInstanceFromBytes(this, pastAppointment.getAvsPdfs().get(0).getFileBlob(), null, true);
                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.avs_pdf_content, pdfFragment);
                        transaction.commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    //Show warning message at the top.
                    warningMessageView.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.AvsPdfWarningHeader));
                    warningMessageView.setVisibility(View.VISIBLE);
                    this.setTitle(pastAppointment.getAvsPdfs().get(0).getFileName());
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                } else if (avsListFragment == null && !isDestroyed()) {
                    avsListFragment = AvsPdfListFragment.newInstance(pastAppointment);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.avs_pdf_content, avsListFragment);
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            } else {
                // there are no documents returned from appt details API
                // if there are MO avs, open MO avs page in WebView, else open EMPTY documents page
                if (pastAppointment.getHasMoAvs() && Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_HAPPYTOGETHER)){
                    Intent intent = AppointmentAvsWebViewActivity.makeAvsVisitIntent(this,
                            pastAppointment.getCsn(),
                            organizationInfo,
                            pastAppointment.getPastAdmission(),
                            pastAppointment.isClinicalInformationAvailable(),
                            submode);
                    startActivity(intent);
                    // This activity finishes so that going back from the web page does not return
                    // to an empty screen.
                    finish();
                } else if (avsListFragment == null && !isDestroyed()) {
                    avsListFragment = AvsPdfListFragment.newInstance(pastAppointment);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.avs_pdf_content, avsListFragment);
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
            contentLoaded = true;
        }
    }

    /**
     * @inheritDoc
     **/
    @Override
    protected boolean isLoadingData() {
        return contentLoaded;
    }

    /**
     * @inheritDoc
     **/
    @Override
    protected boolean isDataLoaded() {
        return detailsLoaded;
    }

    @Override
    public void onAvsPdfClick(int index) {
        // The index comes from the list fragment and must be a valid position in the appointment's
        // PDF list.
        AvsPdf pdf = pastAppointment.getAvsPdfs().get(index);
        startActivity(ComponentActivity.makeIntent(this, PdfFragment.newInstanceFromBytes(this, pdf.getFileBlob(), null, true)));
    }

     /**
     * Shows a common alert message for when the appointment details are unavailable.
     *
     * @param orgInfo  orgInfo for the appointment.  If not known yet, can pass in null
     * @param positive Whether or not the user should be able to positively interact with the alert.
     */
    private void showDetailsUnavailableAlert(OrganizationInfo orgInfo, boolean positive) {
        // The wording depends on whether the user is looking at their own record as the first
        // local user or at someone else's record, and on whether an org name is known.
        if (Session.getUser().isPatient() && Session.getLocalUserIndex() == 0) {
            if (orgInfo == null || StringUtils.isNullOrEmpty(orgInfo.getOrganizationName())) {
                showAlertFromResIds(R.string.wp_alert_title_details_not_available,
                        R.string.wp_alert_message_appt_details_not_available, false);
            } else {
                showAlert(getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getOrganizationName()), false);
            }
        } else {
            if (orgInfo == null || StringUtils.isNullOrEmpty(orgInfo.getOrganizationName())) {
                showAlert(getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_proxy), false);
            } else {
                // The proxy message includes the org name and the nickname of the patient being
                // viewed.
                showAlert(getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, orgInfo.getOrganizationName(), Session.getCurrentPatientAccess().getNickname()), false);
            }
        }
    }

        /**
     * Marks the current AVS as having been viewed.
     *
     * Also, refreshes the alert cache, as now the alert for this appointment avs will be hidden.
     */

    private void markAvsViewed(){

        // The viewed list is kept on the device only when the server does not provide the recent
        // encounter alert feature.
        if (!Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.RECENT_ENCOUNTER_ALERT)) {
            // encrypt the key
            String key = AesEncryptor.encrypt(Session.getServer().getOrgId() + "-" + Session.getUserAccountId() + "-" + Session.getCurrentPatientAccess().getAccountId() + "-AVS_Alert_Viewed", BuildInfo.encodedKey);
            Set<String> values = AppPreferences.getStringSet(key);
            // The stored set is copied so it is not changed in place before being written back.
            values = new HashSet<>(values);
            String finalId = this.appointmentId;
            if (organizationInfo != null && organizationInfo.isExternal()) {
                // External appointments add the org id so the same id from different orgs gives
                // different entries.
                finalId = finalId + "-" + organizationInfo.getOrganizationId();
            }

            values.add(finalId);
            AppPreferences.setStringSet(key, values);
        }
        // The alert cache is refreshed in both branches so the AVS alert for this appointment is
        // hidden.
        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
    }
}
