package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Maintains a list of alerts for each Patient/PatientAccess in a session. This class will also track components
 * interested in receiving callbacks for alerts. Unregistered listeners will no longer receive callbacks.
 */
public class AlertCache {
    /**
     * There is one process-wide cache. All public methods lock on this instance.
     */
    private static final AlertCache INSTANCE = new AlertCache();

    /**
     * Interface for objects that want to opt in to alert updates.
     */
    public interface AlertListener {
        /** Called when alerts are updated for a patient they opted into. */
        void onAlertsUpdated(final PatientAccess account, final List<BaseAlert> alerts);

        /** Called when loading alerts for a patient they cared about has failed to succeed. */
        void onAlertsFailed(final PatientAccess account);
    }

    // Contains the AlertListeners that want callbacks for each patient. These are defined by Accounts, but an AlertListener is
    // registered on an internal index, which is used to grab the related Patient.
    private final SparseArray<List<WeakReference<AlertListener>>> listenersByAccountIndex = new SparseArray<>();

    /**
     * Entries are ordered by their position in the session patient list, so getAllAlerts returns
     * them in that order. Two accounts with the same position count as the same key.
     */
    private final SortedMap<PatientAccess, AccountAlerts> alertsByAccount = new TreeMap<>(
            new Comparator<PatientAccess>() {
                @Override
                public int compare(PatientAccess lhs, PatientAccess rhs) {
                    int lhsIndex = Session.indexOfPatient(lhs);
                    int rhsIndex = Session.indexOfPatient(rhs);
                    return lhsIndex == rhsIndex ? 0 : lhsIndex > rhsIndex ? 1 : -1;
                }
    });

    /**
     * This is a FIFO of accounts awaiting a load, with no duplicates. Only the head is ever in
     * flight, and a non-empty queue means a load is running.
     */
    private final List<PatientAccess> pendingAccounts = new LinkedList<>();

    /**
     * Incremented by clear(). A load callback started under an older value is ignored.
     */
    private int generation = 0;

    private AlertCache() {}

    /** Returns the singleton instance of the AlertCache. */
    public static AlertCache getInstance() { return INSTANCE; }

    /**
     * Registers a listener for all patients.
     * <p></p>
     * Make sure to unregister any listeners in {@link Activity#onPause() Activity#onPause()} by calling
     * {@link #unregisterListener(epic.mychart.android.library.alerts.AlertCache.AlertListener) AlertCache.getInstance().unregisterListener()}.
     */
    public synchronized void registerListener(AlertListener listener) {
        registerListenerForAccount(listener, null);
    }

    /**
     * Registers a listener for a list of patients.<br/>
     * <br/>
     * Make sure to unregister any listeners in {@link Activity#onPause() Activity#onPause()} by calling
     * {@link #unregisterListener(epic.mychart.android.library.alerts.AlertCache.AlertListener) AlertCache.getInstance().unregisterListener()}.
     */
    public synchronized void registerListenerForPatients(AlertListener listener, List<IWPPatient> patients) {
        for (IWPPatient patient : patients) {
            // Patients not found in the session list are skipped without any message.
            int index = Session.getPatientAccessList().indexOf(patient);
            if (index >= 0) {
                registerListenerForAccount(listener, Session.getPatientAccessList().get(index));
            }
        }
    }

    /**
     * Registers a listener for a single {@link PatientAccess}.
     * <p></p>
     * Make sure to unregister any listeners in {@link Activity#onPause() Activity#onPause()} by calling
     * {@link #unregisterListener(epic.mychart.android.library.alerts.AlertCache.AlertListener) AlertCache.getInstance().unregisterListener()}.
     */
    public synchronized void registerListenerForAccount(AlertListener listener, PatientAccess account) {
        List<Integer> indices;

        // Process wildcard person (null) into a list of indices
        if (account == null) {
            indices = new ArrayList<>();
            for (PatientAccess patientAccess : Session.getPatientAccessList()) {
                indices.add(patientAccess.getIndex());
            }
        } else {
            indices = Collections.singletonList(account.getIndex());
        }

        // Add the listener to the map so it can be notified of any updates.
        for (Integer accountIndex : indices) {
            if (listenersByAccountIndex.get(accountIndex) == null) {
                listenersByAccountIndex.put(accountIndex, new ArrayList<WeakReference<AlertListener>>());
            }

            // No duplicate check is made. Registering twice causes two callbacks per update.
            listenersByAccountIndex.get(accountIndex).add(new WeakReference<>(listener));
        }
    }

