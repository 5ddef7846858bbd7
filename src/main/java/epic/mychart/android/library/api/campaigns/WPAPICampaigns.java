package epic.mychart.android.library.api.campaigns;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignService;
import epic.mychart.android.library.campaigns.CampaignsFragment;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * Public entry points for the Campaigns feature.
 *
 * Campaign access requires that the patient is logged in and that the server supports the Campaigns feature.
 */
public class WPAPICampaigns {
    /**
     * Broadcast action used to ask for a refresh of a patient's campaigns. Use
     * {@link #getPatientFromCampaignsRefreshBroadcast(Intent)} to read the patient from the received Intent.
     */
    public static final String PATIENT_CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";

    private WPAPICampaigns() {}

    /**
     * Allows the host app to determine if Campaign access is available.
     *
     * @return NOT_AUTHENTICATED if the user is not logged in, MISSING_SERVER_UPDATE if the server does not support
     * the Campaigns feature, otherwise ACCESS_ALLOWED.
     */
    public static WPAccessResult accessResultForCampaigns() {
        // Login is checked before server support, so a logged-out user always gets
        // NOT_AUTHENTICATED whatever the server supports.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!CampaignService.isAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Call this method to get a reference to the Campaigns Fragment so that you can display it within your app.
     *
     * @param listener Receives the fragment (null when there are no campaigns) or an error.
     */
    public static void getCampaignsController(final IWPCreateCampaignsFragmentListener listener) {
        // The switch covers only the three results accessResultForCampaigns can return; any other
        // value would leave the listener never called.
        switch(accessResultForCampaigns()) {
            case ACCESS_ALLOWED:
                // Campaigns are loaded for the active patient, and the listener is called later
                // from the load callback rather than before this method returns.
                CampaignService.loadCampaigns(Session.getLocalUserIndex(), new CampaignService.CampaignsCallback() {
                    @Override
                    public void onLoadCampaignsCompleted(List<CampaignCard> campaigns) {
                        // An empty list is reported as success with a null fragment, not as a
                        // failure, so callers must check for null before showing it.
                        if (campaigns.isEmpty()) {
                            listener.onCreated(null);
                        } else {
                            // The fragment is built for the current patient access as read when
                            // the load completes, which may differ from the patient the load was
                            // started for.
                            CampaignsFragment fragment = CampaignsFragment.newInstance(Session.getCurrentPatientAccess(), campaigns);
                            listener.onCreated(fragment);
                        }
                    }

                    @Override
                    public void onLoadCampaignsFailed() {
                        listener.onFailed(new WPError("Server error occurred while loading campaigns", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });
                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use the Campaigns feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;
        }
    }

    /**
     * Call this method if you wish to listen for when all campaigns has been dismissed.
     *
     * @param fragment The campaigns controller obtained from getCampaignsController.
     * @param listener Notified when all campaigns have been dismissed.
     */
    public static void setCampaignsEventListener(Fragment fragment, final IWPCampaignsEventListener listener) {
        // A fragment that is not a CampaignsFragment, or is null, is ignored silently and no
        // listener is attached.
        if (fragment instanceof CampaignsFragment) {
            CampaignsFragment campaignsFragment = (CampaignsFragment) fragment;
            // Each call replaces the fragment's listener with a new wrapper, so only the most
            // recent host listener is notified.
            campaignsFragment.setListener(new CampaignsFragment.AllCampaignsDismissedListener() {
                @Override
                public void onAllCampaignsDismissed() {
                    listener.onAllCampaignsDismissed();
                }
            });
        }
    }

    /**
     * Audits the campaigns that are visible in the given Campaigns Fragment.
     *
     * @param fragment The Campaigns Fragment obtained from getCampaignsController.
     */
    public static void auditVisibleCampaigns(Fragment fragment) {
        // Does nothing for any fragment other than a CampaignsFragment, including null.
        if (fragment instanceof CampaignsFragment) {
            CampaignsFragment campaignsFragment = (CampaignsFragment) fragment;
            campaignsFragment.auditVisibleCampaigns();
        }
    }

    /**
     * Reads the patient from a WPCampaigns.PatientCampaignsRefresh Intent.
     *
     * @param intentData The Intent that you received in your BroadcastReceiver
     * @return The patient referenced by the Intent, or null if there is no patient data in the Intent.
     */
    public static IWPPatient getPatientFromCampaignsRefreshBroadcast(Intent intentData) {
        // The extra must be checked first because getIntExtra would return the default 0, which
        // would look like a real patient index.
        if (intentData.hasExtra("patient_intent_index_key")) {
            int patientIndex = intentData.getIntExtra("patient_intent_index_key", 0);
            return Session.getPatientAccess(patientIndex);
        }

        return null;
    }

    public interface IWPCampaignsEventListener {
        /**
         * Called when all campaigns have been dismissed.
         */
        void onAllCampaignsDismissed();
    }

    public interface IWPCreateCampaignsFragmentListener {
        void onCreated(Fragment campaignsFragment);
        void onFailed(WPError error);
    }
}
