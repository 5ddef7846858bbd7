package epic.mychart.android.library.api.springboard;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.clinical.ClinicalInfoRequests;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.PatientCareTeamFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

import java.util.List;

/**
 * Class used by the Web Portal Module's Care Team screen.
 * Checks for accessibility (User is logged in Server is updated w/ security enabled)
 * Creates and interacts with PatientCareTeamFragment within the WebPortal Module.
 */
public class WPAPICareTeam {

    /**
     * Private Constructor so that NO objects can be made of this class.
     * Only static methods.
     */
    private WPAPICareTeam() {

    }

    /**
     * Returns the activity descriptor of the Care Team springboard feature, which is the name
     * MyChartNow checks for.
     */
    public static String getMyChartNowFeatureName() {
        return SpringboardFeature.CARE_TEAM.getActivityDescriptor();
    }

    /**
     * Returns an enum describing if Care Team can be accessed.
     * This is purely a gating function.
     */
    public static WPAccessResult accessResultForCareTeam() {
        // The checks run in a fixed order, so a user who is both logged out and on an old server
        // gets NOT_AUTHENTICATED; the first failing check decides the result.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if (!ClinicalInfoRequests.isClinicalInfoEnabled()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        else if (!ClinicalInfoRequests.isProviderWidgetListEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Asynchronous access to creating the PatientCareTeamFragment for the CareTeam MyChartNow screen.
     *
     * If the proper calls for Care Team are made to the server, the Fragment is made.
     *
     * If the patient has no providers, the Fragment will be null.
     * If care team fails to be gathered or pre-requisites are not met, onFailed is called.
     *
     * @param strategy The callback container for having created the fragment or not.
     */
    public static void makeCareTeamFragment(final IWPOnCreateCareTeamFragmentListener strategy) {
        // The gate is checked before any request, so a failed check reports through onFailed
        // without contacting the server.
        WPAccessResult result = accessResultForCareTeam();

        switch (result) {
            case ACCESS_ALLOWED:
                // The listener fires later, after the fetch completes; exactly one of onCreated or
                // onFailed is invoked per call on every path shown.
                ClinicalInfoRequests.fetchCareTeam(new ClinicalInfoRequests.CareTeamListener() {
                    @Override
                    public void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> orgList) {
                        // An empty provider list is a success with nothing to show: onCreated
                        // receives null rather than onFailed being called, so callers must handle
                        // a null fragment.
                        if (providers.isEmpty()) {
                            strategy.onCreated(null);
                        }
                        else {
                            PatientCareTeamFragment fragment = PatientCareTeamFragment.newInstance(providers, orgList);
                            strategy.onCreated(fragment);
                        }
                    }

                    @Override
                    public void onNotGetCareTeam() {
                        // Fetch failures are reported as GENERIC_FAILURE, distinct from the gating
                        // error types below.
                        strategy.onFailed(new WPError("Server error occurs while getting providers", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });
                break;

            case NOT_AUTHENTICATED:
                strategy.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;

            case MISSING_SERVER_UPDATE:
                strategy.onFailed(new WPError("Server not updated to use Care Team feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;

            // Any result not matched above, including a value added to WPAccessResult later, is
            // reported as MISSING_SECURITY.
            default: //Intended flow through
            case MISSING_SECURITY:
                strategy.onFailed(new WPError("Care Team security point is missing", WPError.WPErrorType.MISSING_SECURITY ));
                break;
        }
    }

    /**
     * The callbacks available for MakeCareTeamFragment (Care Team Screen)
     */
    public interface IWPOnCreateCareTeamFragmentListener {
        /**
         * createdFragment is null when the patient has no providers.
         */
        void onCreated(Fragment createdFragment);
        void onFailed(WPError wpError);
    }
}
