package epic.mychart.android.library.api.alerts;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertLoader;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CurrencyFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The API surface for the Alerts feature
 */
@SuppressWarnings("unused")
public final class WPAPIAlerts {
    private WPAPIAlerts() {
        // Prevent instantiation - this class has static members only
    }

    // Holds on to listeners until all of their patients have reported back
    private static final Set<AlertCache.AlertListener> pendingListeners = new HashSet<>();

    public static final String PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";

    /**
     * Returns whether displaying Alerts for the given Patient is currently supported and whether access is allowed; if it is not allowed,
     * specifies the reason that access is not allowed
     */
    public static WPAccessResult accessResultForAlerts(IWPPatient patient) {
        // Authentication is checked first, so an unauthenticated user always gets
        // NOT_AUTHENTICATED whatever the patient's settings.
        if (!CurrencyFormatter.isLoggedIn())  {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!AlertLoader.isAlertsEnabledForPatient(patient)) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns Alerts for a single Patient
     * @param context A Context to be used for various app resources
     * @param patient The Patient for which the Alerts should be retrieved
     * @param callback A callback for returning the Alerts
     */
    public static void getAlertsForPatient(Context context, IWPPatient patient, IWPAlertsCallback callback) {
        getAlertsForPatients(context, Collections.singletonList(patient), callback);
    }

    /**
     * Returns Alerts for a list of Patients
     * @param context A Context to be used for various app resources
     * @param patients The Patients for which the Alerts should be retrieved
     * @param callback A callback for returning the Alerts
     */
    public static void getAlertsForPatients(Context context, List<IWPPatient> patients, final IWPAlertsCallback callback) {
        // Patients that fail the access check get onAlertsFailed right away and are left out of
        // the fetch.
        List<IWPPatient> allowedPatients = new LinkedList<>();
        for (IWPPatient patient : patients) {
            WPAccessResult accessResult = accessResultForAlerts(patient);
            if (accessResult == WPAccessResult.ACCESS_ALLOWED) {
                allowedPatients.add(patient);
            } else if (accessResult == WPAccessResult.MISSING_SECURITY) {
                callback.onAlertsFailed(patient, new WPError("Invalid security access for patient", WPError.WPErrorType.MISSING_SECURITY));
            } else if (accessResult == WPAccessResult.NOT_AUTHENTICATED) {
                callback.onAlertsFailed(patient, new WPError("User not authenticated", WPError.WPErrorType.NOT_AUTHENTICATED));
            } else {
                callback.onAlertsFailed(patient, new WPError("Invalid access for patient", WPError.WPErrorType.GENERIC_FAILURE));
            }
        }

        // With no allowed patients, nothing is fetched and onAlertsReceived is never called.
        if (!allowedPatients.isEmpty()) {
            // One listener covers the whole batch and reports once every allowed patient has
            // either updated or failed.
            AlertCache.AlertListener listener = new AlertCache.AlertListener() {

                // If every patient fails, onAlertsReceived is never called; the caller gets only
                // the per-patient failures.
                private boolean hasUpdates = false;
                private final AtomicInteger completedCount = new AtomicInteger(0);

                @Override
                public void onAlertsUpdated(PatientAccess patient, List<BaseAlert> alerts) {
                    completedCount.getAndIncrement();
                    hasUpdates = true;
                    notifyIfComplete();
                }

                @Override
                public void onAlertsFailed(PatientAccess patient) {
                    completedCount.getAndIncrement();
                    callback.onAlertsFailed(patient, new WPError("Failed to retrieve alerts", WPError.WPErrorType.GENERIC_FAILURE));
                    notifyIfComplete();
                }

                private void notifyIfComplete() {
                    // Completion is detected by comparing the count to the allowed list size; for
                    // example, with 3 allowed patients the result is sent on the third callback. A
                    // duplicate callback for the same patient would reach the total early.
                    if (completedCount.get() == allowedPatients.size()) {
                        if (hasUpdates) {
                            List<IWPAlert> alerts = new ArrayList<>();
                            for (IWPPatient patient : allowedPatients) {
                                // Alerts are read from the cache for every allowed patient,
                                // including ones whose fetch failed. This cast requires every
                                // patient to be a PatientAccess.
                                alerts.addAll(AlertCache.getInstance().getAlerts((PatientAccess) patient));
                            }
                            callback.onAlertsReceived(alerts);
                        }

                        // Unregistering and removing from the pending set lets the listener be
                        // collected once the batch is done.
                        AlertCache.getInstance().unregisterListener(this);
                        pendingListeners.remove(this);
                    }
                }
            };

            // The static set holds a strong reference so the listener stays alive while results
            // are pending.
            pendingListeners.add(listener);
            AlertCache.getInstance().registerListenerForPatients(listener, allowedPatients);
            AlertCache.getInstance().refreshForListener(context, listener);
        }
    }

    /**
     * Use this to fetch the patient whose Alerts have been invalidated from the broadcast Intent
     */
    public static IWPPatient getPatientFromInvalidateBroadcast(Intent intent) {
        return AlertCache.getPatientFromIntent(intent);
    }

    /**
     * For this given Alert, returns an Intent that will open relevant content. The passed Alert must be an instance returned by this API in order for this method to return a non-null result.
     */
    public static Intent getActivityIntent(Context context, IWPAlert alert) {
        // Only alerts this API created (BaseAlert instances) can produce an Intent; any other
        // implementation gets null.
        return alert instanceof BaseAlert ? ((BaseAlert)alert).getActivityIntent(context) : null;
    }

    /**
     * An interface for receiving results for Alerts
     */
    public interface IWPAlertsCallback {
        /**
         * Called upon successful retrieval of one or more Alerts.
         */
        void onAlertsReceived(List<IWPAlert> alerts);

        /**
         * Called when there is a failure to retrieve Alerts for the given Patient.
         */
        void onAlertsFailed(IWPPatient patient, WPError wpError);
    }
}
