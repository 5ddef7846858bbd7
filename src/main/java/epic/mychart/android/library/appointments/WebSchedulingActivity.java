/*
 * Runs the web scheduling workflows in a JavaScript web view: new appointments, rescheduling,
 * care-team direct scheduling or requests, message and ticket scheduling, and campaigns. The
 * static builders store a SchedulingMode as its int value, plus an organization and an
 * "extraParameters" list. readIntentExtras turns the int back into a mode, sets the title, and
 * merges "queryparameters" with extraParameters, with query values winning on a name clash. It
 * then adds supportsmobilebannerlinks=1 and loads the page named by getMode. handleWorkflowUrl
 * watches for completion URLs and shows toasts, refreshes alerts, returns a rescheduled CSN or
 * opens the new visit. completionHandled limits that last step to one time.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.util.ArrayList;
import java.util.List;

public class WebSchedulingActivity extends JavaScriptWebViewActivity {
    /**
     * Set in readIntentExtras. handleWorkflowUrl reads it to tell a reschedule apart from other
     * flows.
     */
    private SchedulingMode mode;
    /**
     * Becomes true after the first completion URL that carries a CSN, so later completion URLs
     * skip returning a result or opening the visit again.
     */
    private boolean completionHandled = false;

    /**
     * Evaluates to the number of elements with id calendar. closePopups passes it to
     * Android.findElement.
     */
    protected final String calendarCheckScript = "$('#calendar').length";

    // Clicks the last calendar link, or closes the window if that fails
    protected final String calendarClickScript = "try{" +
            "var calendarAnchors = $('#calendar a'); " +
            "calendarAnchors[calendarAnchors.length-1].click();" +
            "}catch(err){" +
            "Android.closeWindow();" +
            "}";

    /**
     * Each constant's int is the value stored in the mode extra and turned back into a constant by
     * valueOf(int).
     */
    public enum SchedulingMode {
        Unknown (-1),
        Scheduling (0),
        Reschedule (1),
        CareTeamDirectScheduling(2),
        CareTeamApptRequest(3),
        MessageScheduling(4),
        OnDemandTelehealth(5),
        CampaignsScheduling(6),
        TicketScheduling(7);

        private int _value;

        SchedulingMode(int Value) {
            this._value = Value;
        }

        /**
         * Scans all constants and returns Unknown for an unmatched value. For example, 9 gives
         * Unknown, and readIntentExtras then shows a server error.
         */
        public static SchedulingMode valueOf(int value) {
            for (SchedulingMode mode : SchedulingMode.values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }

            return SchedulingMode.Unknown;
        }

        /**
         * Maps each mode to the workflow page name passed to loadWebPageWithSession.
         * OnDemandTelehealth and CampaignsScheduling reuse "Scheduling", and Unknown gives null.
         * valueOf(this._value) returns this same constant, because every value is unique.
         */
        public String getMode() {
            switch(SchedulingMode.valueOf(this._value)) {
                case Scheduling:
                    return "Scheduling";
                case Reschedule:
                    return "Reschedule";
                case CareTeamDirectScheduling:
                    return "CareTeamDirectScheduling";
                case CareTeamApptRequest:
                    return "CareTeamApptRequest";
                case MessageScheduling:
                    return "MessageAppointmentMake";
                case OnDemandTelehealth:
                    return "Scheduling";
                case CampaignsScheduling:
                    return "Scheduling";
                case TicketScheduling:
                    return "Ticket";
                default:
                    return null;
            }
        }

        public int getValue() {
            return this._value;
        }
    }

    /**
     * The csn argument is sent as the "task" parameter, next to mid.
     */
    public static Intent createMessageIntent(Context context, String mid, String csn, OrganizationInfo orgInfo) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.MessageScheduling.getValue());
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey", orgInfo);

        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("mid", mid));
        parameters.add(new Parameter("task", csn));
        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }

    /**
     * MessageScheduling is used when mid is present, and TicketScheduling otherwise. Parameters
     * are only attached when ticketId is non-empty. task is only added together with a non-empty
     * mid.
     */
    public static Intent createTicketIntent(Context context, String ticketId, String mid, String task, OrganizationInfo orgInfo) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        if (!StringUtils.isNullOrEmpty(mid)) {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.MessageScheduling.getValue());
        } else {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.TicketScheduling.getValue());
        }
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey", orgInfo);

        if (!TextHelper.isNullOrEmpty(ticketId)) {
            ArrayList<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("ticketId", ticketId));
            if (!StringUtils.isNullOrEmpty(mid)) {
                parameters.add(new Parameter("mid", mid));
                if (!StringUtils.isNullOrEmpty(task)) {
                    parameters.add(new Parameter("task", task));
                }
            }
            intent.putParcelableArrayListExtra("extraParameters", parameters);
        }

        return intent;
    }

    /**
     * Passing null ids gives TicketScheduling mode with no extraParameters and a non-external
     * organization, so the "Ticket" page loads with only the mobile-banner parameter.
     */
    public static Intent createIntent(Context context) {
        OrganizationInfo orgInfo = new OrganizationInfo(false);
        return createTicketIntent(context, null, null, null, orgInfo);
    }

    /**
     * An eligible provider gets direct scheduling, otherwise an appointment request. The
     * provider's organization is only attached when Session.hasH2GActions is true.
     */
    public static Intent createCareTeamIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        if (provider.isEligible()) {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.CareTeamDirectScheduling.getValue());
        } else {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.CareTeamApptRequest.getValue());
        }
        if (Session.hasH2GActions()) {
            PEOrganizationInfo organizationInfo = provider.getOrganizationInfo();
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey", new OrganizationInfo(organizationInfo));
        }

        ArrayList<Parameter> parameters = new ArrayList<>();

        // Add query params
        parameters.add(new Parameter("prov", provider.getId()));

        intent.putParcelableArrayListExtra("extraParameters", parameters);
        return intent;
    }

    /**
     * No mode extra is stored, but the extras bundle still exists because of the parameter list.
     * getInt then returns 0, which is Scheduling. dontEncryptTopic is sent as "1" or as an empty
     * value.
     */
    public static Intent createProcedureIntent(Context context, String rfvId, String topic, boolean dontEncryptTopic) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("rfvId", rfvId));
        parameters.add(new Parameter("workflow", "procedure"));
        parameters.add(new Parameter("topic", topic));
        parameters.add(new Parameter("dontEncryptTopic", dontEncryptTopic ? "1" : ""));
        intent.putParcelableArrayListExtra("extraParameters", parameters);
        return intent;
    }

    public static Intent createRescheduleIntent(Context context, String csn, OrganizationInfo orgInfo) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.Reschedule.getValue());
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey", orgInfo);

        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }

    /**
     * A reason for visit adds both selRfvId and rfvStep=hide. campaignID is always added.
     */
    public static Intent createCampaignIntent(Context context, CampaignCard card) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", SchedulingMode.CampaignsScheduling.getValue());
        ArrayList<Parameter> parameters = new ArrayList<>();
        String workflowValue = card.getButtonWithAction().getWorkflow();
        if (!TextHelper.isNullOrEmpty(workflowValue)) {
            parameters.add(new Parameter("workflow", workflowValue));
        }
        String selectedRfvValue = card.getButtonWithAction().getReasonForVisit();
        if (!StringUtils.isNullOrEmpty(selectedRfvValue)) {
            parameters.add(new Parameter("selRfvId", selectedRfvValue));
            parameters.add(new Parameter("rfvStep", "hide"));
        }
        parameters.add(new Parameter("campaignID", card.getCampaignId()));
        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        this.menuType = MENU_CLOSE;
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> queryParams = new ArrayList<Parameter>();

        // Scheduling is the default when the intent carries no extras at all.
        mode = SchedulingMode.Scheduling;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the mode key is absent, getInt returns 0, so the intent is treated as
            // Scheduling rather than Unknown.
            mode = SchedulingMode.valueOf(getIntent().getExtras().getInt("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode"));
            orgInfo = extras.getParcelable("epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey");
            if (orgInfo == null) {
                // A missing organization becomes a non-external OrganizationInfo with empty
                // strings, so the load call below can dereference it.
                orgInfo = new OrganizationInfo("", "", false);
            }

            // Unknown stops here with a server error, before the title is set or any page loads.
            if (mode == SchedulingMode.Unknown) {
                showServerError();
                return;
            }
        }

        if(mode == SchedulingMode.Reschedule){
            title = getString(R.string.wp_futureappointment_rescheduletitle);
        } else if (mode == SchedulingMode.OnDemandTelehealth) {
            title = SpringboardFeature.QUICKSCHEDULE.getName(this);
        } else {
            title = SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }

        // Use the query parameters passed in, with their encoded values
        if (intent.hasExtra("queryparameters")){
            // Each incoming query value is replaced by its encoded form before use.
            queryParams = intent.getParcelableArrayListExtra("queryparameters");
            if(queryParams != null && queryParams.size() >0) {
                for (Parameter param : queryParams) {
                    param.setValue(param.getEncodedValue());
                }
            }
        }

        // Add any extra parameters that are not already present
        if (intent.hasExtra("extraParameters")) {
            // Matching is exact and case-sensitive, and an existing query parameter wins. For
            // example, query csn=A with extra csn=B keeps only csn=A.
            ArrayList<Parameter> params = intent.getParcelableArrayListExtra("extraParameters");
            for (Parameter param: params){
                boolean found = false;
                for(Parameter paramExisting : queryParams ) {
                    if(paramExisting.getName().equals(param.getName())){
                        found = true;
                    }
                }
                if(!found){
                    queryParams.add(param);
                }
            }
        }
        // The banner flag is appended without checking whether the list already has one.
        queryParams = addMobileBannerParam(queryParams);
        loadWebPageWithSession(this.mode.getMode(), queryParams, true, this.orgInfo.isExternal(), this.orgInfo.getOrganizationId());
    }

    @Override
    protected void initWebView(){
        setTitle(title);
    }

    @Override
    protected void handleWorkflowUrl(String itemURL) {
        // Workflow URLs are ignored after logout.
        if (loggedOut) {
            return;
        }
        Uri uri = Uri.parse(itemURL);
        String workflowCompleteValue = uri.getQueryParameter("workflowcomplete");
        String modeString = uri.getQueryParameter("mode");
        String comingSoonAppointment = uri.getQueryParameter("scheduled");
        String visitsListCsn = uri.getQueryParameter("visitslist");
        String xOrgId = uri.getQueryParameter("xorgid");

        // Completion is signaled by workflowcomplete=1 or by mode=visitdetails, compared
        // case-insensitively.
        if ((workflowCompleteValue != null && workflowCompleteValue.equals("1")) || "visitdetails".equalsIgnoreCase(modeString)) {
            // Re-enable the geofence prompt and refresh the alerts.
            GeofenceManager.setPromptSuppressed(false);
            AlertCache cache = AlertCache.getInstance();
            cache.refreshAccount(this, Session.getCurrentPatientAccess());

            if (mode != SchedulingMode.Reschedule) {
                // The count defaults to 1 for the plural toast. For example, apptcount=3 picks the
                // plural form for three appointments.
                int numberOfAppointmentsScheduled = 1;
                String apptCount = uri.getQueryParameter("apptcount");
                if (!StringUtils.isNullOrEmpty(apptCount)) {
                    numberOfAppointmentsScheduled = Integer.valueOf(apptCount);
                }

                // "apptmake" shows the direct-scheduling message. Otherwise the request message
                // appears, unless the URL has a "scheduled" parameter or the mode is
                // OnDemandTelehealth.
                if ("apptmake".equalsIgnoreCase(modeString)) {
                    Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_direct_scheduled_success_message, numberOfAppointmentsScheduled), Toast.LENGTH_SHORT).show();
                }
                else {
                    // No request toast for scheduled or on-demand telehealth visits.
                    if (comingSoonAppointment == null && !"OnDemandTelehealth".equalsIgnoreCase(modeString)) {
                        Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_request_scheduled_success_message, numberOfAppointmentsScheduled), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // eCSN is preferred, and csn is used only when eCSN is absent.
            String scheduledApptCsn = uri.getQueryParameter("eCSN");
            if (scheduledApptCsn == null) {
                scheduledApptCsn = uri.getQueryParameter("csn");
            }

            // If we have a scheduledApptCsn and haven't handled completion yet, handle it!
            if (!TextHelper.isNullOrEmpty(scheduledApptCsn) && !completionHandled) {
                // A reschedule returns the new CSN to the caller as the "eCSN" result extra
                // instead of opening the visit.
                if (mode == SchedulingMode.Reschedule) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("eCSN", scheduledApptCsn);
                    setActivityResult(true, returnIntent);
                } else {
                    if (FutureAppointmentFragment.isAvailable()) {
                        OrganizationInfo organizationInfo = null;
                        // A non-empty xorgid opens the visit under that external organization.
                        // Otherwise organizationInfo stays null.
                        if (!StringUtils.isNullOrEmpty(xOrgId)) {
                            // Use the external org the visit was scheduled with.
                            organizationInfo = new OrganizationInfo();
                            organizationInfo.setOrganizationId(xOrgId);
                            organizationInfo.setExternal(true);
                        }

                        Intent intent = FutureAppointmentFragment.intentForVisit(this, scheduledApptCsn, true, organizationInfo, null, true);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    // Close this screen when going to the visit details.
                    if ("visitdetails".equalsIgnoreCase(modeString)) {
                        finish();
                    }

                    setFlagValue(true);
                }
                // The return skips opening the visits list below.
                completionHandled = true;
                return;
            }

            // Open the visits list if one was requested.
            if (!TextHelper.isNullOrEmpty(visitsListCsn)) {
                Intent intent = AppointmentsFragment.createIntent(this);
                if (intent != null) {
                    startActivity(intent);
                }
            }
            setFlagValue(true);
        }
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

    @Override
    protected void closePopups() {
        // The callback is registered before the find script runs, so the result of findElement
        // reaches this callback.
        jsInterface.setElementCallback(new WebViewBridge.ElementCallback() {
            @Override
            public void onNotFound() {
                // Can't find the calendar, that means we're in the middle of the wf and should 'go back'
                navigatePreviousStep();
            }

            @Override
            public void onFound() {
                // We're on the calendar: click its last link to close.
                runJavascript("javascript:(function(){" + calendarClickScript + "})()");
            }
        });

        // Asks the page whether the calendar exists. The callback then either steps back or clicks
        // the last calendar link.
        String findScript = "javascript:(function(){Android.findElement(" + calendarCheckScript + ");})()";
        runJavascript(findScript);
    }

    private List<Parameter> addMobileBannerParam(List<Parameter> params){
        // A null list is replaced with a new one, so the method always returns a list holding the
        // banner flag.
        if(params == null){
            params = new ArrayList<>();
        }
        params.add(new Parameter("supportsmobilebannerlinks", "1"));
        return params;
    }
}
