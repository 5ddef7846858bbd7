package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.NewFeatureAlert;
import epic.mychart.android.library.alerts.models.ProxyAccessExpirationAlert;
import epic.mychart.android.library.alerts.models.PushNotificationRegistrationAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.alerts.models.WebOnlyAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.community.CommunityOnboardingActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for various alert-related tasks.
 */
public final class AlertHelper {

    /**
     * Parses the given list of alerts and removes any upcoming appointment alerts that are duplicates of another upcoming appt or telemedicine
     * alert with a count of 1 for the same appointment.
     * The list is modified in place.
     */
    /*package*/ static void removeDuplicateAppointmentAlerts(List<? extends BaseAlert> alerts) {
        // Maps an appointment ID to the single-appointment alert currently kept for it. A later
        // telemedicine alert replaces an entry, so each ID keeps at most one alert.
        Map<String, BaseAlert> latestApptAlerts = new HashMap<>();
        // Walking backward means a removal only shifts items that have already been visited. When
        // two alerts share an ID, the one nearer the end of the list is the one seen first.
        for (int i = alerts.size() - 1; i >= 0; i--) { // Loop through the list in reverse (because we're removing items as we loop through them).
            BaseAlert alert = alerts.get(i);
            if (alert instanceof UpcomingAppointmentsAlert) { // The alert is an appointment alert.
                // Alerts that cover several appointments are never deduplicated, even if they
                // carry an ID.
                if (alert.getCount() == 1) { // The alert is for a single appointment.
                    String apptId = ((UpcomingAppointmentsAlert)alert).getAppointmentId();
                    if (!TextHelper.isNullOrEmpty(apptId)) { // The appointment ID is filled.
                        if (latestApptAlerts.containsKey(apptId)) { // We've found a previous alert that references the same appointment.
                            // remove(Object) deletes the first element equal to this alert. If
                            // equals is not overridden, that is this same instance.
                            alerts.remove(alert); // Remove the current alert.
                        } else { // This is the first appointment alert we've encountered for this appointment.
                            latestApptAlerts.put(apptId, alert);
                        }
                    }
                }
            } else if (alert instanceof TelemedicineAlert) { // The alert is a telemedicine alert.
                if (alert.getCount() == 1) { // The alert is for a single appointment.
                    String apptId = ((TelemedicineAlert)alert).getAppointmentId();
                    if (!TextHelper.isNullOrEmpty(apptId)) { // The appointment ID is filled.
                        if (latestApptAlerts.containsKey(apptId)) { // We've found a previous alert that references the same appointment.
                            // When a telemedicine alert shares an ID with an earlier kept alert,
                            // the telemedicine alert wins. If both are telemedicine alerts, the
                            // one visited later (nearer the front) is kept.
                            alerts.remove(latestApptAlerts.get(apptId)); // Remove the most recently encountered alert that references the same appointment.
                        }
                        // A telemedicine alert always becomes the kept entry. An appointment alert
                        // visited after it will then be dropped.
                        latestApptAlerts.put(apptId, alert); // Add the current alert to be removed if necessary.
                    }
                }
            }
        }
    }

    /**
     * Parses the given list of alerts and removes any dismissed alerts from the list, returning the patient indices of the removed alerts.
     * The given list of alerts is modified in place.
     */
    public static Set<Integer> removeDismissedAlerts(List<BaseAlert> alerts) {
        // This is a set, so several removed alerts for the same patient add that index only once.
        Set<Integer> removedIndices = new HashSet<>();
        for (int i = alerts.size() - 1; i >= 0; i--) { // Loop through the list in reverse (because we're removing items as we loop through them).
            BaseAlert alert = alerts.get(i);
            if (alert.shouldHide()) { // The alert is dismissed.
                removedIndices.add(alert.getPatientIndex());
                // Removal goes by position. This is safe here because the loop runs backward.
                alerts.remove(i);
            }
        }

        return removedIndices;
    }

    /**
     * Creates a list of typed alerts from a list of "dummy" alerts.
     *
     * @param alerts The dummy alerts to convert.
     * @return A list of {@link BaseAlert} objects that can be used in the application.
     */
    /*package*/ static List<BaseAlert> createAlerts(Context context, List<DummyAlert> alerts) {
        // An empty list is returned when the context is null. The caller gets no alerts instead of
        // an exception.
        List<BaseAlert> out = new LinkedList<>();

        if (context == null)
            return out;

        for (DummyAlert alert : alerts) {
            // Each dummy alert's type decides which concrete alert class is built. A null result
            // means the item is skipped.
            BaseAlert alertToAdd = alert.getType().createAlert(context, alert);
            if (alertToAdd != null)
                out.add(alertToAdd);
        }

        return out;
    }

