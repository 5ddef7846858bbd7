package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AccountStatus;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AesEncryptor;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.BuildInfo;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Utility class for loading alerts.
 */
public final class AlertLoader {
    /**
     * Determines whether alerts are enabled for a given patient.
     *
     * @param patient The patient to check.
     * @return True if alerts are enabled, or False otherwise.
     */
    public static boolean isAlertsEnabledForPatient(IWPPatient patient) {
        return Session.hasPatientFlag("ALERTS", patient);
    }

    /**
     * Loads the alerts for a particular patient.
     *
     * @param context The context to use to generate the Alerts. Should be an Activity that may have the alerts in the status bar.
     * @param patient The patient to load alerts for.
     * @param callback The callback to go back to once alerts have been loaded.
     */
    public static void loadAlerts(final Context context, final IWPPatient patient, final LoadCallback callback) {
        ServiceTask<DataContainer<DummyAlert>> task = new ServiceTask<>(new ServiceCallback<DataContainer<DummyAlert>>() {
            @Override
            public void onSuccess(DataContainer<DummyAlert> result) {
                callback.onLoadSucceeded(buildAlertList(context, result, patient));
            }

            @Override
            public void onFailure(ServiceResult errors) {
                // Every failure calls back, so the account does not stay pending and
                // block the AlertCache queue.
                if (callback != null) {
                    callback.onLoadFailed(patient, errors);
                }
            }
        });

        // When the preference is off, the task runs on its default service version.
        if (isAlertsEnabled()) {
            task.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
        }
        task.setBackgroundOnly(true);

        // The request goes to the patient's session index, the same value used to stamp patient
        // indices on the results.
        task.getList("alerts", null, DummyAlert.class, "Alert", Session.indexOfPatient(patient), true);
    }

