package epic.mychart.android.library.medications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;

/**
 * Activity for displaying current medications.
 *
 * @see MedicationsFragment
 */
public class MedicationsActivity extends TitledMyChartActivity implements IComponentHost {

    /**
     * Builds the single content fragment for this screen and registers the refresh receiver. The
     * fragment lookup by tag keeps a recreated activity from stacking a second copy of the
     * fragment on top of the one the fragment manager restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment displayedFragment = fragmentManager.findFragmentByTag(MED_ACTIVITY_FRAGMENT_TAG);

        // With the medications feature flag and a web app user, the list is a web page. With the
        // flag and a non-web user, nothing is added at all. Only without the flag is the native
        // fragment shown.
        if (Session.hasMoMedications()) {
            if (Session.isWebAppUser()) {
                // MyChartWeb Medications Page

                // Add optional medrefill mode and selected prescriptions
                String medRefillMode = getIntent().getStringExtra("MED_REFILL_MODE");
                String rxKey = getIntent().getStringExtra("MED_REFILL_RXID");

                ArrayList<Parameter> params = new ArrayList<Parameter>();
                // The prescription id is always passed, even when the intent carried none, so the
                // parameter may hold null.
                params.add(new Parameter("selectedPrescriptionIDs", rxKey));
                // The check is case-insensitive, and a null mode simply fails it. Intents built by
                // the first createIntent set the mode to "medslist", so they never reach the
                // refill flag.
                if ("medrefill".equalsIgnoreCase(medRefillMode)) {
                    params.add(new Parameter("rx", "1"));
                }

                // A restored web fragment is reused as it is, so the parameters built above only
                // apply on first creation.
                if (!(displayedFragment instanceof MyChartWebViewFragment)) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
                    PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(Session.getLocalUserIndex()));
                    // Without a user context no fragment is added, and the layout stays empty. The
                    // patient context may be null and is passed through unchecked.
                    if (userContext != null) {
                        MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, REDESIGN_MEDLIST_URL, params);
                        MyChartWebViewFragment scheduleFragment = MyChartWebViewFragment.newInstanceWithOptions(args, new MedicationsWebManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
                        ft.add(R.id.wp_med_activity_constraint_layout, scheduleFragment, MED_ACTIVITY_FRAGMENT_TAG);
                        ft.commit();
                    }
                }
            }
        } else if (!(displayedFragment instanceof MedicationsFragment)) {
            // Medications Fragment
            FragmentTransaction ft = fragmentManager.beginTransaction();
            MedicationsFragment newFragment = MedicationsFragment.newInstance();
            ft.add(R.id.wp_med_activity_constraint_layout, newFragment, MED_ACTIVITY_FRAGMENT_TAG);
            ft.commit();
        }

        // Register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE");
        // Registered on every onCreate call through the local broadcast manager, so only
        // broadcasts sent from inside this app reach the receiver. The activity holds the receiver
        // as a field.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_med_activity;
    }

    @Override
    protected void setupViews() { setTitle(SpringboardFeature.MEDICATIONS_LIST.getName(this)); }
    @Override
    public void displayData() {}
    @Override
    protected boolean restoreRetainedData(Object retainedState) { return false; }
    @Override
    protected Object getRetainedData() { return null; }
    @Override
    protected boolean isDataLoaded() { return true; }
    @Override
    protected boolean isLoadingData() { return false; }
    @Override
    protected void loadData() {}
    @Override
    protected void saveState(Bundle savedInstanceState) {}
    @Override
    protected void restoreState(Bundle savedInstanceState) {}
    @Override
    public void setComponentTitle(String title) {}
    @Override
    public void setProgressVisible(boolean isVisible) {}
    @Override
    public void navigateTo(Fragment nextFragment, NavigationType type) {}
    @Override
    public void navigateWithTransitions(Fragment nextFragment, NavigationType type, Pair<View, String>[] views) {}
    @Override
    public boolean handleWebServiceError(WebServiceFailedException e) { return false; }
    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException e) { return false; }

    private static final String MED_ACTIVITY_FRAGMENT_TAG = "MED_ACTIVITY_FRAGMENT_TAG";

    private static final String REDESIGN_MEDLIST_URL = "medslist";

    /**
     * Handles the back button press on the medications activity
     */
    @Override
    public void onBackPressed() {
        Fragment displayedFragment = this.getSupportFragmentManager().findFragmentByTag(MED_ACTIVITY_FRAGMENT_TAG);
        // A component fragment gets the first chance at the back press. If it consumes the press,
        // nothing else happens.
        if (displayedFragment instanceof IComponentFragment && ((IComponentFragment) displayedFragment).handleBackPressed()) {
            // Component fragment handled back press
        }
        else if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            // Cached medications are dropped after the activity has started finishing.
            Session.clearMedications();
        }
        else
            getFragmentManager().popBackStack();
    }

    /**
     * Leaves the displayed fragment if it has the given id: pops the back stack,
     * or finishes the activity when the back stack is empty.
     *
     * @param resId The id to compare with the displayed fragment's id
     */
    @Override
    public void showMessageResource(int resId) {
        Fragment medsFragment = getSupportFragmentManager().findFragmentByTag(MED_ACTIVITY_FRAGMENT_TAG);
        // Compares against the fragment's id, which is its container id, so this matches only when
        // resId is the container that holds the tagged fragment.
        if (medsFragment != null && medsFragment.getId() == resId) {
            // Get the number of items on the back stack
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Return to the previous entry on the back stack.
                getSupportFragmentManager().popBackStack();
            } else {
                // No back stack, close the activity
                Session.clearMedications();
                // Cached medications are cleared before finishing, mirroring the back press path.
                finish();
            }
        }
    }

    /**
     * Creates an intent to displays medications, highlighting a particular item if necessary.
     * @param context The context to use to create intent
     * @return An intent that can be launched to open medications
     */
    public static Intent createIntent(Context context, BaseAlert alert) {
        // Returns null when the alert's patient lacks the MEDSREVIEW flag. Callers must handle a
        // null intent.
        Intent intent = createIntentIfEnabled(context, alert.getPatientIndex());
        if (intent != null) {
            // The medications allowed check reads the current session, not the alert's patient
            // index.
            if(Session.isMedicationsAllowed() && alert instanceof RxRefillsDueAlert) {
                intent.putExtra("MED_REFILL_RXID", ((RxRefillsDueAlert) alert).getKey());
            }
            // This always overwrites any mode, so this overload never requests refill mode.
            intent.putExtra("MED_REFILL_MODE", "medslist");
        }
        return intent;
    }

    /**
     * Creates an intent to displays medications with an indicator of the particular mode to display.
     * @param context The context to use to create intent
     * @return An intent that can be launched to open medications
     */
    public static Intent createIntent(Context context, BaseAlert alert, String userType) {
        // The nested createIntent returns null when the feature is disabled; that null is returned.
        Intent intent = createIntent(context, alert);
        // Replaces the "medslist" mode set by the nested call. Passing "medrefill" in any letter
        // case turns on refill mode in onCreate.
        if (intent != null) {
            intent.putExtra("MED_REFILL_MODE", userType);
        }
        return intent;
    }

    /**
     * Creates an intent to display medications for a particular patient index, assuming this feature is available for the patient
     *
     * @param context The context to use to create intent
     * @param index  The patient index
     * @return An intent that can be launched to open medications
     */
    public static Intent createIntentIfEnabled(Context context, int index) {
        if (Session.hasFlagForIndex("MEDSREVIEW", index)) {
            return new Intent(context, MedicationsActivity.class);
        }

        return null;
    }

    /**
     * Reloads the web fragment if it is displayed
     */
    private void refreshWebFragment() {
        // This does nothing when the native fragment is shown, since only the web view can reload.
        Fragment displayedFragment = getSupportFragmentManager().findFragmentByTag(MED_ACTIVITY_FRAGMENT_TAG);
        if (displayedFragment instanceof MyChartWebViewFragment) {
            ((MyChartWebViewFragment) displayedFragment).reloadWebView();
        }
    }

    /**
     * BroadcastReceiver that reloads medications list after connection update
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action becomes the empty string so the equals checks below cannot throw.
            String action = intent.getAction() == null ? "" : intent.getAction();

            // Connection status update
            if ("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE".equals(action)) {
                refreshWebFragment();
            }

            // Medication refill complete
            if ("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE".equals(action)) {
                refreshWebFragment();
            }
        }
    };

}