    /**
     * Checks if the NewFeatureAlert with feature key is available.
     */
    /*package*/ static boolean isNewFeatureEnabled(IWPNewFeatureAlert.WPNewFeatureKey key) {
        boolean enabled = false;
        switch (key) {
            // The alert appears only while community consent is at Prompt, the user has the
            // MANAGEEXTERNALACCOUNTS flag, and the NewCommunityConnectionAlert home feature is
            // absent.
            case NewFeatureKeyHappyTogether:
                boolean isConsentStatusPrompt = (Session.getCommunityConsentStatus() == CommunityUtil.CommunityStatus.Prompt);
                boolean hasManageExternalAccountsFlag = Session.getUser().getEnabledFeatures().contains("MANAGEEXTERNALACCOUNTS");
                boolean hasNewCommunityConnectionAlertFeature = Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.NewCommunityConnectionAlert);
                boolean shouldShowOsfAlert = (isConsentStatusPrompt && hasManageExternalAccountsFlag && !hasNewCommunityConnectionAlertFeature);
                enabled = shouldShowOsfAlert;
                break;
            case NewFeatureKeyFamilyAccess:
                // Family access depends only on the springboard feature. Whether the alert was
                // already seen is checked in createNewFeatureAlert.
                enabled = SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled();
                break;
        }
        // Any key not handled above leaves this false.
        return enabled;
    }

    /**
     * Creates a proxy expiration alert for a patient index and a string of the date the proxy access expires.
     */
    /*package*/ static BaseAlert createProxyAccessExpirationAlert(int patientIndex, String expirationDate) {
        return new ProxyAccessExpirationAlert(patientIndex, expirationDate);
    }

    /**
     * Creates a placeholder alert.
     */
    public static BaseAlert createPlaceholderAlert() {
        // The patient index is 0.
        return new PushNotificationRegistrationAlert(0);
    }

    /**
     * Builds an alert representing multiple WebOnly alerts, joining their text and passing on their count.
     * @param text the text of the WebOnly alerts
     * @param patientIndex the index of the alert's patient
     * @return an Alert containing information on WebOnly alerts
     */
    public static BaseAlert createCountAlert(final Context context, List<String> text, final int patientIndex) {
        // The count is the number of texts given, not the number of joined segments. For example,
        // three strings give a count of 3.
        return new WebOnlyAlert(TextHelper.joinWithListSeparator(context, text), text.size(), patientIndex);
    }

    /**
     * Builds an IWPNewFeatureAlert for a specific feature.
     */
    static BaseAlert createNewFeatureAlert(Context context, IWPNewFeatureAlert.WPNewFeatureKey featureKey) {
        // This stays null when no intent gets built. Callers must check for null.
        NewFeatureAlert newFeatureAlert = null;
        Intent newFeatureIntent = null;

        switch (featureKey) {
            case NewFeatureKeyHappyTogether:
                final boolean hasH2g = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);
                final boolean hasCommunity = Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS);

                // The community feature takes priority over H2G. The H2G branch runs only when
                // community is off and the H2G alert has not been seen.
                if (hasCommunity) {
                    // The Happy Together feature (plus the digital connections feature) is enabled for this patient.
                    if (!WebLoginHelper.isMobileOptimizedJumpEnabled(Session.isUserProxy())) {
                        // Post-login webviews are disabled. The user will go through the web onboarding flow.
                        newFeatureIntent = CommunityOnboardingActivity.createIntent(context, R.string.wp_community_onboarding_title_generic, R.string.wp_community_onboarding_go_to_website);
                    } else {
                        // Post-login webviews are enabled. Direct the user to the Manage Connections landing page.
                        newFeatureIntent = WebCommunityManageMyAccountsActivity.createIntentWithCloseToast(context, true);
                    }
                } else if (hasH2g && !DeviceManager.hasSeenNewFeatureAlert(String.valueOf(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED))) {
                    // The Happy Together feature is enabled for this patient, but the digital connections feature is NOT.
                    // We will direct the user to the onboarding flow, rather than sending them to the Manage Connections landing page.
                    newFeatureIntent = CommunityOnboardingActivity.createIntent(context, R.string.wp_community_onboarding_title_generic, R.string.wp_community_onboarding_go_to_website);
                }

                if (newFeatureIntent != null) {
                    // The session brand name is used when it is non-empty. Otherwise the app name
                    // is used.
                    String brandName = !TextHelper.isNullOrEmpty(Session.getBrandName()) ?
                            Session.getBrandName() :
                            context.getString(R.string.app_name);
                    String alertText = context.getString(R.string.wp_alert_happy_together_onboarding, brandName);
                    newFeatureAlert = new NewFeatureAlert(
                                            alertText,
                                            R.drawable.wp_colored_external_data_icon,
                                            newFeatureIntent,
                                            -1,
                                            featureKey);
                }
                break;
            case NewFeatureKeyFamilyAccess:
                // This requires the feature to be on and the family-access alert not yet seen. The
                // key's string form is the record used to track whether it was seen.
                if (SpringboardFeature.FAMILY_ACCESS.isFeatureEnabled() && !DeviceManager.hasSeenNewFeatureAlert(String.valueOf(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess))) {
                    newFeatureIntent = WebFamilyAccessActivity.newIntent(context);

                    if (newFeatureIntent != null) {
                        String brandName = !TextHelper.isNullOrEmpty(Session.getBrandName()) ?
                                Session.getBrandName() :
                                context.getString(R.string.app_name);
                        String alertText = context.getString(R.string.wp_family_access_onboarding_alert_text, brandName);
                        newFeatureAlert = new NewFeatureAlert(alertText,
                                R.drawable.wp_icon_familyaccess_colored,
                                newFeatureIntent,
                                -1,
                                featureKey);
                    }
                }
                break;
        }

        return newFeatureAlert;
    }
}