    /**
     * Checks if the Alerts feature is enabled.
     */
    public static boolean isAlertsEnabled() {
        return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.ALERTS);
    }

    /**
     * Compiles a list of {@link BaseAlert}s for a result, by converting the DummyAlerts from the service with
     * {@link AlertHelper#createAlerts}.
     */
    private static List<BaseAlert> buildAlertList(Context context, DataContainer<DummyAlert> result, IWPPatient patient) {
        // A null result is treated as an empty list, not as a failure.
        List<DummyAlert> dummyAlerts = (result == null ? new ArrayList<DummyAlert>() : extractDummyAlerts(result, Session.indexOfPatient(patient)));
        List<BaseAlert> alerts = AlertHelper.createAlerts(context, dummyAlerts);
        if (!isAlertsEnabled()) {
            removeClickableAlerts(alerts);
        }

        if (!Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.RECENT_ENCOUNTER_ALERT)) {
            alerts = filterViewedRecentEncounters(alerts, patient);
        }

        // The expiry alert is inserted at the front. It is added after filtering so that it is
        // never dropped.
        addExpiringSoonAlert(context, Session.indexOfPatient(patient), alerts);

        if (!WebLoginHelper.isMobileOptimizedWebEnabled()) {
            removeNewCommunityConnectionAlerts(alerts);
        }

        // New-feature alerts are added only to the patient at session index 0.
        if (Session.indexOfPatient(patient) == 0)
            addNewFeatureAlerts(alerts, context);

        return alerts;
    }

    /** Converts the DataContainer's objects to DummyAlert. */
    private static List<DummyAlert> extractDummyAlerts(DataContainer<DummyAlert> result, int patientIndex) {
        ArrayList<DummyAlert> alerts = result.getObjects();
        setPatientIndexOnAlerts(patientIndex, alerts);
        return alerts;
    }

    /** Sets the patient index on a list of alerts. */
    private static void setPatientIndexOnAlerts(int patientIndex, Iterable<? extends DummyAlert> alertList) {
        for (DummyAlert alert : alertList) {
            alert.setPatientIndex(patientIndex);
        }
    }

    /** Adds an expiring soon alert to the top of the list if the patient's access is expiring soon. */
    private static void addExpiringSoonAlert(Context context, int patientIndex, List<BaseAlert> alerts) {
        PatientAccess account = Session.getPatientAccess(patientIndex);
        if (account != null && account.getStatus().equals(AccountStatus.EXPIRING_SOON)) {
            alerts.add(0, AlertHelper.createProxyAccessExpirationAlert(patientIndex, account.getTillDateText(context)));
        }
    }

    /** Removes clickable alerts from the list. */
    private static void removeClickableAlerts(List<BaseAlert> alerts) {
        for (int i = alerts.size() - 1; i >= 0; i--) {
            if (alerts.get(i).isClickable())
                alerts.remove(i);
        }
    }

    /** Removes the New Community Connection alerts from the list. */
    private static void removeNewCommunityConnectionAlerts(List<BaseAlert> alerts) {
        for (int i = alerts.size() - 1; i >= 0; i--) {
            if (alerts.get(i).getType() == AlertType.NEW_COMMUNITY_CONNECTION) {
                alerts.remove(i);
            }
        }
    }

    /**
     * Each alert is inserted at position 0, so family access ends up ahead of Happy Together.
     */
    private static void addNewFeatureAlerts(List<BaseAlert> alerts, Context context) {
        // Check if we should display New Feature Alert
        if (AlertHelper.isNewFeatureEnabled(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyHappyTogether)) {
            // add create new feature alert to alert list if we should display
            BaseAlert newFeatureAlert = AlertHelper.createNewFeatureAlert(context, IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyHappyTogether);
            if (newFeatureAlert != null)
                alerts.add(0, newFeatureAlert);
        }

        // Check if we should display Family Access New Feature Alert
        if (AlertHelper.isNewFeatureEnabled(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess)) {
            // add create new feature alert to alert list if we should display
            BaseAlert newFeatureAlert = AlertHelper.createNewFeatureAlert(context, IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyFamilyAccess);
            if (newFeatureAlert != null) {
                alerts.add(0, newFeatureAlert);
            }
        }
    }

    /** Removes alerts for recent closed encounters that have already been viewed. */
    private static List<BaseAlert> filterViewedRecentEncounters(List<BaseAlert> alerts, IWPPatient patient) {
        // The preferences key encrypts server, user, account and a fixed suffix, which gives a
        // separate viewed-visit set per patient.
        String id = AesEncryptor.encrypt(Session.getServer().getOrgId() + "-" + Session.getUserAccountId() + "-" + patient.getAccountId() + "-AVS_Alert_Viewed", BuildInfo.encodedKey);
        Set<String> oldVisits = AppPreferences.getStringSet(id);

        if (oldVisits.isEmpty()) {
            return alerts;
        }

        Set<String> oldVisitsEncountered = new HashSet<>();
        List<BaseAlert> newAlerts = new LinkedList<>();

        for (BaseAlert alert : alerts) {
            if (alert.getType() == AlertType.RECENT_ENCOUNTER) {
                // This cast assumes every RECENT_ENCOUNTER alert is a VisitSummaryAlert.
                String dat = ((VisitSummaryAlert) alert).getVisitDAT();
                if (!oldVisits.contains(dat)) {
                    newAlerts.add(alert);
                } else {
                    oldVisitsEncountered.add(dat);
                }
            } else {
                newAlerts.add(alert);
            }
        }

        // Keep only the viewed visits that still have alerts.
        AppPreferences.setStringSet(id, oldVisitsEncountered);

        return newAlerts;
    }

    /**
     * Callback used to notify objects when alerts are loaded.
     */
    public interface LoadCallback {
        /** Called when loadAlerts() succeeds with the alerts for the patient. */
        void onLoadSucceeded(List<BaseAlert> alerts);

        /** Called when loadAlerts() fails for the patient, with any errors that are caught and related to the call. */
        void onLoadFailed(IWPPatient patient, ServiceResult errors);
    }
}