    /**
     * Unregisters a listener from alerts for all patients. While the listener is unregistered, it will no longer receive
     * updates. In order to remove the listener completely, make sure all strong references to the listener are no longer used.
     */
    public synchronized void unregisterListener(AlertListener listener) {
        // Every copy of the listener is removed under every key. Empty lists stay in the map.
        for (int i = 0; i < listenersByAccountIndex.size(); i++) {
            int key = listenersByAccountIndex.keyAt(i);
            if (listenersByAccountIndex.get(key) != null) {
                // Remove the listener from all patients that were listening to it.
                for (int j = listenersByAccountIndex.get(key).size() - 1; j >= 0; j--) {
                    AlertListener currentListener = listenersByAccountIndex.get(key).get(j).get();
                    if (currentListener != null && currentListener.equals(listener)) {
                        listenersByAccountIndex.get(key).remove(j);
                    }
                }
            }
        }
    }

    /**
     * Starts the process to load all the alerts for a patient. If the alerts are already loaded for the patient,
     * the listener is notified with them right away.
     * @param context
     * @param listener the listener that is attempting to refresh its alerts.
     */
    public synchronized void refreshForListener(Context context, AlertListener listener) {
        for (PatientAccess patient : getAccountsForListener(listener)) {
            // Loaded accounts are answered synchronously. Accounts not loaded yet are queued, and
            // the listener is notified when their load finishes.
            if (alertsByAccount.containsKey(patient) && alertsByAccount.get(patient).isLoaded()) {
                listener.onAlertsUpdated(patient, getAlerts(patient));
            } else {
                enqueueAccount(context, patient);
            }
        }
    }

    /**
     * Gets the alerts for a specific patient. If the specified patient has no alerts in the cache,
     * this method will return an empty list.
     */
    public synchronized List<BaseAlert> getAlerts(PatientAccess account) {
        if (alertsByAccount.containsKey(account)) {
            // This returns a copy, so callers cannot change the cache. Added alerts come before
            // loaded ones.
            return new ArrayList<>(alertsByAccount.get(account).getAlerts());
        }

        // The returned list is immutable.
        return Collections.emptyList();
    }

    /**
     * Gets all the cached alerts for all patients.
     */
    public synchronized List<BaseAlert> getAllAlerts() {
        List<BaseAlert> alerts = new ArrayList<>();

        for (PatientAccess account : alertsByAccount.keySet()) {
            alerts.addAll(alertsByAccount.get(account).getAlerts());
        }

        return alerts;
    }

    /**
     * Determines if any alert requests are still pending.
     * @return true if there are pending alerts.
     */
    public synchronized boolean hasPendingRequests() {
        return pendingAccounts.size() > 0;
    }

