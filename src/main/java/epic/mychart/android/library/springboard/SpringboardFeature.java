package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IDocumentHubWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.component.ISharingHubWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Models.AccessType;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.billing.BillingActivity;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.billing.WebBillingSummaryActivity;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.billing.WebPatientEstimatesActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.documentcenter.WebDocumentCenterActivity;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticateResponse.ChartFeatureFlags;
import epic.mychart.android.library.general.AuthenticateResponse.HomeFeatureFlags;
import epic.mychart.android.library.general.AuthenticateResponse.MyChartFeatureFlags;
import epic.mychart.android.library.general.AuthenticateResponse.PatientFeatureFlags;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.BrandingStrings.BrandingStringType;
import epic.mychart.android.library.general.FDILauncherActivity;
import epic.mychart.android.library.geofence.AllGeofencesDebugActivity;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.insurance.InsuranceActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.personalize.LegacyPersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeComponentFragment;
import epic.mychart.android.library.personalize.PersonalizeHelper;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An enumeration of the features that can be displayed on the Springboard.
 */
public enum SpringboardFeature {

    /**
     * Test results list shown through the test results component hosted in ComponentActivity; the
     * three lab alert types it reports are summed by the default makeBadgeNum.
     */
    TEST_RESULTS_LIST {
        // Name supplied through setName; getName prefers it and falls back to the branding string
        // when it is null or empty. Because an enum constant exists once per process, this value
        // is shared by every caller until resetAllFeatures passes null.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("LABS"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.TestResultsTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        // The default makeBadgeNum adds the counts of these types, so an alert map holding
        // NEW_LABS 2 and NEW_OUTPATIENT_LAB 1 gives a badge of 3.
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_LABS, AlertType.NEW_INPATIENT_LAB, AlertType.NEW_OUTPATIENT_LAB };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_testresults);
        }
        // Adds one tile only when the caller's filtering left this constant in availableFeatures;
        // the alert map is handed to the FeatureItem unchanged.
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Looks up the test results API in the component registry and wraps its fragment in a
        // ComponentActivity intent. Returns null when no component is registered under that key,
        // so callers must handle a null Intent. The fragment receives getName, so a
        // server-supplied name set earlier becomes its title.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ITestResultsComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (apiInstance != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getTestResultsFragment(patientContext, getName(context)));
            }
            return null;
        }
        @Override
        public boolean isServerSupported() { return true; }
        // Key that getAllCustomFeatureMap uses to find this constant from a customization string.
        @Override
        public String customizeFeatureString() { return "testresults"; }
        // Compared by isFeatureFiltered against a caller-supplied block list; a list containing
        // this descriptor filters the feature out.
        @Override
        public String getActivityDescriptor() { return "WB_RESULTS"; }
        // True, so this constant reports itself as a component feature and is opened with
        // getComponentIntent.
        @Override
        public boolean isComponentFeature() { return true; }
    },

    /**
     * Message list opened in MessagesActivity; its badge is the count of NEW_MESSAGE alerts.
     */
    MESSAGES_LIST {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return MessagesActivity.class; }
        // The required set depends on the server's sent-messages flag: with the flag a person
        // holding either INBOX or OUTBOX passes the base isSecurityEnabled, since any one point
        // suffices; without it only INBOX counts, so an OUTBOX-only person is rejected.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (Session.hasFeature2018(MyChartFeatureFlags.SENT_MESSAGES)) {
                return getSecurityPoints("INBOX", "OUTBOX");
            } else {
                return getSecurityPoints("INBOX");
            }
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.MessagesTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_MESSAGE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "messages"; }
    },

    /**
     * Appointments list shown through AppointmentsFragment inside ComponentActivity; it has its
     * own badge logic that can show an exclamation point instead of a count.
     */
    APPOINTMENTS_LIST {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("RECENTAPPTS", "RECENTVISITS", "APPTREVIEW", "ADMISSIONS"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.AppointmentsTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.UPCOMING_APPOINTMENT, AlertType.RECENT_ENCOUNTER };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        // Unlike the other constants, this writes into the caller's alert map, so the added
        // UPCOMING_APPOINTMENT entry remains in that map after the method returns, visible to
        // anything else that reads it.
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                // This changes the caller's alert map before the FeatureItem is built. The -1 written
                // here is what makeBadgeNum later reads under UPCOMING_APPOINTMENT.
                if (alertTypes.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                    // Making UPCOMING_APPOINTMENT show exclamation point if FAST_PASS_OFFER is a visible alert
                    alertTypes.put(AlertType.UPCOMING_APPOINTMENT.getTypeString(), -1);
                }
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }

        // Checks run in a fixed order: a FAST_PASS_OFFER entry wins outright, then a
        // SCHEDULING_TICKET entry only when the scheduling mode is web, and only then are counts
        // added. For example RECENT_ENCOUNTER 2 and UPCOMING_APPOINTMENT 3 give 5;
        // RECENT_ENCOUNTER 1 and TELEMEDICINE 4 give 5; with both UPCOMING_APPOINTMENT 3 and
        // TELEMEDICINE 4 present only the upcoming branch runs, giving 3.
        @Override
        public int makeBadgeNum(Map<String, Integer> alerts) {
            // -1 shows an exclamation point instead of a count
            if (alerts.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                return -1;
            } else if (alerts.containsKey(AlertType.SCHEDULING_TICKET.getTypeString()) &&
                    AppointmentService.getSchedulingMode() == AccessType.WEB) {
                // Scheduling tickets only show an exclamation point for web scheduling
                return -1;
            } else {
                // Recent encounters form the base of every count below, defaulting to 0 when that
                // key is absent.
                int numAppts = 0;
                if (alerts.containsKey(AlertType.RECENT_ENCOUNTER.getTypeString())) {
                    numAppts = alerts.get(AlertType.RECENT_ENCOUNTER.getTypeString());
                }
                if (alerts.containsKey(AlertType.UPCOMING_APPOINTMENT.getTypeString())) {
                    int numUpcomingAppts = alerts.get(AlertType.UPCOMING_APPOINTMENT.getTypeString());
                    // A -1 upcoming value is passed through untouched rather than added, because
                    // adding it would turn, say, 2 recent encounters into a misleading count of 1.
                    if (numUpcomingAppts == -1) {
                        return -1;
                    }
                    // Adding recent encounters and upcoming appointments together for badge number
                    return numAppts + numUpcomingAppts;
                } else if (alerts.containsKey(AlertType.TELEMEDICINE.getTypeString())) {
                    // Adding recent encounters and online visits together for badge number
                    return numAppts + alerts.get(AlertType.TELEMEDICINE.getTypeString());
                } else {
                    // No upcoming or telemedicine entry, so the badge is just the recent encounter
                    // count, which may be 0.
                    return numAppts;
                }
            }
        }

        // Builds the intent directly from AppointmentsFragment, so unlike the registry-backed
        // features there is no null result path here.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            return AppointmentsFragment.createIntent(context);
        }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "appointments"; }

        @Override
        public boolean isComponentFeature() { return true; }
    },

    /**
     * Native scheduling flow started in ScheduleStartActivity; it only becomes a tile when the
     * appointments list is not available, since that list takes its place.
     */
    SCHEDULE_APPOINTMENT {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ScheduleStartActivity.class; }
        // Requires the MOBSCHED point.
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("MOBSCHED"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.SchedulingTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            // NONE is skipped by the default makeBadgeNum, so this tile's badge is always 0.
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }
        @Override
        public void addToSpringboard( String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Only add this item if we aren't showing the APPOINTMENTS list.
            if (!availableFeatures.contains(APPOINTMENTS_LIST) && availableFeatures.contains(SCHEDULE_APPOINTMENT)) {
                springboardItems.add(new FeatureItem(itemName, SCHEDULE_APPOINTMENT, alertTypes));
            }
        }
        @Override
        public boolean isServerSupported() { return true; }
        // Returns "scheduling" only while this feature is enabled for the current person;
        // otherwise the empty string, which getAllCustomFeatureMap skips. WEB_SCHEDULE_APPOINTMENT
        // claims the same key only when this one is disabled, so the two never compete for it.
        @Override
        public String customizeFeatureString() {
            if (isFeatureEnabled()) {
                return "scheduling";
            }
            return "";
        }
        // Sets an explicit start action and records MAIN_ACTIVITY as the origin so
        // ScheduleStartActivity knows how it was launched.
        @Override
        public void modifyIntent(Intent intent) {
            intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
            intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", ScheduleStartActivity.ScheduleOrigin.MAIN_ACTIVITY);
        }
    },

    /**
     * Web scheduling. Only added to the Springboard when neither {@link #APPOINTMENTS_LIST} nor the
     * legacy {@link #SCHEDULE_APPOINTMENT} feature is available.
     */
    WEB_SCHEDULE_APPOINTMENT {
        // Name supplied through setName; getName falls back to the scheduling branding string, the
        // same title SCHEDULE_APPOINTMENT uses.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebSchedulingActivity.class; }
        // Any one of the three scheduling points enables it.
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("APPTSCHEDULE", "MAKEAPPT", "TKTSCHED"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.SchedulingTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Only add this item if we aren't showing the APPOINTMENTS list or the legacy SCHEDULE_APPOINTMENT feature
            if (!availableFeatures.contains(APPOINTMENTS_LIST) && !availableFeatures.contains(SCHEDULE_APPOINTMENT) && availableFeatures.contains(WEB_SCHEDULE_APPOINTMENT)) {
                springboardItems.add(new FeatureItem(itemName, WEB_SCHEDULE_APPOINTMENT, alertTypes));
            }
        }
        // Available only when the server has mobile-optimized web enabled, since this flow runs in
        // WebSchedulingActivity.
        @Override
        public boolean isServerSupported() { return WebLoginHelper.isMobileOptimizedWebEnabled(); }
        // Example: if SCHEDULE_APPOINTMENT is enabled for the current person this returns the
        // empty string even when this feature is enabled too, leaving "scheduling" to the native
        // flow.
        @Override
        public String customizeFeatureString() {
            if (!SCHEDULE_APPOINTMENT.isFeatureEnabled() && isFeatureEnabled()) {
                return "scheduling";
            }

            return "";
        }
    },

    /**
     * Medication list opened in MedicationsActivity, with a badge that totals refill alerts.
     */
    MEDICATIONS_LIST {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return MedicationsActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("MEDSREVIEW"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name;	}
            return BrandingStrings.getString(context, BrandingStringType.MedicationsTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        // A null alert array makes the base makeBadgeNum return 0, which is why this constant
        // overrides makeBadgeNum below to read the refill types itself.
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_medications);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Hidden on servers configured to offer medications only through the web app.
        @Override
        public boolean isServerSupported() { return !Session.isMedicationsWebAppOnly(); }
        // Sums four refill alert counts, treating absent keys as 0; for example RX_REFILL_DUE 2
        // and RX_REFILL_READY 1 with the others absent give 3.
        @Override
        public int makeBadgeNum(Map<String, Integer> alerts) {
            int numRefills = 0;

            // Add up to each alert the number of refills.
            if (alerts.containsKey(AlertType.RX_REFILL_DELIVERED.getTypeString())) {
                numRefills += alerts.get(AlertType.RX_REFILL_DELIVERED.getTypeString());
            }
            if (alerts.containsKey(AlertType.RX_REFILL_DUE.getTypeString())) {
                numRefills += alerts.get(AlertType.RX_REFILL_DUE.getTypeString());
            }
            if (alerts.containsKey(AlertType.RX_REFILL_READY.getTypeString())) {
                numRefills += alerts.get(AlertType.RX_REFILL_READY.getTypeString());
            }
            if (alerts.containsKey(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString())) {
                numRefills += alerts.get(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString());
            }

            return numRefills;
        }
        @Override
        public String customizeFeatureString() { return "medications"; }
        @Override
        public String getActivityDescriptor() { return "WB_MEDICATIONS"; }
    },

    /**
     * To Do list shown through the To Do component; whether it is enabled comes from the
     * component's own access check rather than from the security points.
     */
    TODO {
        private static final String DEEP_LINK_TODO_OVERDUE = "ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue";
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        // Listed for callers that read the security set, but isFeatureEnabled below does not
        // consult it.
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("APPTREVIEW", "HEALTHREMINDERS", "ASSIGNEDTASKS"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.ToDoTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        // Includes HEALTH_REMINDERS, the same type HEALTH_REMINDERS_LIST reports; that list stays
        // off the springboard when the server has the To Do flag.
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.TODO_TASKS, AlertType.HEALTH_REMINDERS, AlertType.TODO_CHANGE_TASKS };
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Server support is the To Do patient feature flag, the same flag that suppresses
        // HEALTH_REMINDERS_LIST's tile.
        @Override
        public boolean isServerSupported() { return Session.hasFeature2017(PatientFeatureFlags.TODO); }
        // Replaces the base check entirely: neither isServerSupported nor the security points are
        // read. The answer is whether the To Do component grants ACCESS_ALLOWED for a
        // PatientContext built from the current server, user and the given patient. A person that
        // is not an IWPPatient, including null, or a missing component yields false.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) person;

                // Get access info
                IToDoComponentAPI component = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), selectedPatient);
                return component != null && component.getToDoAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            } else {
                return false;
            }
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_todo);
        }
        // Opens the unfiltered list (filter flag false); modifyIntent can later replace the
        // fragment arguments for deep links.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (apiInstance != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getToDoFragmentWithFilter(patientContext, false));
            }
            return null;
        }
        // Rewrites the fragment arguments of an already built component intent when its query
        // parameters ask for the overdue view or the changes tab. The first matching parameter
        // that can be served wins and the method returns; other parameters are ignored.
        @Override
        public void modifyIntent(Intent intent) {
            // Does nothing unless the intent carries a "queryparameters" list.
            if (intent.getParcelableArrayListExtra("queryparameters") != null) {
                ArrayList<Parameter> queryparameters = intent.getParcelableArrayListExtra("queryparameters");
                Bundle fragmentArguments = null;
                IToDoComponentAPI apiInstance = null;
                // The API is fetched only when the intent already holds fragment arguments;
                // without them both branches below are skipped and the intent is left as it was.
                if (intent.getBundleExtra("fragmentArguments") != null) {
                    fragmentArguments = intent.getBundleExtra("fragmentArguments");
                    apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                }
                for (Parameter queryparam : queryparameters) {
                    if (queryparam.getName().equals("overdue")) {
                        if (fragmentArguments != null && apiInstance != null && (PatientContext) fragmentArguments.get("ToDo_PatientContext") != null) {
                            Fragment fragment = apiInstance.getToDoFragment((PatientContext) fragmentArguments.get("ToDo_PatientContext"));
                            // The old arguments are removed before the new fragment's arguments
                            // are stored under the same key.
                            intent.removeExtra("fragmentArguments");
                            intent.putExtra("fragmentArguments", fragment.getArguments());
                            return;
                        }
                    } else if (queryparam.getName().equals("tab") && queryparam.getValue().equals("changes")) {
                        // A "tab" parameter with value "changes" rebuilds the fragment with the
                        // filter flag true, the opposite of the default from getComponentIntent.
                        if (fragmentArguments != null && apiInstance != null && (PatientContext) fragmentArguments.get("ToDo_PatientContext") != null) {
                            Fragment fragment = apiInstance.getToDoFragmentWithFilter((PatientContext) fragmentArguments.get("ToDo_PatientContext"), true);
                            intent.removeExtra("fragmentArguments");
                            intent.putExtra("fragmentArguments", fragment.getArguments());
                            return;
                        }
                    }
                }
            }
        }
        @Override
        public boolean isComponentFeature() { return true; }
        @Override
        public String customizeFeatureString() { return "todo"; }
    },

    /**
     * On My Way flow opened in WebOnMyWayActivity and shown to any person once the server supports
     * it.
     */
    ONMYWAY {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebOnMyWayActivity.class; }
        // An empty set, which the base isSecurityEnabled treats as enabled for everyone.
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints(); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.OnMyWayTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_onmyway);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Needs both mobile-optimized web and the server's On My Way flag.
        @Override
        public boolean isServerSupported() {
            return WebLoginHelper.isMobileOptimizedWebEnabled() && Session.hasFeature2018(MyChartFeatureFlags.ON_MY_WAY);
        }
        @Override
        public String customizeFeatureString() { return "onmyway"; }
        // Returns true without reading any flag, so a null person is also accepted.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // On My Way feature is accessible to all users
            return true;
        }
    },

    /**
     * Legacy health reminders list in HealthAdvisoriesActivity, used only when the server lacks
     * the To Do flag.
     */
    HEALTH_REMINDERS_LIST {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return HealthAdvisoriesActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("HEALTHREMINDERS"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.HealthAdvisoriesTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.HEALTH_REMINDERS };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_healthadvisories);
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (!Session.hasFeature2017(PatientFeatureFlags.TODO) && availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "healthreminders"; }
    },

    /**
     * This feature is standalone and not added to the Springboard.
     */
    PREVENTIVE_CARE {
        // Name supplied through setName; getName falls back to the preventive care branding
        // string.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("HEALTHREMINDERS"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.PreventiveCareTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return new AlertType[]{ AlertType.HEALTH_REMINDERS }; }
        // Requires mobile-optimized web and a server supporting the home page feature.
        @Override
        public boolean isServerSupported() {
            return WebLoginHelper.isMobileOptimizedWebEnabled() && Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE);
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        // Shares "healthreminders" with HEALTH_REMINDERS_LIST; since getAllCustomFeatureMap walks
        // values() in declaration order and this constant comes later, the map ends up pointing
        // that key here.
        @Override
        public String customizeFeatureString() {
            return "healthreminders";
        }
        @Override
        public String getActivityDescriptor() { return "WP_PREVENTIVE_CARE"; }
        @Override
        public boolean isComponentFeature() { return true; }

        /**
         * Getting the Intent used to open the Preventive Care feature.
         * @param context Required - Will use to build the Intent
         * @param patientContext The PatientContext for the feature
         */
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Returns null when the component API, the patient context or the context is missing,
            // so a caller gets no intent rather than a half-built one.
            IPreventiveCareComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.PreventiveCare, IPreventiveCareComponentAPI.class);
            if (apiInstance != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getPreventiveCareFragment(patientContext, context));
            }
            return null;
        }

        // Left empty so this constant never produces a tile, even when it is in availableFeatures.
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) { }
    },

    /**
     * Health summary, opened natively or, for people who only hold the medication or reminder
     * points, through the generic web jump with a Health Summary link.
     */
    HEALTH_SUMMARY {
        private String _name;
        // In the web-only case this returns whatever GENERIC_MO_JUMP returns, which is
        // ComponentActivity.
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            // If this is a user who is only allowed to see this feature via Web Jump,
            // always open this in the Web Jump.
            if (hasWebOnlySecurityPoints()) {
                return SpringboardFeature.GENERIC_MO_JUMP.getActivityClass();
            } else {
                return HealthSummaryActivity.class;
            }
        }
        // isHomepageEnabled reads the organization from the current user context; on home page
        // organizations the extra medication and reminder points also qualify a person.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (isHomepageEnabled()) {
                // Home page organizations also check medications and health reminders
                return getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES", "MEDSREVIEW", "HEALTHREMINDERS");
            } else {
                return getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES");
            }
        }
        // In the web-only case the person must additionally hold HEALTHSNAPSHOT. The web-only test
        // itself reads the current person's flags, not the person passed in.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            if (hasWebOnlySecurityPoints()) {
                return super.isSecurityEnabled(person) && Session.hasPersonFlag("HEALTHSNAPSHOT", person);
            } else {
                return super.isSecurityEnabled(person);
            }
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.HealthSummaryTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_healthsummary);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "healthsummary"; }
        // Tied to the same web-only test as getActivityClass and getComponentIntent, so all three
        // agree on how the feature opens.
        @Override
        public boolean isComponentFeature() { return this.hasWebOnlySecurityPoints(); }
        // Delegates intent building to GENERIC_MO_JUMP and then adds the Health Summary link as
        // the KEY_GENERIC_LINK fragment argument for the web view.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Uses the GENERIC_MO_JUMP feature, but passes in the link for Health Summary.
            Intent toReturn = SpringboardFeature.GENERIC_MO_JUMP.getComponentIntent(context, patientContext);
            ComponentActivity.putFragmentArgument(toReturn, "KEY_GENERIC_LINK", "epichttp://HealthSummary");

            return toReturn;
        }

        // Checks whether this feature should display as a Web Jump.
        private boolean hasWebOnlySecurityPoints() {
            // True only when the current person holds none of the three native points but at least
            // one web point. For example MEDSREVIEW alone gives true, ALLERGIES plus MEDSREVIEW
            // gives false, and no points at all gives false.
            return !Session.hasAnyFlagForCurrent(SpringboardFeature.getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES"))
                && Session.hasAnyFlagForCurrent(SpringboardFeature.getSecurityPoints("MEDSREVIEW", "HEALTHREMINDERS"));
        }

        // Asks the current user context's organization whether it supports the home page feature.
        private boolean isHomepageEnabled() {
            return ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser())
                    .getOrganization().supportsFeature(SupportedFeature.HOME_PAGE);
        }
    },

    /**
     * Billing account list that opens the web billing summary when web billing is on and the
     * native billing screen otherwise.
     */
    BILLING_ACCOUNTS_LIST {
        private String _name;
        // The activity follows BillingUtil.isWebBillingEnabled at call time, so a change in that
        // setting changes which screen opens.
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtil.isWebBillingEnabled()) {
                return WebBillingSummaryActivity.class;
            } else {
                return BillingActivity.class;
            }
        }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.BillingTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_billing);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Web billing makes the feature available to everyone; otherwise it is available when the
        // current person is not a proxy, or when the server has the non-patient billing flag, the
        // user is a proxy and the server lacks the home page feature. Example: a proxy user
        // viewing another patient on a home page server without web billing gets false.
        @Override
        public boolean isServerSupported() {
            if (BillingUtil.isWebBillingEnabled()) {
                return true;
            }
            // The first clause covers anyone viewing their own record; the grouped clause admits
            // proxy users only under the non-patient billing flag outside home page servers.
            if (!Session.isCurrentProxy() ||
                (Session.hasFeature2015(AuthenticateResponse.MobileFlags.NonPatientBilling) &&
                Session.isUserProxy() &&
                !Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE))) {
                return true;
            }
            return false;
        }

        // Example: a proxy user on a server without the home page feature is checked against
        // Session.getPatient() instead of the person passed in; on a home page server the given
        // person is checked.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Outside of home page organizations, proxy users and non-web billing check the patient's security points
            return (!Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE) && (Session.isUserProxy() || !BillingUtil.isWebBillingEnabled())) ? super.isSecurityEnabled(Session.getPatient())
                    : super.isSecurityEnabled(person);
        }

        // Any one of the five billing alert types produces -1, an exclamation point, so counts are
        // never shown; with none present the badge is 0.
        @Override
        public int makeBadgeNum(Map<String, Integer> alerts) {
            if (alerts.containsKey(AlertType.BILLING_BALANCE_DUE.getTypeString())) {
                return -1;
            }
            if (alerts.containsKey(AlertType.BILLING_AUTOPAY_ERROR.getTypeString())) {
                return -1;
            }
            if (alerts.containsKey(AlertType.NEW_BILLING_STATEMENT.getTypeString())) {
                return -1;
            }
            if (alerts.containsKey(AlertType.NEW_BILLING_LETTER.getTypeString())) {
                return -1;
            }
            if (alerts.containsKey(AlertType.NEW_FINANCIAL_ASSISTANCE_LETTER.getTypeString())) {
                return -1;
            }
            return 0;
        }
        @Override
        public String customizeFeatureString() { return "billing"; }
    },

    /**
     * This is not added to the springboard. Use {@link #BILLING_ACCOUNTS_LIST} to get a list of bills
     * which can be clicked into.
     */
    BILLING_PAYMENTS {
        // Same screen choice, security points and server rules as BILLING_ACCOUNTS_LIST, launched
        // directly into payments through the billing mode extra.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtil.isWebBillingEnabled()) {
                return WebBillingSummaryActivity.class;
            } else {
                return BillingActivity.class;
            }
        }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.BillingTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public boolean isServerSupported() {
            if (BillingUtil.isWebBillingEnabled()) {
                return true;
            }
            if (!Session.isCurrentProxy() ||
                    (Session.hasFeature2015(AuthenticateResponse.MobileFlags.NonPatientBilling) &&
                            Session.isUserProxy() &&
                            !Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE))) {
                return true;
            }
            return false;
        }
        // The base modifyIntent does nothing; this adds "billingpayments" under billing_mode_key
        // for the billing screen to read.
        @Override
        public void modifyIntent(Intent intent) {
            super.modifyIntent(intent);
            intent.putExtra("billing_mode_key", "billingpayments");
        }
        @Override
        public String customizeFeatureString() { return "billing_payments"; }
    },

    /**
     * This is not added to the springboard. Use {@link #BILLING_ACCOUNTS_LIST} to get a list of bills
     * which can be clicked into.
     */
    BILLING_AUTO_PAY_SIGNUP {
        // Same rules as the other billing constants, launched into auto pay signup through the
        // billing mode extra.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtil.isWebBillingEnabled()) {
                return WebBillingSummaryActivity.class;
            } else {
                return BillingActivity.class;
            }
        }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.BillingTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public boolean isServerSupported() {
            if (BillingUtil.isWebBillingEnabled()) {
                return true;
            }
            if (!Session.isCurrentProxy() ||
                    (Session.hasFeature2015(AuthenticateResponse.MobileFlags.NonPatientBilling) &&
                            Session.isUserProxy() &&
                            !Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE))) {
                return true;
            }
            return false;
        }
        // Adds "billingautopay" under billing_mode_key.
        @Override
        public void modifyIntent(Intent intent) {
            super.modifyIntent(intent);
            intent.putExtra("billing_mode_key", "billingautopay");
        }
        @Override
        public String customizeFeatureString() { return "billing_auto_pay"; }
    },

    /**
     * This is not added to the springboard. Use {@link #BILLING_ACCOUNTS_LIST} to get a list of bills
     * which can be clicked into.
     */
    BILLING_DETAILS {
        // Same rules as the other billing constants, launched into billing details through the
        // billing mode extra.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            if (BillingUtil.isWebBillingEnabled()) {
                return WebBillingSummaryActivity.class;
            } else {
                return BillingActivity.class;
            }
        }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.BillingTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public boolean isServerSupported() {
            if (BillingUtil.isWebBillingEnabled()) {
                return true;
            }
            if (!Session.isCurrentProxy() ||
                    (Session.hasFeature2015(AuthenticateResponse.MobileFlags.NonPatientBilling) &&
                            Session.isUserProxy() &&
                            !Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE))) {
                return true;
            }
            return false;
        }
        // Adds "billingdetails" under billing_mode_key.
        @Override
        public void modifyIntent(Intent intent) {
            super.modifyIntent(intent);
            intent.putExtra("billing_mode_key", "billingdetails");
        }
        @Override
        public String customizeFeatureString() { return "billing_details"; }
    },

    /**
     * Patient estimates list opened in WebPatientEstimatesActivity.
     */
    PATIENT_ESTIMATES {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebPatientEstimatesActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("PATIENTESTIMATES"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.PatientEstimates);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_ESTIMATES };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_estimates);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Needs both the patient estimates flag and mobile-optimized web.
        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PATIENT_ESTIMATES) && WebLoginHelper.isMobileOptimizedWebEnabled();
        }
        @Override
        public String customizeFeatureString() { return "estimates"; }
    },

    /**
     * This is not added to the springboard. Use {@link #PATIENT_ESTIMATES} to get a list of estimates
     * which can be clicked into.
     */
    PATIENT_ESTIMATE_DETAILS {
        // Opens the same estimates activity as PATIENT_ESTIMATES but asks for the details view
        // through an intent extra.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebPatientEstimatesActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("PATIENTESTIMATES"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.PatientEstimates);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_ESTIMATES };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.PATIENT_ESTIMATES) && WebLoginHelper.isMobileOptimizedWebEnabled();
        }
        // Adds "estimatedetails" under estimate_mode_key for the estimates screen.
        @Override
        public void modifyIntent(Intent intent) {
            super.modifyIntent(intent);
            intent.putExtra("estimate_mode_key", "estimatedetails");
        }
        @Override
        public String customizeFeatureString() { return "estimate_details"; }
    },

    /**
     * Letters list opened in WebLettersActivity.
     */
    LETTERS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebLettersActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("LETTERS"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.LettersTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_LETTER };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_letters);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Needs mobile-optimized web and the server's letters flag.
        @Override
        public boolean isServerSupported() {
            return WebLoginHelper.isMobileOptimizedWebEnabled() && Session.hasFeature2018(MyChartFeatureFlags.MO_LETTERS);
        }
        @Override
        public String customizeFeatureString() { return "letters"; }
    },

    /**
     * Questionnaires shown through the questionnaires component; enabling depends on the
     * component's access result.
     */
    QUESTIONNAIRES {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HISTORYQUESTIONNAIRE", "GENERALQUESTIONNAIRE");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.Questionnaires);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.QUESTIONNAIRE_REMINDER };
        }
        // Needs mobile-optimized web; isFeatureEnabled below does not read this.
        @Override
        public boolean isServerSupported() { return WebLoginHelper.isMobileOptimizedWebEnabled(); }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_questionnaires);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                final IWPPatient selectedPatient = (IWPPatient) person;

                // Get access info
                IQuestionnairesComponentAPI component = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);

                final PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), selectedPatient);

                return component != null && patientContext != null
                        && component.getQuestionnairesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }

            return false;
        }
        // Returns null when the API, the patient context or the context is missing.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IQuestionnairesComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (apiInstance != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getQuestionnairesFragment(patientContext, context));
            }
            return null;
        }
        @Override
        public String customizeFeatureString() { return "questionnaires"; }
        @Override
        public String getActivityDescriptor() { return "WB_QUESTIONNAIRES"; }
        @Override
        public boolean isComponentFeature() { return true; }
    },

    /**
     * Track My Health opened in TrackMyHealthActivity, gated on the patient-entered flowsheets
     * flag.
     */
    TRACK_MY_HEALTH {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return TrackMyHealthActivity.class; }
        // Requires the PTENTDFLSH point.
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("PTENTDFLSH"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.TrackMyHealthTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_trackmyhealth);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        @Override
        public boolean isServerSupported() { return Session.hasFeature2014(ChartFeatureFlags.PatientEnteredFlowsheets); }
        @Override
        public String customizeFeatureString() { return "trackmyhealth"; }
    },

    /**
     * Sharing feature shown through the share component, enabled by the component's access result.
     */
    SHARE_EVERYWHERE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("DENYSHAREEVERYWHERE"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.ShareEverywhereTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_shareeverywhere);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        @Override
        public boolean isComponentFeature() { return true; }
        @Override
        public boolean isServerSupported() { return true; }

        // Overrides only the no-argument form, which therefore ignores the security set; the
        // person overload is inherited unchanged.
        @Override
        public boolean isSecurityEnabled() {
            return true;
        }

        // Replaces the base check with the share component's access result for the given patient;
        // non-patients and a missing component give false. The no-argument isFeatureEnabled
        // reaches this through the current person.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                final IWPPatient selectedPatient = (IWPPatient) person;
                IShareEverywhereComponentAPI component = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), selectedPatient);
                return component != null && component.getShareAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;

            }

            return false;
        }

        // Returns null when the share component is not registered.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {

                IShareEverywhereComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
                return apiInstance != null
                        ? ComponentActivity.makeIntent(context, ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class).getShareFragment(patientContext))
                        : null;

        }

        @Override
        public String customizeFeatureString() { return "shareeverywhere"; }
    },

    /**
     * Native insurance card screen in InsuranceActivity.
     */
    INSURANCE_LEGACY {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return InsuranceActivity.class; }
        // Home page servers check HTMLINSURANCEIDCARD; other servers check INSURANCEIDCARD.
        @Override
        public Set<String> getSecurityPointStrings() {
            return Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE) ? getSecurityPoints("HTMLINSURANCEIDCARD") : getSecurityPoints("INSURANCEIDCARD");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.InsuranceTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_insurance);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Gated on the server's insurance chart flag.
        @Override
        public boolean isServerSupported() { return Session.hasFeature2014(ChartFeatureFlags.Insurance); }
        @Override
        public String customizeFeatureString() { return "insurance"; }
    },

    /**
     * Insurance opened through CustomWebModeJumpActivity in its "insurance" mode; it has no name,
     * icon or tile and no customization key.
     */
    INSURANCE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return CustomWebModeJumpActivity.class; }
        // An empty set, so the base isSecurityEnabled lets any person through.
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        // Ignores any name stored through setName.
        @Override
        public String getName(Context context) { return ""; }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        // Stores the "insurance" mode in the launch extras; the null argument is passed through as
        // CustomWebModeJumpActivity.putLaunchExtras expects.
        @Override
        public void modifyIntent(Intent intent) {
            CustomWebModeJumpActivity.putLaunchExtras(intent, null, "insurance");
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * On-demand telehealth scheduling opened in WebSchedulingActivity.
     */
    QUICKSCHEDULE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebSchedulingActivity.class; }
        // Listed for callers that read the security set; the isSecurityEnabled override below
        // reads its own flags instead.
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("MAKEAPPT", "TELEMEDICINESCHEDULING",
                "ONDEMANDVIDEOVISITS", "QUICKSCHEDULE"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.QuickScheduleTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_quickschedule);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Needs mobile-optimized web.
        @Override
        public boolean isServerSupported() { return WebLoginHelper.isMobileOptimizedWebEnabled(); }
        // Requires MAKEAPPT and TELEMEDICINESCHEDULING, at least one of ONDEMANDVIDEOVISITS or
        // QUICKSCHEDULE, and no DENYJOININGVIDEOVISITS. Example: MAKEAPPT, TELEMEDICINESCHEDULING
        // and QUICKSCHEDULE give true; adding DENYJOININGVIDEOVISITS turns it false; dropping
        // TELEMEDICINESCHEDULING also gives false.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            boolean hasAppointmentScheduling =
                    Session.hasPersonFlag("MAKEAPPT", person) &&
                            Session.hasPersonFlag("TELEMEDICINESCHEDULING", person);
            boolean hasOnDemandVisits = Session.hasPersonFlag("ONDEMANDVIDEOVISITS", person);
            boolean hasQuickSchedule = Session.hasPersonFlag("QUICKSCHEDULE", person);
            boolean isJoiningDenied =
                    Session.hasPersonFlag("DENYJOININGVIDEOVISITS", person);

            return hasAppointmentScheduling && (hasOnDemandVisits || hasQuickSchedule) && !isJoiningDenied;
        }
        // Puts WebSchedulingActivity into the OnDemandTelehealth mode and passes the matching
        // workflow as a query parameter list.
        @Override
        public void modifyIntent(Intent intent) {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode",
                    WebSchedulingActivity.SchedulingMode.OnDemandTelehealth.getValue());
            ArrayList<Parameter> queryParameters = new ArrayList<>();
            queryParameters.add(new Parameter("workflow", "OnDemandTelehealth"));
            // The telehealth check result is sent as the text "true" or "false".
            queryParameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(epic.mychart.android.library.telemedicine.TelemedicineUtil.isTelehealthEnabled())));
            intent.putParcelableArrayListExtra("extraParameters", queryParameters);
        }
        @Override
        public String customizeFeatureString() { return "quickschedule"; }
    },

    /**
     * E-visit flow opened in EVisitWebViewActivity.
     */
    EVISIT {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return EVisitWebViewActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("EVISIT"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.EVisitTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_evisits);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Needs mobile-optimized web and the server's e-visit flag.
        @Override
        public boolean isServerSupported() {
            return  WebLoginHelper.isMobileOptimizedWebEnabled() &&
                    Session.hasFeature2017(PatientFeatureFlags.EVISIT);
        }
        @Override
        public void modifyIntent(Intent intent) { }
        @Override
        public String customizeFeatureString() { return "evisit"; }
    },

    /**
     * Online check-in opened in WebCheckInOnlineActivity; it has no icon and no tile.
     */
    ECHECKIN {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebCheckInOnlineActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("ECHECKIN"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.ECheckIn);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        // Needs mobile-optimized web.
        @Override
        public boolean isServerSupported() { return WebLoginHelper.isMobileOptimizedWebEnabled(); }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public void modifyIntent(Intent intent) { }
        @Override
        public String customizeFeatureString() { return "echeckin"; }
    },

    /**
     * Entry into MessagesActivity for asking a question; getName is empty unless a name was set,
     * and the empty customization string keeps it out of getAllCustomFeatureMap.
     */
    ASK_QUESTION {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return MessagesActivity.class; }
        // Either medical advice or customer service permission is enough.
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDICALADVICE", "CUSTOMERSERVICE");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return "";
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Opens ComposeActivity preset to a medical advice message.
     */
    GET_MEDICAL_ADVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComposeActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDICALADVICE");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.MedAdviceTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }
        // The message type extra is the enum's string form, which ComposeActivity reads to choose
        // the message kind.
        @Override
        public void modifyIntent(Intent intent) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Opens ComposeActivity preset to a customer service message.
     */
    GET_CUSTOMER_SERVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComposeActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("CUSTOMERSERVICE");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.CustSvcTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        // Gated on the server's customer service messages flag.
        @Override
        public boolean isServerSupported() { return Session.hasFeature2019(HomeFeatureFlags.CUSTOMER_SERVICE_MESSAGES); }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }
        // Same extra key as GET_MEDICAL_ADVICE, with the customer service message type.
        @Override
        public void modifyIntent(Intent intent) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }
        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Premium billing opened in WebPremiumBillingActivity.
     */
    PREMIUM_BILLING {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebPremiumBillingActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("PREMIUMBILLING"); }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.PremiumBilling);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_INSURANCE_INVOICE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_premium_billing);
        }
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the server's premium billing flag.
            return WebLoginHelper.isMobileOptimizedWebEnabled() && Session.hasFeature2018(MyChartFeatureFlags.MO_PREMIUM_BILLING);
        }
        // A NEW_INSURANCE_INVOICE entry gives -1, an exclamation point; otherwise 0, whatever the
        // count.
        @Override
        public int makeBadgeNum(Map<String, Integer> alerts) {
            if (alerts.containsKey(AlertType.NEW_INSURANCE_INVOICE.getTypeString())) {
                return -1;
            }
            return 0;
        }
        @Override
        public String customizeFeatureString() { return "premiumbilling"; }
    },

    /**
     * Account settings opened in AccountSettingsActivity; it never becomes a tile.
     */
    ACCOUNT_SETTINGS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return AccountSettingsActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return SpringboardFeature.getSecurityPoints();
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return BrandingStrings.getString(context, BrandingStringType.AccountSettingsTitle);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_accountsettings);
        }

        /**
         * @return Whether or not this feature should display on this server
         */
        @Override
        public boolean isServerSupported() { return Session.hasFeature2014(ChartFeatureFlags.Insurance); }

        /**
         * Account settings should not be added via the mobile app
         */
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {}

        @Override
        public String customizeFeatureString() { return "accountsettings"; }
    },

    /**
     * Notification preferences opened in NotificationPreferencesActivity; it never becomes a tile.
     */
    NOTIFICATION_PREFERENCES {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return NotificationPreferencesActivity.class; }

        /**
         * Notification Prefereces does not have an associated security point
         * @return Security Points associated to this feature
         */
        @Override
        public Set<String> getSecurityPointStrings() { return new HashSet<>(); }

        // Falls back to a string resource rather than a branding string.
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return context.getString(R.string.wp_notificationpreferences_title);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return new AlertType[] {AlertType.NONE }; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        /**
         * Uses a separate check instead of the security point.
         * @return Is this feature enabled
         */
        @Override
        public boolean isFeatureEnabled(IWPPerson person) { return AccountSettingsHelper.isAccountSettingsEnabled(); }

        /**
         * Notification Preferences should not be added via the mobile app
         */
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {}

        @Override
        public String customizeFeatureString() { return "notification_preferences"; }
    },

    /**
     * Care team feature. See also {@link #CARE_TEAM_ACTIVITY}
     */
    CARE_TEAM {
        // Care team entry that opens MainActivity, enabled by the base rule: always server
        // supported, so the PROVIDERWIDGETLIST point decides.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MainActivity.class;
        }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PROVIDERWIDGETLIST");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {

            // Uses a plain care team drawable rather than a branding springboard icon.
            return context.getDrawable(R.drawable.wp_icon_careteam);

        }
        @Override
        public void addToSpringboard(String itemName,  List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) { }
        @Override
        public String customizeFeatureString() { return "careteam"; }
        @Override
        public boolean isServerSupported() { return true; }
        // CARE_TEAM_ACTIVITY has its own descriptor, so a block list can filter the two
        // separately.
        @Override
        public String getActivityDescriptor() { return "WB_CARETEAM"; }
    },

    /**
     * Care team feature shown through the care team component
     */
    CARE_TEAM_ACTIVITY {
        // Care team shown through the care team component; unlike CARE_TEAM, enabling comes from
        // the component's access result.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PROVIDERWIDGETLIST");
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        // Replaces the base check; non-patients and a missing component give false, otherwise the
        // component's result for the given patient decides.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                final IWPPatient selectedPatient = (IWPPatient) person;

                // Get access info
                ICareTeamComponentAPI component = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);


                final PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer() , Session.getUser(), selectedPatient);

                return component != null && component.getPatientCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;

            }
            return false;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {

            return context.getDrawable(R.drawable.wp_icon_careteam);

        }

        // Returns null when the care team component is not registered; the fragment is titled with
        // getName.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ICareTeamComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (apiInstance != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getPatientCareTeamFragment(patientContext, getName(context)));
            }

            return null;
        }

        @Override
        public void addToSpringboard(String itemName,  List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) { }
        @Override
        public String customizeFeatureString() { return "careteam_activity"; }
        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public boolean isComponentFeature() { return true; }
        @Override
        public String getActivityDescriptor() { return "WB_CARETEAM_ACTIVITY"; }
    },

    /**
     * COVID status information
     */
    COVID_STATUS {
        // COVID status shown through the infection control component and offered as a tile.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }
        // The empty set would enable anyone under the base rule, but isFeatureEnabled below uses
        // the component instead.
        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return getSecurityPoints();
        }
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) { return _name; }
            return context.getString(R.string.wp_springboard_covid_activity_title);
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {

            return context.getDrawable(R.drawable.branding_springboard_covidstatus);

        }
        // Appended when available; its position in getAllTypesInOrder is right after the
        // appointments list.
        @Override
        public void addToSpringboard(String itemName,  List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }
        // Replaces the base check with the infection control component's access result for the
        // given patient.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                final IWPPatient selectedPatient = (IWPPatient) person;

                // Get access info
                IInfectionControlComponentAPI component = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);


                final PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer() , Session.getUser(), selectedPatient);

                return component != null && component.getInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;

            }
            return false;
        }
        // Returns null when the infection control component is not registered.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IInfectionControlComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            if (apiInstance != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getInfectionControlFragment(patientContext, getName(context)));
            }

            return null;
        }
        @Override
        public boolean isComponentFeature() { return true; }
        // Gated on the server's COVID status support.
        @Override
        public boolean isServerSupported() { return Session.getServer().supportsFeature(SupportedFeature.COVID_STATUS); }
        @Override
        public String customizeFeatureString() { return "covidstatus"; }
    },

    /**
     * MyChart NOW home card
     */
    MYCHART_NOW_HOME {
        // Home card backed by a registry component; getName returns an empty string unless a name
        // was set.
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints();
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }
            return "";
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) { return null; }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {}

        // Replaces the base check with the component's access result; non-patients and a missing
        // component give false.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                final IWPPatient selectedPatient = (IWPPatient) person;
                // The component may be missing, so handle null gracefully
                IMyChartNowComponentAPI component = ComponentAPIProvider.getInstance()
                        .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);


                final PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer() , Session.getUser(), selectedPatient);

                return component != null && component.getMyChartNowAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;

            }
            return false;

        }

        // Returns null when the component is not registered; otherwise wraps its activities
        // fragment.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyChartNowComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (apiInstance != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getActivitiesFragment(patientContext));
            }

            return null;
        }

        @Override
        public boolean isComponentFeature() { return true; }

        @Override
        public boolean isServerSupported() { return true; }

        @Override
        public String customizeFeatureString() { return ""; }
    },


    /**
     * Placeholder for features that are not supported.
     */
    UNSUPPORTED {
        // Placeholder with no activity, security set, icon or tile.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return null; }
        // A null set; isFeatureEnabled still returns false without reading it because
        // isServerSupported is false and the && stops there.
        @Override
        public Set<String> getSecurityPointStrings() { return null; }
        // Returns the stored name as it is, which is null after resetAllFeatures.
        @Override
        public String getName(Context context) { return _name; }
        @Override
        public void setName(String name) { _name = ""; }
        @Override
        public AlertType[] getAlertTypes() { return null; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {}
        @Override
        public boolean isServerSupported() { return false; }
        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Symptom Checker feature
     */
    SYMPTOMCHECKER {
        // Symptom checker opened in SymptomCheckerWebViewActivity.
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return SymptomCheckerWebViewActivity.class; }

        @Override
        public Set<String> getSecurityPointStrings() { return getSecurityPoints("SELFTRIAGE"); }

        // Uses TextHelper rather than StringUtils for the null-or-empty check; a non-empty name
        // still wins over the branding string.
        @Override
        public String getName(Context context) {
            if (!TextHelper.isNullOrEmpty(_name)) {
                return _name;
            }
            return BrandingStrings.getString(context, BrandingStringType.SymptomCheckerTitle);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_symptom_checker);
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }

        // Needs the server's symptom checker flag and mobile-optimized web.
        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2018(MyChartFeatureFlags.MO_SYMPTOMCHECKER) && WebLoginHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public void modifyIntent(Intent intent) { }

        @Override
        public String customizeFeatureString() { return "symptomchecker"; }
    },

    /**
     * Family Access feature. Security is always checked against the logged in user.
     */
    FAMILY_ACCESS {
        // Family access opened in WebFamilyAccessActivity; it has no icon or tile.
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebFamilyAccessActivity.class; }

        // Home page servers require PERSONALIZE; other servers require SENDPROXYINVITE.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.HomePage)) {
                return getSecurityPoints("PERSONALIZE");
            }

            return getSecurityPoints("SENDPROXYINVITE");
        }

        // Returns the stored name as it is, with no fallback, so it is null until setName supplies
        // one.
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            // Don't add anything to the Springboard.
        }

        @Override
        public boolean isServerSupported() {
            return WebLoginHelper.isMobileOptimizedWebEnabled();
        }

        // The no-argument form adds a rule the person form lacks: the logged-in user must be a
        // patient. Example: a proxy-only user on a supported server gets false here even with the
        // right points.
        @Override
        public boolean isFeatureEnabled() {
            if (!isServerSupported()) { return false; }
            return Session.getUser().isPatient() && isSecurityEnabled(Session.getPatient());
        }

        // The argument is ignored, so both isFeatureEnabled forms end up checking the user's
        // points.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Checks whether the user has the security points, not the person.
            return super.isSecurityEnabled(Session.getUser());
        }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Patient education shown through the education component and offered as a tile.
     */
    EDUCATION {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("EDUCATIONLIST");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }

            return BrandingStrings.getString(context, BrandingStringType.EducationTitle);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_education);
        }

        // Always supported; availability rests on isFeatureEnabled below.
        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }

        // Replaces the base check with the education component's access result for the given
        // patient.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            if (person instanceof IWPPatient) {
                final IWPPatient selectedPatient = (IWPPatient) person;
                IEducationComponentAPI component = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), selectedPatient);
                return component != null && component.getPatientEducationAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }
            return false;
        }

        // Returns null when the education component is not registered; the fragment is titled with
        // getName.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IEducationComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (apiInstance != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getPatientEducationFragment(patientContext, getName(context)));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() { return true; }

        @Override
        public String customizeFeatureString() { return "education"; }

        @Override
        public String getActivityDescriptor() { return "WB_EDUCATION"; }
    },

    /**
     * Document center opened in WebDocumentCenterActivity.
     */
    DOCUMENT_CENTER {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebDocumentCenterActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MYDOCUMENTS");
        }

        @Override
        public String getName(Context context) {
            if (!TextHelper.isNullOrEmpty(_name)) {
                return _name;
            }
            return BrandingStrings.getString(context, BrandingStringType.DocumentCenterTitle);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_document_center);
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {
            if (availableFeatures.contains(this)) {
                springboardItems.add(new FeatureItem(itemName, this, alertTypes));
            }
        }

        // Needs the server's document center flag and mobile-optimized web.
        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2019(HomeFeatureFlags.MO_DOCUMENT_CENTER) && WebLoginHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public void modifyIntent(Intent intent) { }

        @Override
        public String customizeFeatureString() { return "documentcenter"; }
    },
    
    /**
     * Document hub shown through a web view component; it has no tile and no customization key.
     */
    DOCUMENT_HUB {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        // Any one of these nine points enables the feature under the base rule.
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MYDOCUMENTS", "DOWNLOADCCD", "DOWNLOADVISITSUMMARY", "TRANSMITVISITSUMMARYCE",
                    "TRANSMITVISITSUMMARYDIRECT", "TRANSMITVISITSUMMARYEMAIL", "ROIACCESS", "USERAUDITTRAIL",
                    "MYCHARTAUDITTRAIL");
        }

        // Returns the stored name with no fallback, so null until set.
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        // Needs the home page flag and mobile-optimized jumps for the user's proxy status.
        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.HomePage)
                    && WebLoginHelper.isMobileOptimizedJumpEnabled(Session.isUserProxy());
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.wp_external_data);
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {

        }

        // Returns null when the component is not registered or the context is null.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IDocumentHubWebViewComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DocumentHubWebView, IDocumentHubWebViewComponentAPI.class);
            if (apiInstance != null && context != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getDocumentHubFragment(context, patientContext));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() { return true; }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Sharing hub shown through a web view component; no tile, no customization key.
     */
    SHARING_HUB {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        // An empty set, so the base rule enables it for anyone once the server supports it.
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported() {
            return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.HomePage)
                    && WebLoginHelper.isMobileOptimizedJumpEnabled(Session.isUserProxy());
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.wp_external_data);
        }

        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {

        }

        // Returns null when the component is not registered or the context is null.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ISharingHubWebViewComponentAPI apiInstance = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.SharingHubWebView, ISharingHubWebViewComponentAPI.class);
            if (apiInstance != null && context != null) {
                return ComponentActivity.makeIntent(context, apiInstance.getSharingHubFragment(context, patientContext));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() { return true; }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Single future appointment shown through FutureAppointmentFragment; reachable only by direct
     * launch, never as a tile.
     */
    FUTURE_APPOINTMENT {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        // Either APPTDETAILS or PREADMISSION is enough.
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("APPTDETAILS", "PREADMISSION");
        }

        // Without its own name it borrows the appointments list name, which may itself be a
        // server-supplied name.
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) {
           // This does not show up on the Springboard
        }

        // Built directly from FutureAppointmentFragment, so there is no null path.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            return FutureAppointmentFragment.createIntent(context);
        }

        @Override
        public boolean isComponentFeature() { return true; }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Past appointment shown in AppointmentAfterVisitSummaryActivity; no tile.
     */
    PAST_APPOINTMENT {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentAfterVisitSummaryActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Either VISITSUMMARY or ADMISSIONS is enough.
            return getSecurityPoints("VISITSUMMARY", "ADMISSIONS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) {
            // This does not show up on the Springboard
        }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Single message opened in MessagesActivity; no tile.
     */
    MESSAGE_DETAIL {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        // Only INBOX, regardless of the sent-messages flag MESSAGES_LIST reads.
        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("INBOX");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }
            return MESSAGES_LIST.getName(context);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) {
            // This does not show up on the Springboard
        }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Single test result opened in TestResultDetailActivity; no tile.
     */
    TEST_RESULTS_DETAIL {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TestResultDetailActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Requires LABDETAILS, not the LABS point the list uses.
            return getSecurityPoints("LABDETAILS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }

            return TEST_RESULTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_testresults);
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) {
            // This does not show up on the Springboard
        }

        @Override
        public String customizeFeatureString() { return ""; }
    },

    /**
     * Linked external account management opened in WebCommunityManageMyAccountsActivity; no tile.
     */
    COMMUNITY_MANAGE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebCommunityManageMyAccountsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MANAGEEXTERNALACCOUNTS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }

            return context.getString(R.string.wp_community_link_my_accounts_title);
        }

        @Override
        public void setName(String name) { _name = name; }

        @Override
        public AlertType[] getAlertTypes() { return null; }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.wp_external_data);
        }

        // Support comes from CommunityUtil rather than a server flag.
        @Override
        public boolean isServerSupported() {
            return CommunityUtil.canManageExternalAccounts();
        }

        // Example: outside a home page organization, a proxy user's own MANAGEEXTERNALACCOUNTS
        // point decides; a non-proxy user is checked as the given person. A null organization
        // context counts as not home page.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // For home page organizations, check the given person. Otherwise, if the user
            // is a proxy, check the user instead.
            if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)) {
                return super.isSecurityEnabled(person);
            }
            return super.isSecurityEnabled(Session.isUserProxy() ? Session.getUser() : person);
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures) {
            // This does not show up on the Springboard
        }
        @Override
        public String customizeFeatureString() { return ""; }
        @Override
        public String getActivityDescriptor() { return ""; }
    },

    /**
     * Launches FDILauncherActivity with no extras, no name and no security points.
     */
    FDI_LINK_ACTIVITY {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return FDILauncherActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void modifyIntent(Intent intent) {}

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "fdi_launch_activity"; }
        @Override
        public String getName(Context context) {
            return "";
        }
    },

    /**
     * Opens CustomWebModeJumpActivity without adding launch extras, unlike the insurance,
     * coverage, claims and card constants.
     */
    CUSTOM_MODE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return CustomWebModeJumpActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "custom_web_mode"; }
        @Override
        public String getName(Context context) {
            return "";
        }
    },

    /**
     * Opens CustomWebModeJumpActivity in its "coverage" mode.
     */
    COVERAGE_DETAILS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return CustomWebModeJumpActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void modifyIntent(Intent intent) {
            CustomWebModeJumpActivity.putLaunchExtras(intent, null, "coverage");
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "coverage"; }
        @Override
        public String getName(Context context) {
            return "";
        }
    },

    /**
     * Opens CustomWebModeJumpActivity in its "claims" mode.
     */
    CLAIMS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return CustomWebModeJumpActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void modifyIntent(Intent intent) {
            CustomWebModeJumpActivity.putLaunchExtras(intent, null, "claims");
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "claims"; }
        @Override
        public String getName(Context context) {
            return "";
        }
    },

    /**
     * Opens CustomWebModeJumpActivity in its "coveragecard" mode while its customization key is
     * "idcards".
     */
    ID_CARDS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return CustomWebModeJumpActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void modifyIntent(Intent intent) {
            CustomWebModeJumpActivity.putLaunchExtras(intent, null, "coveragecard");
        }

        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }

        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public String customizeFeatureString() { return "idcards"; }
        @Override
        public String getName(Context context) {
            return "";
        }
    },

    /**
     * Generic web jump hosted in ComponentActivity; HEALTH_SUMMARY reuses it for its web-only
     * case.
     */
    GENERIC_MO_JUMP {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return ComponentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        // Needs mobile-optimized web and the server's generic jump flag.
        @Override
        public boolean isServerSupported() {
            return WebLoginHelper.isMobileOptimizedWebEnabled() && Session.hasFeature2019(HomeFeatureFlags.GENERIC_MO_JUMP);
        }

        // Reads only the generic jump flag, so unlike isServerSupported it does not require
        // mobile-optimized web.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return Session.hasFeature2019(HomeFeatureFlags.GENERIC_MO_JUMP);
        }

        // Returns null when no user context exists for the current server and user; otherwise
        // opens the web view fragment with the "handleepichttp" mode and no extra value, leaving
        // the target link to fragment arguments such as HEALTH_SUMMARY's.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            if (userContext != null) {
                return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(
                        new MyChartWebArgs(userContext, patientContext, "handleepichttp", null)));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() { return true; }
        @Override
        public String customizeFeatureString() { return "generic_mo"; }
        @Override
        public String getName(Context context) {
            return "";
        }

        @Override
        public String getActivityDescriptor() { return "WB_GENERIC_MO"; }
    },

    /**
     * Personalize screen, opened as a component on home page organizations and as
     * LegacyPersonalizeActivity elsewhere.
     */
    PERSONALIZE {

        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return LegacyPersonalizeActivity.class; }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return new HashSet<>();
        }

        @Override
        public String getName(Context context) { return ""; }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() { return new AlertType[] { AlertType.NONE }; }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public boolean isServerSupported() { return true; }

        // Availability comes from PersonalizeHelper instead of the security set.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) { return PersonalizeHelper.isPersonalizeAvailable(); }

        /**
         * Personalize is a component feature only for home page organizations.
         * @return Whether or not this feature is shown via the component
         */
        @Override
        public boolean isComponentFeature() {
            OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();

            return (orgContext != null
                    && orgContext.getOrganization() != null
                    && orgContext.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE));
        }

        /**
         * To allow the feature to load on MainActivity instances, a component intent is needed
         * @param context Required - Will use to build the Intent
         * @param patientContext The PatientContext for the feature
         */
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // The user context is passed to the fragment as is; the two false arguments are
            // forwarded to ComponentActivity.makeIntent.
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            return ComponentActivity.makeIntent(context,
                    PersonalizeComponentFragment.newInstance(userContext),
                    false,
                    false);
        }

        /**
         * Clicking the Personalize feature on the hamburger menu should not add any cards to the springboard
         */
        @Override
        public void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alertTypes, Set<SpringboardFeature> availableFeatures) {}

        @Override
        public String customizeFeatureString() { return "personalize"; }
        @Override
        public String getActivityDescriptor() { return "WB_PERSONALIZE"; }
    },

    /**
     * Account settings entry in AccountSettingsActivity, enabled when AccountSettingsHelper
     * reports account settings on.
     */
    MOBILE_ACCOUNT_SETTINGS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return AccountSettingsActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public String getName(Context context) { return ""; }
        @Override
        public boolean isServerSupported() { return true; }
        @Override
        public boolean isFeatureEnabled(IWPPerson person) { return AccountSettingsHelper.isAccountSettingsEnabled(); }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        @Override
        public String customizeFeatureString() { return "mobile_account_settings"; }
        @Override
        public String getActivityDescriptor() { return "WP_MOBILE_ACCOUNT_SETTINGS"; }
    },

    /**
     * Password change opened in PasswordChangeActivity.
     */
    CHANGE_PASSWORD {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return PasswordChangeActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public String getName(Context context) { return ""; }
        @Override
        public boolean isServerSupported() {
            return true;
        }
        // Needs account settings and password change both enabled.
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return AccountSettingsHelper.isAccountSettingsEnabled() && AccountSettingsHelper.isPasswordChangeEnabled();
        }
        // Marks the launch as a PasswordReset change type.
        @Override
        public void modifyIntent(Intent intent) {
            super.modifyIntent(intent);
            PasswordChangeActivity.putChangeType(intent, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        @Override
        public String customizeFeatureString() { return "change_password"; }
        @Override
        public String getActivityDescriptor() { return "CHANGE_PASSWORD"; }
    },

    /**
     * App preferences opened in PreferencesFragmentActivity; base rule with an empty set enables
     * it for anyone.
     */
    APP_PREFERENCES {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return PreferencesFragmentActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public String getName(Context context) { return ""; }
        @Override
        public boolean isServerSupported() {
            return true;
        }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        @Override
        public String customizeFeatureString() {
            return "mobile_app_preferences";
        }
        @Override
        public String getActivityDescriptor() { return "WP_APP_PREFERENCES"; }
    },

    /**
     * Paperless statement signup in PaperlessSignupActivity, using the same three billing points
     * as the billing constants.
     */
    PAPERLESS_STATEMENTS {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return PaperlessSignupActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            return SpringboardFeature.getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.PAPERLESS_SIGNUP };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public String getName(Context context) { return ""; }
        @Override
        public boolean isServerSupported() {
            return true;
        }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        @Override
        public String customizeFeatureString() {
            return "paperless";
        }
        @Override
        public String getActivityDescriptor() { return "WP_PAPERLESS"; }
    },

    /**
     * Financial assistance in WebFinancialAssistanceActivity, available only with web billing.
     */
    FINANCIAL_ASSISTANCE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return WebFinancialAssistanceActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            // Requires the FINANCIALASSISTANCE point.
            return SpringboardFeature.getSecurityPoints("FINANCIALASSISTANCE");
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        @Override
        public String getName(Context context) { return ""; }
        @Override
        public boolean isServerSupported() {
            return BillingUtil.isWebBillingEnabled();
        }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        @Override
        public String customizeFeatureString() {
            return "financialassistance";
        }
    },

    // Internal region monitoring feature, used for debugging geofences
    TEST_REGION_MONITORING {
        // Geofence debug screen in AllGeofencesDebugActivity, enabled for any person.
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() { return AllGeofencesDebugActivity.class; }
        @Override
        public Set<String> getSecurityPointStrings() {
            // Does not require any security points to be enabled.
            return new HashSet<>();
        }
        @Override
        public void setName(String name) { _name = name; }
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }
        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }
        // A fixed English label instead of a resource or branding string.
        @Override
        public String getName(Context context) { return "Test Region Monitoring"; }
        @Override
        public boolean isServerSupported() {
            return true;
        }
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return true;
        }
        @Override
        public void addToSpringboard(String itemName,
                                     List<ISpringboardItem> springboardItems,
                                     Map<String, Integer> alertTypes,
                                     Set<SpringboardFeature> availableFeatures){ }
        @Override
        public String customizeFeatureString() {
            return "internal_region_monitoring";
        }
    };

    /**
     * Built once; getFeatureSet hands out copies so callers cannot change this set.
     */
    private static final EnumSet<SpringboardFeature> ALL_FEATURES = EnumSet.allOf(SpringboardFeature.class);
    /**
     * Server-supplied icon bitmaps keyed by feature and shared by every caller; filled by
     * putWebIcon and emptied by resetAllFeatures.
     */
    private static final Map<SpringboardFeature, Bitmap> WEB_ICON_MAP = new EnumMap<>(SpringboardFeature.class);

    /**
     * Get a set containing all of the possible features. The returned Set is a copy and can be
     * modified freely.
     * @return All of the possible features.
     */
    public static Set<SpringboardFeature> getFeatureSet() {
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * This will take in a Set of SpringboardFeatures and will filter out any values that are not
     * available on the server.
     * @param features The SpringboardFeatures that need to be filtered by availability.
     * @return A new Set containing all of the SpringboardFeatures in {@code features} which are
     * available on the server.
     */
    public static Set<SpringboardFeature> filterAvailableFeatures(Set<SpringboardFeature> features) {
        // Returns a new HashSet and leaves the input untouched; an empty input gives an empty set.
        final Set<SpringboardFeature> availableFeatures = new HashSet<>(features.size());
        for (final SpringboardFeature feature : features) {
            if (feature.isServerSupported()) {
                availableFeatures.add(feature);
            }
        }

        return availableFeatures;
    }

    /**
     * This will take in a Set of SpringboardFeatures and will filter out any values that are not
     * enabled for the given {@link IWPPatient}.
     * @param selectedPatient The {@link IWPPatient} selected by the user.
     * @param features The SpringboardFeatures that need to be filtered by availability.
     * @return A new Set containing all of the SpringboardFeatures in {@code features} which are
     * enabled for the given patient.
     */
    public static Set<SpringboardFeature> filterEnabledFeatures(IWPPatient selectedPatient, Set<SpringboardFeature> features) {
        // Uses each feature's isFeatureEnabled for the given patient, so overrides such as
        // component access checks apply here; the result is a new HashSet.
        final Set<SpringboardFeature> enabledFeatures = new HashSet<>(features.size());
        for (final SpringboardFeature feature : features) {
            if (feature.isFeatureEnabled(selectedPatient)) {
                enabledFeatures.add(feature);
            }
        }

        return enabledFeatures;
    }

    /**
     * Gets all of the {@link SpringboardFeature SpringboardFeature(s)} and returns them in the order they should appear, from top-left to bottom-right.
     * @return A {@link List} of all the {@code SpringboardFeature(s)}. The order of which they appear is important.
     */
    public static List<SpringboardFeature> getAllTypesInOrder() {
        // This list fixes tile order; a constant left out here, such as PREVENTIVE_CARE, never
        // receives an addToSpringboard call through it. The returned list is fixed-size.
        return Arrays.asList(
                TEST_RESULTS_LIST,
                MESSAGES_LIST,
                APPOINTMENTS_LIST,
                COVID_STATUS,
                SCHEDULE_APPOINTMENT,
                WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST,
                TODO,
                ONMYWAY,
                DOCUMENT_CENTER,
                HEALTH_REMINDERS_LIST,
                HEALTH_SUMMARY,
                BILLING_ACCOUNTS_LIST,
                PREMIUM_BILLING,
                PATIENT_ESTIMATES,
                LETTERS,
                QUESTIONNAIRES,
                TRACK_MY_HEALTH,
                SHARE_EVERYWHERE,
                INSURANCE_LEGACY,
                QUICKSCHEDULE,
                EVISIT,
                SYMPTOMCHECKER,
                EDUCATION
        );
    }

    /**
     * Gets all of the {@link SpringboardFeature SpringboardFeature(s)} mapped to their customizeFeatureStrings for easy lookup
     * @return A {@link Map} of all the {@code SpringboardFeature(s)} and their customization strings.
     */
    public static Map<String, SpringboardFeature> getAllCustomFeatureMap() {
        // Walks values() in declaration order, so when two constants share a key the later one
        // replaces the earlier in the map.
        Map<String, SpringboardFeature> toReturn = new HashMap<>();
        for (SpringboardFeature feature : SpringboardFeature.values()) {
            String customString = feature.customizeFeatureString();
            // Empty or null keys are skipped, so constants returning "" cannot be found this way.
            if (!TextHelper.isNullOrEmpty(customString)) {
                toReturn.put(customString, feature);
            }
        }
        return toReturn;
    }

    /**
     * Clear out all loaded Springboard feature names and icons.
     */
    public static void resetAllFeatures() {
        // Clears web icons and then calls setName(null) on every constant, so getName falls back
        // to its default for constants that have one.
        WEB_ICON_MAP.clear();
        for (SpringboardFeature feature : EnumSet.allOf(SpringboardFeature.class)) {
            feature.setName(null);
        }
    }

    /**
     * Checks whether the given feature is blocked by the given list
     * @return {@code true} if the feature exists in the list and is blocked; {@code false} otherwise
     */
    static boolean isFeatureFiltered(SpringboardFeature feature, List<String> list) {
        // A null list or a null descriptor means the feature is not filtered.
        if (list != null && feature.getActivityDescriptor() != null) {
            return list.contains(feature.getActivityDescriptor());
        }
        return false;
    }

    /**
     * Collects the varargs into a new mutable set; called with no arguments it returns an empty
     * set, which the base isSecurityEnabled treats as no requirement.
     */
    private static Set<String> getSecurityPoints(String... securityPoints) {
        final HashSet<String> set = new HashSet<>();
        Collections.addAll(set, securityPoints);
        return set;
    }

    /**
     * Used to set a feature name provided by the service (in the preferred language), overriding any default
     * value given by this client.
     * @param name The name of the feature.
     */
    public abstract void setName(String name);

    /**
     * Creates the feature's name using localized data.
     * @param context Used for accessing resources.
     * @return The name of the feature.
     */
    public abstract String getName(Context context);

    /**
     * Accesses the associated {@link AlertType} that this feature has.
     * @return The alert associated with this feature.
     */
    public abstract AlertType[] getAlertTypes();

    /**
     * Gets the associated Activity Class that will be used to present the feature.
     * @return The presentation Activity class.
     */
    public abstract Class<? extends AppCompatActivity> getActivityClass();

    /**
     * Gets whether or not the user's logged in organization supports this feature.
     * @return {@code true} if the feature is available; {@code false} otherwise.
     */
    public abstract boolean isServerSupported();

    /**
     * Whether or not this feature should display for the current user
     * @return Enabled/Disabled
     */
    public boolean isSecurityEnabled() {
        // Uses the current person from Session.
        return isSecurityEnabled(Session.getCurrentPerson());
    }

    /**
     * Whether or not this feature should display for the specified user
     * @return Enabled/Disabled
     */
    public boolean isSecurityEnabled(IWPPerson person) {
        // Returns true on the first flag the person holds, so any one point enables the feature.
        // Example: a required set of INBOX and OUTBOX with a person holding only OUTBOX gives
        // true.
        Set<String> requiredFlags = getSecurityPointStrings();
        for (String flag : requiredFlags) {
            if (Session.hasPersonFlag(flag, person)) {
                return true;
            }
        }

        // No flag matched: enabled only when nothing was required, so an empty set means open to
        // all.
        return requiredFlags.isEmpty();
    }

    /**
     * Uses the current person from Session and goes through whichever person overload the constant
     * has.
     */
    public boolean isFeatureEnabled() { return isFeatureEnabled(Session.getCurrentPerson()); }

    /**
     * Base rule: server support first, then security; the && skips the security check when the
     * server lacks the feature.
     */
    public boolean isFeatureEnabled(IWPPerson person) { return isServerSupported() && isSecurityEnabled(person); }

    /**
     * Gets the security points that the user has to have in order for this feature to show up on the Springboard.
     * @return The security points that need to be turned on.
     */
    public abstract Set<String> getSecurityPointStrings();

    /**
     * Gets the default icon of this feature
     * @return The icon if available; otherwise null.
     */
    public abstract Drawable getDefaultIcon(Context context);

    /**
     * Add this feature to the Springboard to be displayed immediately.
     * @param itemName The name shown on the feature's tile.
     * @param springboardItems The Springboard as it stands currently. The feature will be added to this list.
     * @param alerts The alerts that have been associated to each springboard Feature.
     * @param availableFeatures All of the possible features that the Springboard can reference.
     */
    public abstract void addToSpringboard(String itemName, List<ISpringboardItem> springboardItems, Map<String, Integer> alerts, Set<SpringboardFeature> availableFeatures);

    /**
     * Gets the string used to identify this feature for customization, or an empty string if there is none.
     */
    public abstract String customizeFeatureString();

    /**
     * Allows us to modify the intent before it get sended off to the targeted Activity.
     * @param intent The Intent to be modified.
     */
    public void modifyIntent(Intent intent) {}

    /**
     * Used to determine the number of alerts that the user has for a specific Task Item Type.
     * @param alerts The map containing the total number of unread alerts per type.
     * @return The number to display on the alert badge.
     */
    public int makeBadgeNum(Map<String, Integer> alerts) {
        // Sums the counts for each listed alert type; null arrays, null entries, NONE and absent
        // keys add nothing. Example: NEW_LABS 2 and NEW_INPATIENT_LAB 1 give 3.
        int numAlerts = 0;
        if (getAlertTypes() != null) {
            for (AlertType alertType : getAlertTypes()) {
                if (alertType != null) {
                    if (!alertType.equals(AlertType.NONE) && alerts.containsKey(alertType.getTypeString())) {
                        Integer numAlert = alerts.get(alertType.getTypeString());
                        // A null count in the map counts as 0 instead of failing on unboxing.
                        numAlerts += numAlert == null ? 0 : numAlert;
                    }
                }
            }
        }
        return numAlerts;
    }

    /**
     * Gets whether this feature should be presented to the user via component only.
     * @return {@code true} if the feature should only be presented via the component.
     */
    public boolean isComponentFeature() { return false; }

    /**
     * Get the Intent to use for this feature when it is a component feature.
     * @param context The Context to use for building the Intent
     * @param patientContext The PatientContext for the feature
     * @return The Intent to use, or null for non-component features
     */
    public Intent getComponentIntent(Context context, PatientContext patientContext) {
        return null;
    }

    /**
     * Get the string descriptor that identifies this feature when checking whether it is filtered.
     * @return The string descriptor for the feature.
     */
    public String getActivityDescriptor() {
        return null;
    }

    /**
     * Sets the bitmap icon for this feature based on what was returned from the web.
     * @param bitmap   Bitmap of the web icon.
     */
    public void putWebIcon(Bitmap bitmap) {
        // Replaces any earlier bitmap for this feature; getIcon prefers it over the default icon
        // until resetAllFeatures clears the map.
        WEB_ICON_MAP.put(this, bitmap);
    }

    public Bitmap getBitmap() {
        // Returns null when no web icon was stored for this feature.
        return WEB_ICON_MAP.get(this);
    }

    /**
     * If there is a web icon for this feature, use that as the Drawable icon. Otherwise, will
     * return this feature's default icon.
     * @param context Used for accessing resources.
     * @return The icon for this feature.
     */
    public Drawable getIcon(Context context) {
        // A stored web icon wins; otherwise the constant's default icon is returned, which is null
        // for several constants.
        Bitmap iconBitmap = getBitmap();
        if (iconBitmap != null) {
            // Wraps the bitmap with the context's resources so it is scaled for the screen
            // density.
            return new BitmapDrawable(context.getResources(), iconBitmap);
        } else {
            return getDefaultIcon(context);
        }
    }
}