    /**
     * Determines if alerts are still being loaded for a listener.
     * @param listener the listener to check.
     * @return true if the alert call requested by the listener is still running.
     */
    public synchronized boolean hasPendingRequestsFor(AlertListener listener) {
        for (PatientAccess account : getAccountsForListener(listener)) {
            if (pendingAccounts.contains(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a readyForDisplay alert to the cache, and notifies any listeners for the patient related to the alert.
     */
    public synchronized void addAlert(Context context, BaseAlert alert) {
        PatientAccess account = Session.getPatientAccess(alert.getPatientIndex());
        if (account != null) {
            // An alert can be added before any load has happened. In that case the entry is
            // created with loaded false.
            if (!alertsByAccount.containsKey(account)) {
                alertsByAccount.put(account, new AccountAlerts());
            }

            alertsByAccount.get(account).addAlert(alert);
            // Listeners are told it succeeded even when the account has not finished loading.
            notifyListeners(context, account, true);
        }
    }

    /**
     * Removes the added alerts of the given type for the account, and
     * notifies all related listeners.
     */
    public synchronized void clearAlertsOfType(Context context, PatientAccess account, AlertType alertType) {
        // Nothing happens, and no one is notified, for an account that has never been cached.
        if (alertsByAccount.containsKey(account)) {
            alertsByAccount.get(account).removeAlertsOfType(alertType);
            notifyListeners(context, account, true);
        }
    }

    /**
     * Send out a request to update alerts for all accounts.
     */
    public synchronized void refreshAllAccounts(Context context) {
        if (context == null) {
            return;
        }

        // Only accounts already cached are refreshed. Accounts that never loaded are not requested
        // here.
        for (PatientAccess account : alertsByAccount.keySet()) {
            updateAccount(context, account, false);
        }

        // start preloading the home page
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        if (homePageComponentAPI != null) {
            homePageComponentAPI.preloadHomePage(context);
        }
    }

    /**
     * Send out a request to update alerts for the given account.
     */
    public synchronized void refreshAccount(Context context, PatientAccess account) {
        updateAccount(context, account, true);
    }

    /**
     * Start the loading of alerts for the given account.
     */
    private synchronized void updateAccount(Context context, PatientAccess account, boolean refreshHomePageComponent) {
        if (alertsByAccount.containsKey(account)) {
            // The entry is marked not loaded before it is queued. Otherwise processNextPending
            // would see it as loaded and skip the fetch.
            alertsByAccount.get(account).markNotLoaded();
            enqueueAccount(context, account);

            sendInvalidatedBroadcast(context, account);
        }

        // start preloading the home page
        if (refreshHomePageComponent) {
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponentAPI != null) {
                homePageComponentAPI.preloadHomePage(context);
            }
        }
    }

    private synchronized void sendInvalidatedBroadcast(Context context, PatientAccess account) {
        Intent intent = new Intent("WPAPIAlerts.Patient_Alert_Invalidated");
        intent.putExtra("patient_intent_index_key", account.getIndex());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static IWPPatient getPatientFromIntent(Intent forIntent){
        if (forIntent.hasExtra("patient_intent_index_key")){
            // The default of 0 is never used, because the extra has just been checked for.
            return Session.getPatientAccess(forIntent.getIntExtra("patient_intent_index_key", 0));
        }
        return null;
    }

    /**
     * Listeners are dropped too. Anything still registered has to register again after this.
     */
    public synchronized void clear() {
        generation++;
        alertsByAccount.clear();
        pendingAccounts.clear();
        listenersByAccountIndex.clear();
    }

    /**
     * Utility that gets the patients an listener is registered to listening for alerts.
     *
     * @param listener the listener to search in the cache
     * @return a list of patients that are registered (a empty list if none found)
     */
    private synchronized List<PatientAccess> getAccountsForListener(AlertListener listener) {
        List<Integer> accountIndices = new ArrayList<>();

        for (int i = 0; i < listenersByAccountIndex.size(); i++) {
            Integer key = listenersByAccountIndex.keyAt(i);
            // The break stops each key from being counted twice. Even so, an index may map to a
            // null account if the session changed.
            if (listenersByAccountIndex.get(key) != null) {
                for (WeakReference<AlertListener> ref : listenersByAccountIndex.get(key)) {
                    AlertListener other = ref.get();
                    if (other != null && other.equals(listener)) {
                        accountIndices.add(key);
                        break;
                    }
                }
            }
        }

        List<PatientAccess> accounts;
        if (accountIndices.isEmpty()) {
            accounts = Collections.emptyList();
        } else {
            accounts = new ArrayList<>();
            for (Integer index : accountIndices) {
                accounts.add(Session.getPatientAccess(index));
            }
        }

        return accounts;
    }

    private synchronized void enqueueAccount(Context context, PatientAccess account) {
        // This must be read before adding the account. A load starts only when nothing was already
        // running, so at most one request is in flight.
        boolean callInProgress = !pendingAccounts.isEmpty();
        if(!pendingAccounts.contains(account))
            pendingAccounts.add(account);
        if (!callInProgress)
            processNextPending(context);
    }

    /**
     * Processes the next action in the queue, and updates the patient's status.
     */
    private synchronized void processNextPending(final Context context) {
        final PatientAccess account = pendingAccounts.get(0);
        // An account is skipped without a request if it is already loaded or alerts are disabled
        // for it. The skip is reported as a failure.
        if (hasLoadedAlerts(account) || !AlertLoader.isAlertsEnabledForPatient(account)) {
            pendingAccounts.remove(0);
            notifyListeners(context, account, false);

            // Load the next account in the queue.
            if (pendingAccounts.size() > 0) {
                // This recursion continues through the queue. Each skipped account adds one stack
                // frame.
                processNextPending(context);
            }
        } else {
            final int loadGeneration = generation;
            AlertLoader.loadAlerts(context, account, new AlertLoader.LoadCallback() {
                @Override
                public void onLoadSucceeded(List<BaseAlert> alerts) {
                    synchronized (AlertCache.this) {
                        if (loadGeneration == generation) {
                            onAlertsLoaded(context, alerts, account);
                        }
                    }
                }

                @Override
                public void onLoadFailed(IWPPatient patient, ServiceResult serviceResult) {
                    synchronized (AlertCache.this) {
                        if (loadGeneration == generation) {
                            onAlertsLoaded(context, null, account);
                        }
                    }
                }
            });
        }
    }

    /**
     * A null loadedAlerts means the load failed. The cache is left untouched, and listeners get
     * onAlertsFailed.
     */
    private synchronized void onAlertsLoaded(Context context, List<BaseAlert> loadedAlerts, PatientAccess account) {
        if (loadedAlerts != null) {
            // Remove any duplicate appointment alerts
            ArrayList<BaseAlert> previousList = new ArrayList<>(loadedAlerts);
            AlertHelper.removeDuplicateAppointmentAlerts(loadedAlerts);

            // If the Alerts preference flag is disabled, remove any dismissed alerts here.
            if (!AlertLoader.isAlertsEnabled()) {
                AlertHelper.removeDismissedAlerts(loadedAlerts);
            }

            // Add the loaded items to the cache.
            if (alertsByAccount.containsKey(account)) {
                alertsByAccount.get(account).setAlerts(loadedAlerts, previousList);
            } else {
                alertsByAccount.put(account, new AccountAlerts(loadedAlerts, previousList));
            }
        }

        // This removes the account by value, not the head by index. That still holds if the
        // queue's order changed while the call was running.
        pendingAccounts.remove(account);
        notifyListeners(context, account, loadedAlerts != null);

        // Process the next pending account, if any.
        if (pendingAccounts.size() > 0) {
            processNextPending(context);
        }
    }

    private synchronized void notifyListeners(Context context, PatientAccess account, boolean success) {
        if (account != null) {
            int accountIndex = account.getIndex();

            if (listenersByAccountIndex.get(accountIndex) != null) {
                for (int i = 0; i < listenersByAccountIndex.get(accountIndex).size(); i++) {
                    AlertListener listener = listenersByAccountIndex.get(accountIndex).get(i).get();
                    if (listener != null) {
                        if (success) {
                            listener.onAlertsUpdated(account, getAlerts(account));
                        } else {
                            listener.onAlertsFailed(account);
                        }
                    }
                }
            }
            // The broadcast goes out whether or not any listener is registered.
            sendInvalidatedBroadcast(context, account);
        }

        // Collected listeners are pruned after every notification.
        removeStaleListeners();
    }

    private synchronized boolean hasLoadedAlerts(PatientAccess account) {
        return alertsByAccount.containsKey(account) && alertsByAccount.get(account).isLoaded();
    }

    /**
     * Removes any listeners that have been garbage collected.
     */
    private synchronized void removeStaleListeners() {
        for (int i = 0; i < listenersByAccountIndex.size(); i++) {
            int key = listenersByAccountIndex.keyAt(i);
            if (listenersByAccountIndex.get(key) != null) {
                for (int j = listenersByAccountIndex.get(key).size() - 1; j >= 0; j--) {
                    if (listenersByAccountIndex.get(key).get(j).get() == null) {
                        listenersByAccountIndex.get(key).remove(j);
                    }
                }
            }
        }
    }

    /**
     * Stores the alerts for a {@link PatientAccess}.
     */
    private static class AccountAlerts {
        /**
         * alerts holds loaded items that get replaced on each load. addedAlerts holds items added
         * one by one, which survive reloads until removed by type.
         */
        List<BaseAlert> alerts;
        List<BaseAlert> addedAlerts;
        List<BaseAlert> previousAlerts;
        boolean loaded;

        private AccountAlerts() {
            alerts = new ArrayList<>();
            addedAlerts = new ArrayList<>();
            previousAlerts = new ArrayList<>();
            loaded = false;
        }

        private AccountAlerts(List<BaseAlert> alerts, List<BaseAlert> previousAlerts) {
            this.alerts = new ArrayList<>();
            this.addedAlerts = new ArrayList<>();
            this.previousAlerts = new ArrayList<>();
            loaded = false;
            // An entry built this way starts out loaded.
            setAlerts(alerts, previousAlerts);
        }

        /**
         * Gets all the alerts of the patient.
         */
        public List<BaseAlert> getAlerts() {
            List<BaseAlert> alertList = new ArrayList<>();
            alertList.addAll(addedAlerts);
            alertList.addAll(alerts);
            return alertList;
        }

        /**
         * Marks all alerts in the cache as not loaded.
         */
        private void markNotLoaded() {
            loaded = false;
        }

        /**
         * Sets the given list of alerts and previous alerts into the cache, and sets loaded to true.
         */
        private void setAlerts(List<BaseAlert> alerts, List<BaseAlert> previousAlerts) {
            // The given list is stored, not copied. A later change by the caller would show in the
            // cache.
            this.alerts = alerts;
            this.previousAlerts = previousAlerts;
            loaded = true;
        }

        /**
         * Whether or not the alerts have completed loading.
         */
        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Adds a single readyForDisplay alert to the cache.
         */
        private void addAlert(BaseAlert alert) {
            this.addedAlerts.add(alert);
        }

        /**
         * Removes all added alerts of a single type.
         */
        private void removeAlertsOfType(AlertType type) {
            for (int i = addedAlerts.size() - 1; i >= 0; i--) {
                if (addedAlerts.get(i).getType().equals(type)) {
                    addedAlerts.remove(i);
                }
            }
        }
    }
}
